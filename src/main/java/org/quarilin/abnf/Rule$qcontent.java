package org.quarilin.abnf;

import java.util.ArrayList;

/** qcontent = (NO-WS-CTL / %d33 / %d35-91 / %d93-126) / quoted-pair */
public final class Rule$qcontent extends Rule {
	private Rule$qcontent(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * One character of a quoted string: qtext (not white space, '"' or "\"), or a quoted-pair (RFC
	 * 2822).
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$qcontent parse(ParserContext context) {
		context.push("qcontent");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		// (NO-WS-CTL / %d33 / %d35-91 / %d93-126) / quoted-pair: the first alternative that matches wins
		boolean r1 = false;
		if (!r1) {
			// NO-WS-CTL / %d33 / %d35-91 / %d93-126: the first alternative that matches wins
			boolean r2 = false;
			if (!r2) {
				// NO-WS-CTL
				Rule$NO_WS_CTL t3 = Rule$NO_WS_CTL.parse(context);
				r2 = t3 != null;
				if (r2) children.add(t3);
			}
			if (!r2) {
				// %d33
				Terminal$NumericValue t4 = Terminal$NumericValue.parse(context, "%d33", "[\\x21]", 1);
				r2 = t4 != null;
				if (r2) children.add(t4);
			}
			if (!r2) {
				// %d35-91
				Terminal$NumericValue t5 = Terminal$NumericValue.parse(context, "%d35-91", "[\\x23-\\x5B]", 1);
				r2 = t5 != null;
				if (r2) children.add(t5);
			}
			if (!r2) {
				// %d93-126
				Terminal$NumericValue t6 = Terminal$NumericValue.parse(context, "%d93-126", "[\\x5D-\\x7E]", 1);
				r2 = t6 != null;
				if (r2) children.add(t6);
			}
			r1 = r2;
		}
		if (!r1) {
			// quoted-pair
			Rule$quoted_pair t7 = Rule$quoted_pair.parse(context);
			r1 = t7 != null;
			if (r1) children.add(t7);
		}
		matched = r1;
		Rule$qcontent rule = null;
		if (matched) rule = new Rule$qcontent(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("qcontent", matched);
		return rule;
	}
}
