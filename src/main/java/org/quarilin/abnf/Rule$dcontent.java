package org.quarilin.abnf;

import java.util.ArrayList;

/** dcontent = dtext / quoted-pair */
public final class Rule$dcontent extends Rule {
	private Rule$dcontent(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * One character of a domain literal (RFC 2822).
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$dcontent parse(ParserContext context) {
		context.push("dcontent");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		// dtext / quoted-pair: the first alternative that matches wins
		boolean r1 = false;
		if (!r1) {
			// dtext
			Rule$dtext t2 = Rule$dtext.parse(context);
			r1 = t2 != null;
			if (r1) children.add(t2);
		}
		if (!r1) {
			// quoted-pair
			Rule$quoted_pair t3 = Rule$quoted_pair.parse(context);
			r1 = t3 != null;
			if (r1) children.add(t3);
		}
		matched = r1;
		Rule$dcontent rule = null;
		if (matched) rule = new Rule$dcontent(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("dcontent", matched);
		return rule;
	}
}
