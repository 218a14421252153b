package org.quarilin.abnf;

import java.util.ArrayList;

/** ttl = (POS-DIGIT *2DIGIT) / "0" */
public final class Rule$ttl extends Rule {
	private Rule$ttl(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * The TTL of an IP4 multicast address: up to three digits without a leading 0, or 0 (RFC 4566).
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$ttl parse(ParserContext context) {
		context.push("ttl");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		// (POS-DIGIT *2DIGIT) / "0": the first alternative that matches wins
		boolean r1 = false;
		if (!r1) {
			int s2 = context.index;
			ArrayList<Rule> l2 = new ArrayList<Rule>();
			boolean r2 = true;
			if (r2) {
				// POS-DIGIT
				Rule$POS_DIGIT t3 = Rule$POS_DIGIT.parse(context);
				r2 = t3 != null;
				if (r2) l2.add(t3);
			}
			if (r2) {
				// *2DIGIT
				int s4 = context.index;
				ArrayList<Rule> l4 = new ArrayList<Rule>();
				int c4 = 0;
				boolean r4 = true;
				while (r4 && c4 < 2) {
					int p4 = context.index;
					ArrayList<Rule> e4 = new ArrayList<Rule>();
					// DIGIT
					Rule$DIGIT t5 = Rule$DIGIT.parse(context);
					r4 = t5 != null;
					if (r4) e4.add(t5);
					// a pass counts only if it moved the index, so an empty match cannot loop
					r4 = r4 && context.index > p4;
					if (r4) {
						l4.addAll(e4);
						c4++;
					} else {
						context.index = p4;
					}
				}
				r2 = c4 >= 0;
				if (r2) l2.addAll(l4);
				else context.index = s4;
			}
			// all or nothing: a part that fails gives back what the parts before it took
			if (r2) children.addAll(l2);
			else context.index = s2;
			r1 = r2;
		}
		if (!r1) {
			// "0"
			Terminal$StringValue t6 = Terminal$StringValue.parse(context, "0");
			r1 = t6 != null;
			if (r1) children.add(t6);
		}
		matched = r1;
		Rule$ttl rule = null;
		if (matched) rule = new Rule$ttl(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("ttl", matched);
		return rule;
	}
}
