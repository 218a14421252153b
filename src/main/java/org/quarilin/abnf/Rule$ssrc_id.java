package org.quarilin.abnf;

import java.util.ArrayList;

/** ssrc-id = 1*10DIGIT */
public final class Rule$ssrc_id extends Rule {
	private Rule$ssrc_id(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * A 32-bit SSRC written in decimal: up to ten digits (RFC 5576).
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$ssrc_id parse(ParserContext context) {
		context.push("ssrc-id");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		// 1*10DIGIT
		int s1 = context.index;
		ArrayList<Rule> l1 = new ArrayList<Rule>();
		int c1 = 0;
		boolean r1 = true;
		while (r1 && c1 < 10) {
			int p1 = context.index;
			ArrayList<Rule> e1 = new ArrayList<Rule>();
			// DIGIT
			Rule$DIGIT t2 = Rule$DIGIT.parse(context);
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
		Rule$ssrc_id rule = null;
		if (matched) rule = new Rule$ssrc_id(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("ssrc-id", matched);
		return rule;
	}
}
