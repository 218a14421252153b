package org.quarilin.abnf;

import java.util.ArrayList;

/** IPv4address = dec-octet "." dec-octet "." dec-octet "." dec-octet */
public final class Rule$IPv4address extends Rule {
	private Rule$IPv4address(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * Four dec-octet joined by "." (RFC 3986).
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$IPv4address parse(ParserContext context) {
		context.push("IPv4address");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		int s1 = context.index;
		ArrayList<Rule> l1 = new ArrayList<Rule>();
		boolean r1 = true;
		if (r1) {
			// dec-octet
			Rule$dec_octet t2 = Rule$dec_octet.parse(context);
			r1 = t2 != null;
			if (r1) l1.add(t2);
		}
		if (r1) {
			// "."
			Terminal$StringValue t3 = Terminal$StringValue.parse(context, ".");
			r1 = t3 != null;
			if (r1) l1.add(t3);
		}
		if (r1) {
			// dec-octet
			Rule$dec_octet t4 = Rule$dec_octet.parse(context);
			r1 = t4 != null;
			if (r1) l1.add(t4);
		}
		if (r1) {
			// "."
			Terminal$StringValue t5 = Terminal$StringValue.parse(context, ".");
			r1 = t5 != null;
			if (r1) l1.add(t5);
		}
		if (r1) {
			// dec-octet
			Rule$dec_octet t6 = Rule$dec_octet.parse(context);
			r1 = t6 != null;
			if (r1) l1.add(t6);
		}
		if (r1) {
			// "."
			Terminal$StringValue t7 = Terminal$StringValue.parse(context, ".");
			r1 = t7 != null;
			if (r1) l1.add(t7);
		}
		if (r1) {
			// dec-octet
			Rule$dec_octet t8 = Rule$dec_octet.parse(context);
			r1 = t8 != null;
			if (r1) l1.add(t8);
		}
		// all or nothing: a part that fails gives back what the parts before it took
		if (r1) children.addAll(l1);
		else context.index = s1;
		matched = r1;
		Rule$IPv4address rule = null;
		if (matched) rule = new Rule$IPv4address(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("IPv4address", matched);
		return rule;
	}
}
