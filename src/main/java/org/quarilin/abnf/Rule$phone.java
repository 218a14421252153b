package org.quarilin.abnf;

import java.util.ArrayList;

/** phone = ["+"] DIGIT 1*(SP / "-" / DIGIT) */
public final class Rule$phone extends Rule {
	private Rule$phone(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * A phone number: an optional "+", a digit, then digits, spaces and "-" (RFC 4566).
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$phone parse(ParserContext context) {
		context.push("phone");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		int s1 = context.index;
		ArrayList<Rule> l1 = new ArrayList<Rule>();
		boolean r1 = true;
		if (r1) {
			// ["+"]
			int s2 = context.index;
			ArrayList<Rule> l2 = new ArrayList<Rule>();
			int c2 = 0;
			boolean r2 = true;
			while (r2 && c2 < 1) {
				int p2 = context.index;
				ArrayList<Rule> e2 = new ArrayList<Rule>();
				// "+"
				Terminal$StringValue t3 = Terminal$StringValue.parse(context, "+");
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
			r1 = c2 >= 0;
			if (r1) l1.addAll(l2);
			else context.index = s2;
		}
		if (r1) {
			// DIGIT
			Rule$DIGIT t4 = Rule$DIGIT.parse(context);
			r1 = t4 != null;
			if (r1) l1.add(t4);
		}
		if (r1) {
			// 1*(SP / "-" / DIGIT)
			int s5 = context.index;
			ArrayList<Rule> l5 = new ArrayList<Rule>();
			int c5 = 0;
			boolean r5 = true;
			while (r5) {
				int p5 = context.index;
				ArrayList<Rule> e5 = new ArrayList<Rule>();
				// SP / "-" / DIGIT: the first alternative that matches wins
				boolean r6 = false;
				if (!r6) {
					// SP
					Rule$SP t7 = Rule$SP.parse(context);
					r6 = t7 != null;
					if (r6) e5.add(t7);
				}
				if (!r6) {
					// "-"
					Terminal$StringValue t8 = Terminal$StringValue.parse(context, "-");
					r6 = t8 != null;
					if (r6) e5.add(t8);
				}
				if (!r6) {
					// DIGIT
					Rule$DIGIT t9 = Rule$DIGIT.parse(context);
					r6 = t9 != null;
					if (r6) e5.add(t9);
				}
				r5 = r6;
				// a pass counts only if it moved the index, so an empty match cannot loop
				r5 = r5 && context.index > p5;
				if (r5) {
					l5.addAll(e5);
					c5++;
				} else {
					context.index = p5;
				}
			}
			r1 = c5 >= 1;
			if (r1) l1.addAll(l5);
			else context.index = s5;
		}
		// all or nothing: a part that fails gives back what the parts before it took
		if (r1) children.addAll(l1);
		else context.index = s1;
		matched = r1;
		Rule$phone rule = null;
		if (matched) rule = new Rule$phone(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("phone", matched);
		return rule;
	}
}
