package org.quarilin.abnf;

import java.util.ArrayList;

/** NO-WS-CTL = %d1-8 / %d11 / %d12 / %d14-31 / %d127 */
public final class Rule$NO_WS_CTL extends Rule {
	private Rule$NO_WS_CTL(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * One control character other than CR, LF and white space (RFC 2822).
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$NO_WS_CTL parse(ParserContext context) {
		context.push("NO-WS-CTL");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		// %d1-8 / %d11 / %d12 / %d14-31 / %d127: the first alternative that matches wins
		boolean r1 = false;
		if (!r1) {
			// %d1-8
			Terminal$NumericValue t2 = Terminal$NumericValue.parse(context, "%d1-8", "[\\x01-\\x08]", 1);
			r1 = t2 != null;
			if (r1) children.add(t2);
		}
		if (!r1) {
			// %d11
			Terminal$NumericValue t3 = Terminal$NumericValue.parse(context, "%d11", "[\\x0B]", 1);
			r1 = t3 != null;
			if (r1) children.add(t3);
		}
		if (!r1) {
			// %d12
			Terminal$NumericValue t4 = Terminal$NumericValue.parse(context, "%d12", "[\\x0C]", 1);
			r1 = t4 != null;
			if (r1) children.add(t4);
		}
		if (!r1) {
			// %d14-31
			Terminal$NumericValue t5 = Terminal$NumericValue.parse(context, "%d14-31", "[\\x0E-\\x1F]", 1);
			r1 = t5 != null;
			if (r1) children.add(t5);
		}
		if (!r1) {
			// %d127
			Terminal$NumericValue t6 = Terminal$NumericValue.parse(context, "%d127", "[\\x7F]", 1);
			r1 = t6 != null;
			if (r1) children.add(t6);
		}
		matched = r1;
		Rule$NO_WS_CTL rule = null;
		if (matched) rule = new Rule$NO_WS_CTL(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("NO-WS-CTL", matched);
		return rule;
	}
}
