package org.quarilin.abnf;

import java.util.ArrayList;

/** base64-unit = 4base64-char */
public final class Rule$base64_unit extends Rule {
	private Rule$base64_unit(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * Four base64 characters (RFC 4568).
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$base64_unit parse(ParserContext context) {
		context.push("base64-unit");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		// 4base64-char
		int s1 = context.index;
		ArrayList<Rule> l1 = new ArrayList<Rule>();
		int c1 = 0;
		boolean r1 = true;
		while (r1 && c1 < 4) {
			int p1 = context.index;
			ArrayList<Rule> e1 = new ArrayList<Rule>();
			// base64-char
			Rule$base64_char t2 = Rule$base64_char.parse(context);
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
		matched = c1 >= 4;
		if (matched) children.addAll(l1);
		else context.index = s1;
		Rule$base64_unit rule = null;
		if (matched) rule = new Rule$base64_unit(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("base64-unit", matched);
		return rule;
	}
}
