/*
 * Parses the literal "cname:" followed directly by a cname, building a cname-attr node whose
 * children are the literal and the cname. No separator is consumed between the two, so the value
 * must touch the colon. Failure anywhere rewinds the cursor to the start and yields null.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$cname_attr extends Rule {

	private Rule$cname_attr(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor v) {
		return v.visit(this);
	}
	public static Rule$cname_attr parse(ParserContext ctx) {
		ctx.push("cname-attr");
		int s0 = ctx.index;
		boolean x0 = false;
		ArrayList<Rule> e0 = new ArrayList<Rule>();
		ArrayList<Rule> l0 = new ArrayList<Rule>();
		int s1 = ctx.index;
		boolean x1;
		// "cname:"
		boolean f3 = true;
		int c3 = 0;
		int c4 = 1;
		while (c3 < c4 && f3) {
			Terminal$StringValue x3 = Terminal$StringValue.parse(ctx, "cname:");
			f3 = x3 != null;
			if (f3) {
				l0.add(x3);
				c3++;
			}
		}
		x1 = c3 == 1;
		// cname is tried only after the literal matched; if cname fails, x1 becomes false and the
		// literal in l0 is discarded, because l0 is never copied into e0.
		if (x1) {
			// cname
			boolean f5 = true;
			int c5 = 0;
			int c6 = 1;
			while (c5 < c6 && f5) {
				Rule$cname x5 = Rule$cname.parse(ctx);
				f5 = x5 != null;
				if (f5) {
					l0.add(x5);
					c5++;
				}
			}
			x1 = c5 == 1;
		}
		x0 = x1;
		if (x0) {
			e0.addAll(l0);
		} else {
			ctx.index = s1;
		}
		Rule$cname_attr leaf0 = null;
		if (x0) {
			leaf0 = new Rule$cname_attr(ctx.text.substring(s0, ctx.index), e0);
		} else {
			ctx.index = s0;
		}
ctx.pop("cname-attr", x0);
		return leaf0;
	}
}
