package org.quarilin.abnf;

import java.util.ArrayList;

/** POS-DIGIT = %x31-39 */
public final class Rule$POS_DIGIT extends Rule {
	private Rule$POS_DIGIT(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * One digit other than 0 (RFC 4566).
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$POS_DIGIT parse(ParserContext context) {
		context.push("POS-DIGIT");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		// %x31-39
		Terminal$NumericValue t1 = Terminal$NumericValue.parse(context, "%x31-39", "[\\x31-\\x39]", 1);
		matched = t1 != null;
		if (matched) children.add(t1);
		Rule$POS_DIGIT rule = null;
		if (matched) rule = new Rule$POS_DIGIT(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("POS-DIGIT", matched);
		return rule;
	}
}
