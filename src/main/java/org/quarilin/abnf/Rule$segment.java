package org.quarilin.abnf;

import java.util.ArrayList;

/** segment = *pchar */
public final class Rule$segment extends Rule {
	private Rule$segment(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * Zero or more pchar (RFC 3986). Never returns null.
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$segment parse(ParserContext context) {
		context.push("segment");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		// *pchar
		int s1 = context.index;
		ArrayList<Rule> l1 = new ArrayList<Rule>();
		int c1 = 0;
		boolean r1 = true;
		while (r1) {
			int p1 = context.index;
			ArrayList<Rule> e1 = new ArrayList<Rule>();
			// pchar
			Rule$pchar t2 = Rule$pchar.parse(context);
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
		matched = c1 >= 0;
		if (matched) children.addAll(l1);
		else context.index = s1;
		Rule$segment rule = null;
		if (matched) rule = new Rule$segment(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("segment", matched);
		return rule;
	}
}
