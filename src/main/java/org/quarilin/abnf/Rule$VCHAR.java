package org.quarilin.abnf;

import java.util.ArrayList;

/** VCHAR = %x21-7E */
public final class Rule$VCHAR extends Rule {
	private Rule$VCHAR(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * One visible (printing) ASCII character (RFC 5234).
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$VCHAR parse(ParserContext context) {
		context.push("VCHAR");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		// %x21-7E
		Terminal$NumericValue t1 = Terminal$NumericValue.parse(context, "%x21-7E", "[\\x21-\\x7E]", 1);
		matched = t1 != null;
		if (matched) children.add(t1);
		Rule$VCHAR rule = null;
		if (matched) rule = new Rule$VCHAR(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("VCHAR", matched);
		return rule;
	}
}
