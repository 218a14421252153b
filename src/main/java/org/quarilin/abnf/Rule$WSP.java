package org.quarilin.abnf;

import java.util.ArrayList;

/** WSP = SP / HTAB */
public final class Rule$WSP extends Rule {
	private Rule$WSP(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * A space or a horizontal tab (RFC 5234).
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$WSP parse(ParserContext context) {
		context.push("WSP");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		// SP / HTAB: the first alternative that matches wins
		boolean r1 = false;
		if (!r1) {
			// SP
			Rule$SP t2 = Rule$SP.parse(context);
			r1 = t2 != null;
			if (r1) children.add(t2);
		}
		if (!r1) {
			// HTAB
			Rule$HTAB t3 = Rule$HTAB.parse(context);
			r1 = t3 != null;
			if (r1) children.add(t3);
		}
		matched = r1;
		Rule$WSP rule = null;
		if (matched) rule = new Rule$WSP(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("WSP", matched);
		return rule;
	}
}
