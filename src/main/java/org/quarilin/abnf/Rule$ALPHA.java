package org.quarilin.abnf;

import java.util.ArrayList;

/** ALPHA = %x41-5A / %x61-7A */
public final class Rule$ALPHA extends Rule {
	private Rule$ALPHA(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * One letter, upper or lower case (RFC 5234).
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$ALPHA parse(ParserContext context) {
		context.push("ALPHA");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		// %x41-5A / %x61-7A: the first alternative that matches wins
		boolean r1 = false;
		if (!r1) {
			// %x41-5A
			Terminal$NumericValue t2 = Terminal$NumericValue.parse(context, "%x41-5A", "[\\x41-\\x5A]", 1);
			r1 = t2 != null;
			if (r1) children.add(t2);
		}
		if (!r1) {
			// %x61-7A
			Terminal$NumericValue t3 = Terminal$NumericValue.parse(context, "%x61-7A", "[\\x61-\\x7A]", 1);
			r1 = t3 != null;
			if (r1) children.add(t3);
		}
		matched = r1;
		Rule$ALPHA rule = null;
		if (matched) rule = new Rule$ALPHA(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("ALPHA", matched);
		return rule;
	}
}
