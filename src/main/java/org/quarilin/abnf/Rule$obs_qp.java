package org.quarilin.abnf;

import java.util.ArrayList;

/** obs-qp = "\" %d0-127 */
public final class Rule$obs_qp extends Rule {
	private Rule$obs_qp(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * A "\" and any ASCII character (RFC 2822).
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$obs_qp parse(ParserContext context) {
		context.push("obs-qp");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		int s1 = context.index;
		ArrayList<Rule> l1 = new ArrayList<Rule>();
		boolean r1 = true;
		if (r1) {
			// "\"
			Terminal$StringValue t2 = Terminal$StringValue.parse(context, "\\");
			r1 = t2 != null;
			if (r1) l1.add(t2);
		}
		if (r1) {
			// %d0-127
			Terminal$NumericValue t3 = Terminal$NumericValue.parse(context, "%d0-127", "[\\x00-\\x7F]", 1);
			r1 = t3 != null;
			if (r1) l1.add(t3);
		}
		// all or nothing: a part that fails gives back what the parts before it took
		if (r1) children.addAll(l1);
		else context.index = s1;
		matched = r1;
		Rule$obs_qp rule = null;
		if (matched) rule = new Rule$obs_qp(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("obs-qp", matched);
		return rule;
	}
}
