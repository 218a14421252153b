/*
 * Wraps a single byte-string match as a cname node; on failure the cursor returns to its start and
 * null is returned.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$cname extends Rule {

	private Rule$cname(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor v) {
		return v.visit(this);
	}
	public static Rule$cname parse(ParserContext ctx) {
		ctx.push("cname");
		int s0 = ctx.index;
		boolean x0 = false;
		ArrayList<Rule> e0 = new ArrayList<Rule>();
		ArrayList<Rule> l0 = new ArrayList<Rule>();
		int s1 = ctx.index;
		// byte-string
		boolean f3 = true;
		int c3 = 0;
		int c4 = 1;
		while (c3 < c4 && f3) {
			Rule$byte_string x3 = Rule$byte_string.parse(ctx);
			f3 = x3 != null;
			if (f3) {
				l0.add(x3);
				c3++;
			}
		}
		// Success means exactly one byte-string matched; the loop bound of 1 keeps the count at 0
		// or 1.
		x0 = c3 == 1;
		if (x0) {
			e0.addAll(l0);
		} else {
			ctx.index = s1;
		}
		Rule$cname leaf0 = null;
		if (x0) {
			// The node's text is exactly the span the byte-string consumed, with that byte-string
			// as its only child.
			leaf0 = new Rule$cname(ctx.text.substring(s0, ctx.index), e0);
		} else {
			ctx.index = s0;
		}
ctx.pop("cname", x0);
		return leaf0;
	}
}
