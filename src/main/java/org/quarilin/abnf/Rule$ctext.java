package org.quarilin.abnf;

import java.util.ArrayList;

/** ctext = NO-WS-CTL / %d33-39 / %d42-91 / %d93-126 */
public final class Rule$ctext extends Rule {
	private Rule$ctext(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * One character of a comment: not white space, "(", ")" or "\" (RFC 2822).
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$ctext parse(ParserContext context) {
		context.push("ctext");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		// NO-WS-CTL / %d33-39 / %d42-91 / %d93-126: the first alternative that matches wins
		boolean r1 = false;
		if (!r1) {
			// NO-WS-CTL
			Rule$NO_WS_CTL t2 = Rule$NO_WS_CTL.parse(context);
			r1 = t2 != null;
			if (r1) children.add(t2);
		}
		if (!r1) {
			// %d33-39
			Terminal$NumericValue t3 = Terminal$NumericValue.parse(context, "%d33-39", "[\\x21-\\x27]", 1);
			r1 = t3 != null;
			if (r1) children.add(t3);
		}
		if (!r1) {
			// %d42-91
			Terminal$NumericValue t4 = Terminal$NumericValue.parse(context, "%d42-91", "[\\x2A-\\x5B]", 1);
			r1 = t4 != null;
			if (r1) children.add(t4);
		}
		if (!r1) {
			// %d93-126
			Terminal$NumericValue t5 = Terminal$NumericValue.parse(context, "%d93-126", "[\\x5D-\\x7E]", 1);
			r1 = t5 != null;
			if (r1) children.add(t5);
		}
		matched = r1;
		Rule$ctext rule = null;
		if (matched) rule = new Rule$ctext(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("ctext", matched);
		return rule;
	}
}
