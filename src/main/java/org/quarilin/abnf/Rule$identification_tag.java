/*
 * Parses identification-tag, which is exactly one token: it delegates to Rule$token.parse and, if
 * that returns a node, wraps it as the only child with the same consumed text. A null from token
 * leaves the cursor at its starting index and makes this parse return null too, with push and pop
 * bracketing the attempt in the ParserContext.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$identification_tag extends Rule {
	private Rule$identification_tag(final String text, final ArrayList<Rule> children) {
		super(text, children);
	}
	
	public Object accept(Visitor v){
		return v.visit(this);
	}
	
	// identification-tag = token
	public static Rule$identification_tag parse(ParserContext context) {
		context.push("identification-tag");
		final int original = context.index;
		Rule$identification_tag element = null;
		boolean success;
		final ArrayList<Rule> e = new ArrayList<Rule>();
		{
			final ArrayList<Rule$token> items = new ArrayList<Rule$token>();
			final int start = context.index;
			for (int n = 0; n < 1; n++) {
				final Rule$token item = Rule$token.parse(context);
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
			element = new Rule$identification_tag(context.text.substring(original, context.index), e);
		} else {
			context.index = original;
		}
		context.pop("identification-tag", success);
		return element;
	}
}
