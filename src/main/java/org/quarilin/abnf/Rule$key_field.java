/*
 * Parses a key-field line made of the code point %x6b, a literal "=", a key-type and a CRLF, in
 * that order against the shared ParserContext cursor. Steps are chained through success, so a
 * failed step skips all later ones. Matched children sit in seq and move into the node only once
 * all four succeed. On any failure the cursor returns to the start and null is returned. On
 * success, the node's text is the full span including the CRLF.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$key_field extends Rule {
	private Rule$key_field(final String text, final ArrayList<Rule> children) {
		super(text, children);
	}
	
	public Object accept(Visitor v){
		return v.visit(this);
	}
	
	// key-field = %x6b "=" key-type CRLF
	public static Rule$key_field parse(ParserContext context) {
		context.push("key-field");
		final int original = context.index;
		Rule$key_field element = null;
		boolean success;
		final ArrayList<Rule> e = new ArrayList<Rule>();
		{
			final ArrayList<Rule> seq = new ArrayList<Rule>();
			final int start = context.index;
			{
				int found = 0;
				for (int n = 0; n < 1; n++) {
					final Terminal$NumericValue item = Terminal$NumericValue.parse(context, "%x6b", "[\\x6b]", 1);
					if (item!=null) { seq.add(item); found++; }
					else break;
				}
				success = found==1;
			}
			if (success) {
				int found = 0;
				for (int n = 0; n < 1; n++) {
					final Terminal$StringValue item = Terminal$StringValue.parse(context, "=");
					if (item!=null) { seq.add(item); found++; }
					else break;
				}
				success = found==1;
			}
			if (success) {
				int found = 0;
				for (int n = 0; n < 1; n++) {
					// A null key-type after a matched "=" still undoes the %x6b and "=" as well,
					// because the rewind below goes back to start.
					final Rule$key_type item = Rule$key_type.parse(context);
					if (item!=null) { seq.add(item); found++; }
					else break;
				}
				success = found==1;
			}
			if (success) {
				int found = 0;
				for (int n = 0; n < 1; n++) {
					final Rule$CRLF item = Rule$CRLF.parse(context);
					if (item!=null) { seq.add(item); found++; }
					else break;
				}
				success = found==1;
			}
			if (success) {
				e.addAll(seq);
			} else {
				context.index = start;
			}
		}
		if (success) {
			element = new Rule$key_field(context.text.substring(original, context.index), e);
		} else {
			context.index = original;
		}
		context.pop("key-field", success);
		return element;
	}
}
