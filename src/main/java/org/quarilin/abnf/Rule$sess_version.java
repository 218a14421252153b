/*
 * Parses a sess-version value, which is one or more DIGIT matches, from a shared ParserContext. It
 * returns a node holding the matched text and the digit children, or null with the index restored.
 * The rule name is pushed before parsing and popped with the outcome afterwards.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$sess_version extends Rule {
	private Rule$sess_version(String text, ArrayList<Rule> children) {
		super(text, children);
	}
		
	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}
	
	/* sess-version =  1*DIGIT */
	public static Rule$sess_version parse(ParserContext context) {
		/* Rule start*/
		context.push("sess-version");
		int startIndex = context.index;
		
		//Parse on
		boolean result = true;
		//Get matched children
		ArrayList<Rule> matched = new ArrayList<>();
		ArrayList<Rule> children = new ArrayList<>();

		/* 1*DIGIT */
		int startRepeat0 = context.index;
		ArrayList<Rule> children_ = new ArrayList<>();
		int newOnes0 = 0;
		boolean stop0 = false;
		// Keeps calling Rule$DIGIT.parse until one returns null; on "42 x" it collects two digits,
		// stops at the space and leaves newOnes0 at 2.
		while (!stop0) {
			stop0 = true;
			Rule$DIGIT rule$DIGIT = Rule$DIGIT.parse(context);
			result = rule$DIGIT!=null;
			if (result) {
				children_.add(rule$DIGIT);
				newOnes0++;
				stop0 = false;
			}
		}
		/* Check one or more*/
		result = newOnes0>=1;
		if (result) {
			matched.addAll(children_);
		} else {
			context.index = startRepeat0;
		}

		/* Add matched rules */
		if (result) {
			children.addAll(matched);
		} else {
			context.index = startIndex;
		}
		
		// The node's text is exactly the slice consumed, from startIndex up to the current index.
		Rule$sess_version rule = result	? new Rule$sess_version(context.text.substring(startIndex, context.index), children) : null;
		/* Rule end*/
		context.pop("sess-version",result);
		return rule;
	}
}
