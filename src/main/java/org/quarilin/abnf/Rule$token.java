package org.quarilin.abnf;

import java.util.ArrayList;

/** token = 1*(%x21 / %x23-27 / %x2A-2B / %x2D-2E / %x30-39 / %x41-5A / %x5E-7E) */
public final class Rule$token extends Rule {
	private Rule$token(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * One or more token-char (RFC 4566): visible ASCII less '"', '(', ')', ',', '/', ':', ';', '<',
	 * '=', '>', '?', '@', '[', '\' and ']'. The run is greedy, so a token stops at the first of
	 * those, such as the ':' of an attribute or the '/' of a proto.
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$token parse(ParserContext context) {
		context.push("token");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		// 1*(%x21 / %x23-27 / %x2A-2B / %x2D-2E / %x30-39 / %x41-5A / %x5E-7E)
		int s1 = context.index;
		ArrayList<Rule> l1 = new ArrayList<Rule>();
		int c1 = 0;
		boolean r1 = true;
		while (r1) {
			int p1 = context.index;
			ArrayList<Rule> e1 = new ArrayList<Rule>();
			// %x21 / %x23-27 / %x2A-2B / %x2D-2E / %x30-39 / %x41-5A / %x5E-7E: the first alternative that matches wins
			boolean r2 = false;
			if (!r2) {
				// %x21
				Terminal$NumericValue t3 = Terminal$NumericValue.parse(context, "%x21", "[\\x21]", 1);
				r2 = t3 != null;
				if (r2) e1.add(t3);
			}
			if (!r2) {
				// %x23-27
				Terminal$NumericValue t4 = Terminal$NumericValue.parse(context, "%x23-27", "[\\x23-\\x27]", 1);
				r2 = t4 != null;
				if (r2) e1.add(t4);
			}
			if (!r2) {
				// %x2A-2B
				Terminal$NumericValue t5 = Terminal$NumericValue.parse(context, "%x2A-2B", "[\\x2A-\\x2B]", 1);
				r2 = t5 != null;
				if (r2) e1.add(t5);
			}
			if (!r2) {
				// %x2D-2E
				Terminal$NumericValue t6 = Terminal$NumericValue.parse(context, "%x2D-2E", "[\\x2D-\\x2E]", 1);
				r2 = t6 != null;
				if (r2) e1.add(t6);
			}
			if (!r2) {
				// %x30-39
				Terminal$NumericValue t7 = Terminal$NumericValue.parse(context, "%x30-39", "[\\x30-\\x39]", 1);
				r2 = t7 != null;
				if (r2) e1.add(t7);
			}
			if (!r2) {
				// %x41-5A
				Terminal$NumericValue t8 = Terminal$NumericValue.parse(context, "%x41-5A", "[\\x41-\\x5A]", 1);
				r2 = t8 != null;
				if (r2) e1.add(t8);
			}
			if (!r2) {
				// %x5E-7E
				Terminal$NumericValue t9 = Terminal$NumericValue.parse(context, "%x5E-7E", "[\\x5E-\\x7E]", 1);
				r2 = t9 != null;
				if (r2) e1.add(t9);
			}
			r1 = r2;
			// a pass counts only if it moved the index, so an empty match cannot loop
			r1 = r1 && context.index > p1;
			if (r1) {
				l1.addAll(e1);
				c1++;
			} else {
				context.index = p1;
			}
		}
		matched = c1 >= 1;
		if (matched) children.addAll(l1);
		else context.index = s1;
		Rule$token rule = null;
		if (matched) rule = new Rule$token(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("token", matched);
		return rule;
	}
}
