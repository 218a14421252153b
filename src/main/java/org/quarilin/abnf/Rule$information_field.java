/*
 * Parses an information-field line made of the code point %x69, a literal "=", a text node and a
 * CRLF, matched strictly in sequence in the ParserContext. Each step runs only if every earlier
 * one succeeded, and children are collected in a scratch list that is copied into the node only
 * when the whole line matches. Any failed step rewinds the cursor to the line's start and parse
 * returns null. A partial match, such as %x69 and "=" without a CRLF, therefore consumes nothing.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$information_field extends Rule {
	private Rule$information_field(final String text, final ArrayList<Rule> children) {
		super(text, children);
	}
	
	public Object accept(Visitor v){
		return v.visit(this);
	}
	
	// information-field = %x69 "=" text CRLF
	public static Rule$information_field parse(ParserContext context) {
		context.push("information-field");
		final int original = context.index;
		Rule$information_field element = null;
		boolean success;
		final ArrayList<Rule> e = new ArrayList<Rule>();
		{
			final ArrayList<Rule> seq = new ArrayList<Rule>();
			final int start = context.index;
			{
				int found = 0;
				for (int n = 0; n < 1; n++) {
					final Terminal$NumericValue item = Terminal$NumericValue.parse(context, "%x69", "[\\x69]", 1);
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
					final Rule$text item = Rule$text.parse(context);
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
			// seq is dropped on failure, so no half-built children end up in the result.
			if (success) {
				e.addAll(seq);
			} else {
				context.index = start;
			}
		}
		if (success) {
			element = new Rule$information_field(context.text.substring(original, context.index), e);
		} else {
			context.index = original;
		}
		context.pop("information-field", success);
		return element;
	}
}
