package org.quarilin.abnf;

import java.util.ArrayList;

/** DQUOTE = %x22 */
public final class Rule$DQUOTE extends Rule {
	private Rule$DQUOTE(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * One double quote (RFC 5234).
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$DQUOTE parse(ParserContext context) {
		context.push("DQUOTE");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		// %x22
		Terminal$NumericValue t1 = Terminal$NumericValue.parse(context, "%x22", "[\\x22]", 1);
		matched = t1 != null;
		if (matched) children.add(t1);
		Rule$DQUOTE rule = null;
		if (matched) rule = new Rule$DQUOTE(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("DQUOTE", matched);
		return rule;
	}
}
