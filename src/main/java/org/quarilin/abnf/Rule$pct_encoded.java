package org.quarilin.abnf;

import java.util.ArrayList;

/** pct-encoded = "%" HEXDIG HEXDIG */
public final class Rule$pct_encoded extends Rule {
	private Rule$pct_encoded(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * A percent sign and two hex digits (RFC 3986).
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$pct_encoded parse(ParserContext context) {
		context.push("pct-encoded");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		int s1 = context.index;
		ArrayList<Rule> l1 = new ArrayList<Rule>();
		boolean r1 = true;
		if (r1) {
			// "%"
			Terminal$StringValue t2 = Terminal$StringValue.parse(context, "%");
			r1 = t2 != null;
			if (r1) l1.add(t2);
		}
		if (r1) {
			// HEXDIG
			Rule$HEXDIG t3 = Rule$HEXDIG.parse(context);
			r1 = t3 != null;
			if (r1) l1.add(t3);
		}
		if (r1) {
			// HEXDIG
			Rule$HEXDIG t4 = Rule$HEXDIG.parse(context);
			r1 = t4 != null;
			if (r1) l1.add(t4);
		}
		// all or nothing: a part that fails gives back what the parts before it took
		if (r1) children.addAll(l1);
		else context.index = s1;
		matched = r1;
		Rule$pct_encoded rule = null;
		if (matched) rule = new Rule$pct_encoded(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("pct-encoded", matched);
		return rule;
	}
}
