package org.quarilin.abnf;

import java.util.ArrayList;

/** typed-time = 1*DIGIT [fixed-len-time-unit] */
public final class Rule$typed_time extends Rule {
	private Rule$typed_time(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * A number of seconds or of days, hours or minutes, such as 7d or 3600 (RFC 4566).
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$typed_time parse(ParserContext context) {
		context.push("typed-time");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		int s1 = context.index;
		ArrayList<Rule> l1 = new ArrayList<Rule>();
		boolean r1 = true;
		if (r1) {
			// 1*DIGIT
			int s2 = context.index;
			ArrayList<Rule> l2 = new ArrayList<Rule>();
			int c2 = 0;
			boolean r2 = true;
			while (r2) {
				int p2 = context.index;
				ArrayList<Rule> e2 = new ArrayList<Rule>();
				// DIGIT
				Rule$DIGIT t3 = Rule$DIGIT.parse(context);
				r2 = t3 != null;
				if (r2) e2.add(t3);
				// a pass counts only if it moved the index, so an empty match cannot loop
				r2 = r2 && context.index > p2;
				if (r2) {
					l2.addAll(e2);
					c2++;
				} else {
					context.index = p2;
				}
			}
			r1 = c2 >= 1;
			if (r1) l1.addAll(l2);
			else context.index = s2;
		}
		if (r1) {
			// [fixed-len-time-unit]
			int s4 = context.index;
			ArrayList<Rule> l4 = new ArrayList<Rule>();
			int c4 = 0;
			boolean r4 = true;
			while (r4 && c4 < 1) {
				int p4 = context.index;
				ArrayList<Rule> e4 = new ArrayList<Rule>();
				// fixed-len-time-unit
				Rule$fixed_len_time_unit t5 = Rule$fixed_len_time_unit.parse(context);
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
			r1 = c4 >= 0;
			if (r1) l1.addAll(l4);
			else context.index = s4;
		}
		// all or nothing: a part that fails gives back what the parts before it took
		if (r1) children.addAll(l1);
		else context.index = s1;
		matched = r1;
		Rule$typed_time rule = null;
		if (matched) rule = new Rule$typed_time(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("typed-time", matched);
		return rule;
	}
}
