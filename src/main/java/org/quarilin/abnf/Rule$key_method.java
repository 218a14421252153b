/*
 * Parses key-method as an ordered choice: the literal "inline" first, then key-method-ext, both
 * tried from the same cursor position in the ParserContext. The first non-null result becomes the
 * only child, and its span becomes the node's text. If both fail, the cursor is restored and null
 * is returned.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$key_method extends Rule {
	private Rule$key_method(final String text, final ArrayList<Rule> children) {
		super(text, children);
	}
	
	public Object accept(Visitor v){
		return v.visit(this);
	}
	
	// key-method = "inline" / key-method-ext
	public static Rule$key_method parse(ParserContext context) {
		context.push("key-method");
		final int original = context.index;
		Rule$key_method element = null;
		boolean success;
		final ArrayList<Rule> e = new ArrayList<Rule>();
		{
			final ArrayList<Terminal$StringValue> items = new ArrayList<Terminal$StringValue>();
			final int start = context.index;
			for (int n = 0; n < 1; n++) {
				final Terminal$StringValue item = Terminal$StringValue.parse(context, "inline");
				if (item!=null) items.add(item);
				else break;
			}
			success = items.size()==1;
			if (success) {
				e.addAll(items);
			} else {
				context.index = start;
			}
		}
		// Reached only when "inline" did not match, so any input that "inline" accepts is never
		// offered to key-method-ext.
		if (!success) {
			final ArrayList<Rule$key_method_ext> items = new ArrayList<Rule$key_method_ext>();
			final int start = context.index;
			for (int n = 0; n < 1; n++) {
				final Rule$key_method_ext item = Rule$key_method_ext.parse(context);
				if (item!=null) items.add(item);
				else break;
			}
			success = items.size()==1;
			if (success) {
				e.addAll(items);
			} else {
				context.index = start;
			}
		}
		if (success) {
			element = new Rule$key_method(context.text.substring(original, context.index), e);
		} else {
			context.index = original;
		}
		context.pop("key-method", success);
		return element;
	}
}
