/*
 * Parses a parenthesised comment: "(", any number of rounds of optional FWS followed by ccontent,
 * optional trailing FWS, then ")". Only the two parentheses are required, so "()" matches. A
 * missing ")" rejects the whole comment and rewinds the cursor.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$comment extends Rule {

	private Rule$comment(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor v) {
		return v.visit(this);
	}
	public static Rule$comment parse(ParserContext ctx) {
		ctx.push("comment");
		int s0 = ctx.index;
		boolean x0 = false;
		ArrayList<Rule> e0 = new ArrayList<Rule>();
		ArrayList<Rule> l0 = new ArrayList<Rule>();
		int s1 = ctx.index;
		boolean x1;
		// "("
		boolean f3 = true;
		int c3 = 0;
		int c4 = 1;
		while (c3 < c4 && f3) {
			Terminal$StringValue x3 = Terminal$StringValue.parse(ctx, "(");
			f3 = x3 != null;
			if (f3) {
				l0.add(x3);
				c3++;
			}
		}
		x1 = c3 == 1;
		if (x1) {
			// *([FWS] ccontent), repeated while a round consumes input
			boolean f5 = true;
			// Each round commits its FWS and ccontent to l0 only when ccontent matched. Otherwise
			// the round is rewound to s5, including any FWS it consumed, which leaves trailing
			// whitespace for the later [FWS].
			while (f5) {
				int s5 = ctx.index;
				ArrayList<Rule> l5 = new ArrayList<Rule>();
				// [FWS]
				int s7 = ctx.index;
				Rule$FWS x7 = Rule$FWS.parse(ctx);
				if (x7 != null) {
					l5.add(x7);
				} else {
					ctx.index = s7;
				}
				// ccontent
				Rule$ccontent x9 = Rule$ccontent.parse(ctx);
				if (x9 != null) {
					l5.add(x9);
					l0.addAll(l5);
				} else {
					ctx.index = s5;
				}
				// The loop stops after a round that consumes nothing, so a ccontent able to match
				// empty input cannot make it spin forever.
				f5 = ctx.index > s5;
			}
			// Zero rounds is still a valid match, so this step always succeeds.
			x1 = true;
		}
		if (x1) {
			// [FWS]
			int s11 = ctx.index;
			Rule$FWS x11 = Rule$FWS.parse(ctx);
			if (x11 != null) {
				l0.add(x11);
			} else {
				ctx.index = s11;
			}
			// The trailing FWS is optional, so its absence never fails the comment.
			x1 = true;
		}
		if (x1) {
			// ")"
			boolean f13 = true;
			int c13 = 0;
			int c14 = 1;
			while (c13 < c14 && f13) {
				Terminal$StringValue x13 = Terminal$StringValue.parse(ctx, ")");
				f13 = x13 != null;
				if (f13) {
					l0.add(x13);
					c13++;
				}
			}
			// Everything before ")" is optional, so this literal decides whether the comment
			// matches at all.
			x1 = c13 == 1;
		}
		x0 = x1;
		if (x0) {
			e0.addAll(l0);
		} else {
			ctx.index = s1;
		}
		Rule$comment leaf0 = null;
		if (x0) {
			leaf0 = new Rule$comment(ctx.text.substring(s0, ctx.index), e0);
		} else {
			ctx.index = s0;
		}
ctx.pop("comment", x0);
		return leaf0;
	}
}
