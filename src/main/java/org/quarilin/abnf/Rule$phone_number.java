package org.quarilin.abnf;

import java.util.ArrayList;

/** phone-number = phone *SP "(" 1*email-safe ")" / 1*email-safe "<" phone ">" / phone */
public final class Rule$phone_number extends Rule {
	private Rule$phone_number(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * A phone followed by a comment in "()", a name followed by a phone in "<>", or a phone alone
	 * (RFC 4566).
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$phone_number parse(ParserContext context) {
		context.push("phone-number");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		// phone *SP "(" 1*email-safe ")" / 1*email-safe "<" phone ">" / phone: the first alternative that matches wins
		boolean r1 = false;
		if (!r1) {
			int s2 = context.index;
			ArrayList<Rule> l2 = new ArrayList<Rule>();
			boolean r2 = true;
			if (r2) {
				// phone
				Rule$phone t3 = Rule$phone.parse(context);
				r2 = t3 != null;
				if (r2) l2.add(t3);
			}
			if (r2) {
				// *SP
				int s4 = context.index;
				ArrayList<Rule> l4 = new ArrayList<Rule>();
				int c4 = 0;
				boolean r4 = true;
				while (r4) {
					int p4 = context.index;
					ArrayList<Rule> e4 = new ArrayList<Rule>();
					// SP
					Rule$SP t5 = Rule$SP.parse(context);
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
			if (r2) {
				// "("
				Terminal$StringValue t6 = Terminal$StringValue.parse(context, "(");
				r2 = t6 != null;
				if (r2) l2.add(t6);
			}
			if (r2) {
				// 1*email-safe
				int s7 = context.index;
				ArrayList<Rule> l7 = new ArrayList<Rule>();
				int c7 = 0;
				boolean r7 = true;
				while (r7) {
					int p7 = context.index;
					ArrayList<Rule> e7 = new ArrayList<Rule>();
					// email-safe
					Rule$email_safe t8 = Rule$email_safe.parse(context);
					r7 = t8 != null;
					if (r7) e7.add(t8);
					// a pass counts only if it moved the index, so an empty match cannot loop
					r7 = r7 && context.index > p7;
					if (r7) {
						l7.addAll(e7);
						c7++;
					} else {
						context.index = p7;
					}
				}
				r2 = c7 >= 1;
				if (r2) l2.addAll(l7);
				else context.index = s7;
			}
			if (r2) {
				// ")"
				Terminal$StringValue t9 = Terminal$StringValue.parse(context, ")");
				r2 = t9 != null;
				if (r2) l2.add(t9);
			}
			// all or nothing: a part that fails gives back what the parts before it took
			if (r2) children.addAll(l2);
			else context.index = s2;
			r1 = r2;
		}
		if (!r1) {
			int s10 = context.index;
			ArrayList<Rule> l10 = new ArrayList<Rule>();
			boolean r10 = true;
			if (r10) {
				// 1*email-safe
				int s11 = context.index;
				ArrayList<Rule> l11 = new ArrayList<Rule>();
				int c11 = 0;
				boolean r11 = true;
				while (r11) {
					int p11 = context.index;
					ArrayList<Rule> e11 = new ArrayList<Rule>();
					// email-safe
					Rule$email_safe t12 = Rule$email_safe.parse(context);
					r11 = t12 != null;
					if (r11) e11.add(t12);
					// a pass counts only if it moved the index, so an empty match cannot loop
					r11 = r11 && context.index > p11;
					if (r11) {
						l11.addAll(e11);
						c11++;
					} else {
						context.index = p11;
					}
				}
				r10 = c11 >= 1;
				if (r10) l10.addAll(l11);
				else context.index = s11;
			}
			if (r10) {
				// "<"
				Terminal$StringValue t13 = Terminal$StringValue.parse(context, "<");
				r10 = t13 != null;
				if (r10) l10.add(t13);
			}
			if (r10) {
				// phone
				Rule$phone t14 = Rule$phone.parse(context);
				r10 = t14 != null;
				if (r10) l10.add(t14);
			}
			if (r10) {
				// ">"
				Terminal$StringValue t15 = Terminal$StringValue.parse(context, ">");
				r10 = t15 != null;
				if (r10) l10.add(t15);
			}
			// all or nothing: a part that fails gives back what the parts before it took
			if (r10) children.addAll(l10);
			else context.index = s10;
			r1 = r10;
		}
		if (!r1) {
			// phone
			Rule$phone t16 = Rule$phone.parse(context);
			r1 = t16 != null;
			if (r1) children.add(t16);
		}
		matched = r1;
		Rule$phone_number rule = null;
		if (matched) rule = new Rule$phone_number(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("phone-number", matched);
		return rule;
	}
}
