package org.quarilin.abnf;

import java.util.ArrayList;

/** DIGIT = %x30-39 */
public final class Rule$DIGIT extends Rule {
	private Rule$DIGIT(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * One decimal digit (RFC 5234).
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$DIGIT parse(ParserContext context) {
		context.push("DIGIT");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		// %x30-39
		Terminal$NumericValue t1 = Terminal$NumericValue.parse(context, "%x30-39", "[\\x30-\\x39]", 1);
		matched = t1 != null;
		if (matched) children.add(t1);
		Rule$DIGIT rule = null;
		if (matched) rule = new Rule$DIGIT(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("DIGIT", matched);
		return rule;
	}
}
