/*
 * Matches one to five DIGIT rules as a component-id node. On a longer run of digits, the first
 * five are taken and the rest are left for the caller.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$component_id extends Rule {

	private Rule$component_id(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor v) {
		return v.visit(this);
	}
	public static Rule$component_id parse(ParserContext ctx) {
		ctx.push("component-id");
		int s0 = ctx.index;
		boolean x0 = false;
		ArrayList<Rule> e0 = new ArrayList<Rule>();
		ArrayList<Rule> l0 = new ArrayList<Rule>();
		int s1 = ctx.index;
		// 1*5DIGIT
		boolean f3 = true;
		int c3 = 0;
		// Upper bound of the repetition; a sixth digit is never attempted.
		int c4 = 5;
		while (c3 < c4 && f3) {
			Rule$DIGIT x3 = Rule$DIGIT.parse(ctx);
			f3 = x3 != null;
			if (f3) {
				l0.add(x3);
				c3++;
			}
		}
		// At least one digit is required. For example, "123456" gives c3 = 5 and the text "12345",
		// while "x" gives c3 = 0 and null.
		x0 = c3 >= 1;
		if (x0) {
			e0.addAll(l0);
		} else {
			ctx.index = s1;
		}
		Rule$component_id leaf0 = null;
		if (x0) {
			leaf0 = new Rule$component_id(ctx.text.substring(s0, ctx.index), e0);
		} else {
			ctx.index = s0;
		}
ctx.pop("component-id", x0);
		return leaf0;
	}
}
