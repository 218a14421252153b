package org.quarilin.abnf;

import java.util.ArrayList;

/** phone-fields = *(%x70 "=" phone-number CRLF) */
public final class Rule$phone_fields extends Rule {
	private Rule$phone_fields(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * Zero or more p= lines (RFC 4566). Never returns null.
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$phone_fields parse(ParserContext context) {
		context.push("phone-fields");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		// *(%x70 "=" phone-number CRLF)
		int s1 = context.index;
		ArrayList<Rule> l1 = new ArrayList<Rule>();
		int c1 = 0;
		boolean r1 = true;
		while (r1) {
			int p1 = context.index;
			ArrayList<Rule> e1 = new ArrayList<Rule>();
			int s2 = context.index;
			ArrayList<Rule> l2 = new ArrayList<Rule>();
			boolean r2 = true;
			if (r2) {
				// %x70
				Terminal$NumericValue t3 = Terminal$NumericValue.parse(context, "%x70", "[\\x70]", 1);
				r2 = t3 != null;
				if (r2) l2.add(t3);
			}
			if (r2) {
				// "="
				Terminal$StringValue t4 = Terminal$StringValue.parse(context, "=");
				r2 = t4 != null;
				if (r2) l2.add(t4);
			}
			if (r2) {
				// phone-number
				Rule$phone_number t5 = Rule$phone_number.parse(context);
				r2 = t5 != null;
				if (r2) l2.add(t5);
			}
			if (r2) {
				// CRLF
				Rule$CRLF t6 = Rule$CRLF.parse(context);
				r2 = t6 != null;
				if (r2) l2.add(t6);
			}
			// all or nothing: a part that fails gives back what the parts before it took
			if (r2) e1.addAll(l2);
			else context.index = s2;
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
		matched = c1 >= 0;
		if (matched) children.addAll(l1);
		else context.index = s1;
		Rule$phone_fields rule = null;
		if (matched) rule = new Rule$phone_fields(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("phone-fields", matched);
		return rule;
	}
}
