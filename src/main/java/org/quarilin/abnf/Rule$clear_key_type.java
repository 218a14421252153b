/*
 * Parses the sequence "clear", ":" and then a text rule into a clear-key-type node. It returns
 * null and puts the cursor back at its start if any element fails. Each element is tried only
 * while every earlier one matched. Matched children gather in a scratch list that is copied into
 * the node only when the whole sequence succeeds.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$clear_key_type extends Rule {

	private Rule$clear_key_type(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor v) {
		return v.visit(this);
	}
	public static Rule$clear_key_type parse(ParserContext ctx) {
		ctx.push("clear-key-type");
		int s0 = ctx.index;
		boolean x0 = false;
		ArrayList<Rule> e0 = new ArrayList<Rule>();
		ArrayList<Rule> l0 = new ArrayList<Rule>();
		int s1 = ctx.index;
		boolean x1;
		// "clear"
		boolean f3 = true;
		int c3 = 0;
		int c4 = 1;
		// The bound c4 is 1, so this loop tries the literal at most once and the count records
		// whether it matched.
		while (c3 < c4 && f3) {
			Terminal$StringValue x3 = Terminal$StringValue.parse(ctx, "clear");
			f3 = x3 != null;
			if (f3) {
				l0.add(x3);
				c3++;
			}
		}
		x1 = c3 == 1;
		if (x1) {
			// ":"
			boolean f5 = true;
			int c5 = 0;
			int c6 = 1;
			while (c5 < c6 && f5) {
				Terminal$StringValue x5 = Terminal$StringValue.parse(ctx, ":");
				f5 = x5 != null;
				if (f5) {
					l0.add(x5);
					c5++;
				}
			}
			x1 = c5 == 1;
		}
		// text is attempted only if both literals matched; a failure here drops the literals
		// already held in l0.
		if (x1) {
			// text
			boolean f7 = true;
			int c7 = 0;
			int c8 = 1;
			while (c7 < c8 && f7) {
				Rule$text x7 = Rule$text.parse(ctx);
				f7 = x7 != null;
				if (f7) {
					l0.add(x7);
					c7++;
				}
			}
			x1 = c7 == 1;
		}
		x0 = x1;
		if (x0) {
			e0.addAll(l0);
		} else {
			ctx.index = s1;
		}
		Rule$clear_key_type leaf0 = null;
		if (x0) {
			// The node's text is the input span from the starting position to where the cursor
			// stopped after text.
			leaf0 = new Rule$clear_key_type(ctx.text.substring(s0, ctx.index), e0);
		} else {
			ctx.index = s0;
		}
ctx.pop("clear-key-type", x0);
		return leaf0;
	}
}
