/*
 * Parses integer as one POS-DIGIT followed by any number of DIGIT nodes, collecting each as a
 * child and keeping the consumed span as the node's text.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$integer extends Rule {
	private Rule$integer(final String text, final ArrayList<Rule> children) {
		super(text, children);
	}
	
	public Object accept(Visitor v){
		return v.visit(this);
	}
	
	// integer = POS-DIGIT *DIGIT
	public static Rule$integer parse(ParserContext context) {
		context.push("integer");
		final int original = context.index;
		Rule$integer element = null;
		boolean success;
		final ArrayList<Rule> e = new ArrayList<Rule>();
		{
			final ArrayList<Rule> seq = new ArrayList<Rule>();
			final int start = context.index;
			{
				int found = 0;
				for (int n = 0; n < 1; n++) {
					final Rule$POS_DIGIT item = Rule$POS_DIGIT.parse(context);
					if (item!=null) { seq.add(item); found++; }
					else break;
				}
				success = found==1;
			}
			// The zero-or-more part cannot fail: it keeps calling DIGIT.parse until one returns
			// null, so success still reflects only the leading POS-DIGIT. If POS-DIGIT and DIGIT
			// each take one digit, input "405x" yields text "405" with three children.
			if (success) {
				for(;;) {
					final Rule$DIGIT item = Rule$DIGIT.parse(context);
					if (item!=null) seq.add(item);
					else break;
				}
			}
			if (success) {
				e.addAll(seq);
			} else {
				context.index = start;
			}
		}
		if (success) {
			element = new Rule$integer(context.text.substring(original, context.index), e);
		} else {
			context.index = original;
		}
		context.pop("integer", success);
		return element;
	}
}
