package org.quarilin.abnf;

import java.util.ArrayList;

/** cand-type = "typ" SP candidate-types */
public final class Rule$cand_type extends Rule {
	private Rule$cand_type(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * The candidate type: typ host, srflx, prflx, relay or another token (RFC 5245).
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$cand_type parse(ParserContext context) {
		context.push("cand-type");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		int s1 = context.index;
		ArrayList<Rule> l1 = new ArrayList<Rule>();
		boolean r1 = true;
		if (r1) {
			// "typ"
			Terminal$StringValue t2 = Terminal$StringValue.parse(context, "typ");
			r1 = t2 != null;
			if (r1) l1.add(t2);
		}
		if (r1) {
			// SP
			Rule$SP t3 = Rule$SP.parse(context);
			r1 = t3 != null;
			if (r1) l1.add(t3);
		}
		if (r1) {
			// candidate-types
			Rule$candidate_types t4 = Rule$candidate_types.parse(context);
			r1 = t4 != null;
			if (r1) l1.add(t4);
		}
		// all or nothing: a part that fails gives back what the parts before it took
		if (r1) children.addAll(l1);
		else context.index = s1;
		matched = r1;
		Rule$cand_type rule = null;
		if (matched) rule = new Rule$cand_type(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("cand-type", matched);
		return rule;
	}
}
