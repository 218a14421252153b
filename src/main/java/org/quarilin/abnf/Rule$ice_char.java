/*
 * Parses ice-char as a single choice among ALPHA, DIGIT, the literal "+" and the literal "/",
 * tried in that order from the same cursor position in the ParserContext. The first alternative
 * that returns a non-null node is stored as the only child, and the node's text is the span it
 * consumed. If all four return null, the cursor goes back to where it started and null is
 * returned. accept hands the node to the Visitor overload for this type.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$ice_char extends Rule {
	/**
	 * Private, so nodes come only from parse, where text and children always describe a successful
	 * match.
	 */
	private Rule$ice_char(final String text, final ArrayList<Rule> children) {
		super(text, children);
	}
	
	public Object accept(Visitor v){
		return v.visit(this);
	}
	
	// ice-char = ALPHA / DIGIT / "+" / "/"
	public static Rule$ice_char parse(ParserContext context) {
		context.push("ice-char");
		final int original = context.index;
		Rule$ice_char element = null;
		boolean success;
		final ArrayList<Rule> e = new ArrayList<Rule>();
		{
			final ArrayList<Rule$ALPHA> items = new ArrayList<Rule$ALPHA>();
			final int start = context.index;
			for (int n = 0; n < 1; n++) {
				final Rule$ALPHA item = Rule$ALPHA.parse(context);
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
		if (!success) {
			final ArrayList<Rule$DIGIT> items = new ArrayList<Rule$DIGIT>();
			final int start = context.index;
			for (int n = 0; n < 1; n++) {
				final Rule$DIGIT item = Rule$DIGIT.parse(context);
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
		if (!success) {
			final ArrayList<Terminal$StringValue> items = new ArrayList<Terminal$StringValue>();
			final int start = context.index;
			for (int n = 0; n < 1; n++) {
				final Terminal$StringValue item = Terminal$StringValue.parse(context, "+");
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
		// Last alternative; if it also returns null, success stays false and parse returns null.
		if (!success) {
			final ArrayList<Terminal$StringValue> items = new ArrayList<Terminal$StringValue>();
			final int start = context.index;
			for (int n = 0; n < 1; n++) {
				final Terminal$StringValue item = Terminal$StringValue.parse(context, "/");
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
			element = new Rule$ice_char(context.text.substring(original, context.index), e);
		} else {
			context.index = original;
		}
		context.pop("ice-char", success);
		return element;
	}
}
