package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$session_param extends Rule {
	private Rule$session_param(String text, ArrayList<Rule> children) {
		super(text, children);
	}
		
	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}
	
	/* session-param =1*VCHAR */
	public static Rule$session_param parse(ParserContext context) {
		/* Rule start*/
		context.push("session-param");
		int startIndex = context.index;
		
		//Parse on
		boolean result = true;
		//Get matched children
		ArrayList<Rule> matched = new ArrayList<>();
		ArrayList<Rule> children = new ArrayList<>();

		/* 1*VCHAR */
		int startRepeat0 = context.index;
		ArrayList<Rule> children_ = new ArrayList<>();
		int newOnes0 = 0;
		boolean stop0 = false;
		while (!stop0) {
			stop0 = true;
			// Remember the position before each attempt, because progress in the index, not the
			// return value, decides whether the loop goes on.
			int startRepeat = context.index;
			Rule$VCHAR rule$VCHAR = Rule$VCHAR.parse(context);
			if (rule$VCHAR!=null)
				children_.add(rule$VCHAR);
			/* Only iterations that consumed input count and keep the loop going */
			if (context.index > startRepeat) {
				newOnes0++;
				stop0 = false;
			}
		}
		/* Check one or more*/
		result = newOnes0>=1;
		if (result) {
			matched.addAll(children_);
		} else {
			// When no VCHAR matched, the index goes back to where the repeat began.
			context.index = startRepeat0;
		}

		/* Add matched rules */
		if (result) {
			children.addAll(matched);
		} else {
			context.index = startIndex;
		}
		
		// For "abc" the node has three VCHAR children and the text "abc".
		Rule$session_param rule = result ? new Rule$session_param(context.text.substring(startIndex, context.index), children) : null;
		/* Rule end*/
		context.pop("session-param",result);
		return rule;
	}
}
