package org.quarilin.abnf;

import java.util.ArrayList;

/** byte-string = 1*(%x01-09 / %x0B-0C / %x0E-FF) */
public final class Rule$byte_string extends Rule {
	private Rule$byte_string(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * Any run of one or more bytes other than NUL, LF and CR (RFC 4566), so it takes the rest of a
	 * line up to its CRLF.
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$byte_string parse(ParserContext context) {
		context.push("byte-string");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		// 1*(%x01-09 / %x0B-0C / %x0E-FF)
		int s1 = context.index;
		ArrayList<Rule> l1 = new ArrayList<Rule>();
		int c1 = 0;
		boolean r1 = true;
		while (r1) {
			int p1 = context.index;
			ArrayList<Rule> e1 = new ArrayList<Rule>();
			// %x01-09 / %x0B-0C / %x0E-FF: the first alternative that matches wins
			boolean r2 = false;
			if (!r2) {
				// %x01-09
				Terminal$NumericValue t3 = Terminal$NumericValue.parse(context, "%x01-09", "[\\x01-\\x09]", 1);
				r2 = t3 != null;
				if (r2) e1.add(t3);
			}
			if (!r2) {
				// %x0B-0C
				Terminal$NumericValue t4 = Terminal$NumericValue.parse(context, "%x0B-0C", "[\\x0B-\\x0C]", 1);
				r2 = t4 != null;
				if (r2) e1.add(t4);
			}
			if (!r2) {
				// %x0E-FF
				Terminal$NumericValue t5 = Terminal$NumericValue.parse(context, "%x0E-FF", "[\\x0E-\\xFF]", 1);
				r2 = t5 != null;
				if (r2) e1.add(t5);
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
		Rule$byte_string rule = null;
		if (matched) rule = new Rule$byte_string(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("byte-string", matched);
		return rule;
	}
}
