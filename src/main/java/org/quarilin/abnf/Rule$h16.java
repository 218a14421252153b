package org.quarilin.abnf;

import java.util.ArrayList;

/** h16 = 1*4HEXDIG */
public final class Rule$h16 extends Rule {
	private Rule$h16(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * One to four hex digits of an IPv6 address (RFC 3986). A fifth hex digit is left for the caller.
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$h16 parse(ParserContext context) {
		context.push("h16");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		// 1*4HEXDIG
		int s1 = context.index;
		ArrayList<Rule> l1 = new ArrayList<Rule>();
		int c1 = 0;
		boolean r1 = true;
		while (r1 && c1 < 4) {
			int p1 = context.index;
			ArrayList<Rule> e1 = new ArrayList<Rule>();
			// HEXDIG
			Rule$HEXDIG t2 = Rule$HEXDIG.parse(context);
			r1 = t2 != null;
			if (r1) e1.add(t2);
			// a pass counts only if it moved the index, so an empty match cannot loop
			r1 = r1 && context.index > p1;
			if (r1) {
				l1.addAll(e1);
				c1++;
			} else {
				context.index = p1;
			}
		}
		matched = c1 >= 1;
		if (matched) children.addAll(l1);
		else context.index = s1;
		Rule$h16 rule = null;
		if (matched) rule = new Rule$h16(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("h16", matched);
		return rule;
	}
}
