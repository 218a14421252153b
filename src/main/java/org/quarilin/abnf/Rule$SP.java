package org.quarilin.abnf;

import java.util.ArrayList;

/** SP = %x20 */
public final class Rule$SP extends Rule {
	private Rule$SP(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * One space (RFC 5234).
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$SP parse(ParserContext context) {
		context.push("SP");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		// %x20
		Terminal$NumericValue t1 = Terminal$NumericValue.parse(context, "%x20", "[\\x20]", 1);
		matched = t1 != null;
		if (matched) children.add(t1);
		Rule$SP rule = null;
		if (matched) rule = new Rule$SP(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("SP", matched);
		return rule;
	}
}
