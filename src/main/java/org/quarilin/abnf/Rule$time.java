package org.quarilin.abnf;

import java.util.ArrayList;

/** time = POS-DIGIT 9*DIGIT */
public final class Rule$time extends Rule {
	private Rule$time(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * An NTP time in seconds: at least ten digits, the first not 0 (RFC 4566).
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$time parse(ParserContext context) {
		context.push("time");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		int s1 = context.index;
		ArrayList<Rule> l1 = new ArrayList<Rule>();
		boolean r1 = true;
		if (r1) {
			// POS-DIGIT
			Rule$POS_DIGIT t2 = Rule$POS_DIGIT.parse(context);
			r1 = t2 != null;
			if (r1) l1.add(t2);
		}
		if (r1) {
			// 9*DIGIT
			int s3 = context.index;
			ArrayList<Rule> l3 = new ArrayList<Rule>();
			int c3 = 0;
			boolean r3 = true;
			while (r3) {
				int p3 = context.index;
				ArrayList<Rule> e3 = new ArrayList<Rule>();
				// DIGIT
				Rule$DIGIT t4 = Rule$DIGIT.parse(context);
				r3 = t4 != null;
				if (r3) e3.add(t4);
				// a pass counts only if it moved the index, so an empty match cannot loop
				r3 = r3 && context.index > p3;
				if (r3) {
					l3.addAll(e3);
					c3++;
				} else {
					context.index = p3;
				}
			}
			r1 = c3 >= 9;
			if (r1) l1.addAll(l3);
			else context.index = s3;
		}
		// all or nothing: a part that fails gives back what the parts before it took
		if (r1) children.addAll(l1);
		else context.index = s1;
		matched = r1;
		Rule$time rule = null;
		if (matched) rule = new Rule$time(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("time", matched);
		return rule;
	}
}
