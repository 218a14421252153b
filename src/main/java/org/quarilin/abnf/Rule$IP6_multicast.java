package org.quarilin.abnf;

import java.util.ArrayList;

/** IP6-multicast = IPv6address ["/" decimal-uchar] */
public final class Rule$IP6_multicast extends Rule {
	private Rule$IP6_multicast(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * An IPv6 address with an optional "/" number of addresses (RFC 4566 as RFC 8866 writes it). A
	 * "/" with no number is given back.
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$IP6_multicast parse(ParserContext context) {
		context.push("IP6-multicast");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		int s1 = context.index;
		ArrayList<Rule> l1 = new ArrayList<Rule>();
		boolean r1 = true;
		if (r1) {
			// IPv6address
			Rule$IPv6address t2 = Rule$IPv6address.parse(context);
			r1 = t2 != null;
			if (r1) l1.add(t2);
		}
		if (r1) {
			// ["/" decimal-uchar]
			int s3 = context.index;
			ArrayList<Rule> l3 = new ArrayList<Rule>();
			int c3 = 0;
			boolean r3 = true;
			while (r3 && c3 < 1) {
				int p3 = context.index;
				ArrayList<Rule> e3 = new ArrayList<Rule>();
				int s4 = context.index;
				ArrayList<Rule> l4 = new ArrayList<Rule>();
				boolean r4 = true;
				if (r4) {
					// "/"
					Terminal$StringValue t5 = Terminal$StringValue.parse(context, "/");
					r4 = t5 != null;
					if (r4) l4.add(t5);
				}
				if (r4) {
					// decimal-uchar
					Rule$decimal_uchar t6 = Rule$decimal_uchar.parse(context);
					r4 = t6 != null;
					if (r4) l4.add(t6);
				}
				// all or nothing: a part that fails gives back what the parts before it took
				if (r4) e3.addAll(l4);
				else context.index = s4;
				r3 = r4;
				// a pass counts only if it moved the index, so an empty match cannot loop
				r3 = r3 && context.index > p3;
				if (r3) {
					l3.addAll(e3);
					c3++;
				} else {
					context.index = p3;
				}
			}
			r1 = c3 >= 0;
			if (r1) l1.addAll(l3);
			else context.index = s3;
		}
		// all or nothing: a part that fails gives back what the parts before it took
		if (r1) children.addAll(l1);
		else context.index = s1;
		matched = r1;
		Rule$IP6_multicast rule = null;
		if (matched) rule = new Rule$IP6_multicast(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("IP6-multicast", matched);
		return rule;
	}
}
