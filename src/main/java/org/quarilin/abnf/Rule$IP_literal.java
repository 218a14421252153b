package org.quarilin.abnf;

import java.util.ArrayList;

/** IP-literal = "[" (IPv6address / "v" 1*HEXDIG "." 1*(unreserved / sub-delims / ":")) "]" */
public final class Rule$IP_literal extends Rule {
	private Rule$IP_literal(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * An IPv6address or an IPvFuture in brackets (RFC 3986).
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$IP_literal parse(ParserContext context) {
		context.push("IP-literal");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		int s1 = context.index;
		ArrayList<Rule> l1 = new ArrayList<Rule>();
		boolean r1 = true;
		if (r1) {
			// "["
			Terminal$StringValue t2 = Terminal$StringValue.parse(context, "[");
			r1 = t2 != null;
			if (r1) l1.add(t2);
		}
		if (r1) {
			// IPv6address / "v" 1*HEXDIG "." 1*(unreserved / sub-delims / ":"): the first alternative that matches wins
			boolean r3 = false;
			if (!r3) {
				// IPv6address
				Rule$IPv6address t4 = Rule$IPv6address.parse(context);
				r3 = t4 != null;
				if (r3) l1.add(t4);
			}
			if (!r3) {
				int s5 = context.index;
				ArrayList<Rule> l5 = new ArrayList<Rule>();
				boolean r5 = true;
				if (r5) {
					// "v"
					Terminal$StringValue t6 = Terminal$StringValue.parse(context, "v");
					r5 = t6 != null;
					if (r5) l5.add(t6);
				}
				if (r5) {
					// 1*HEXDIG
					int s7 = context.index;
					ArrayList<Rule> l7 = new ArrayList<Rule>();
					int c7 = 0;
					boolean r7 = true;
					while (r7) {
						int p7 = context.index;
						ArrayList<Rule> e7 = new ArrayList<Rule>();
						// HEXDIG
						Rule$HEXDIG t8 = Rule$HEXDIG.parse(context);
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
					r5 = c7 >= 1;
					if (r5) l5.addAll(l7);
					else context.index = s7;
				}
				if (r5) {
					// "."
					Terminal$StringValue t9 = Terminal$StringValue.parse(context, ".");
					r5 = t9 != null;
					if (r5) l5.add(t9);
				}
				if (r5) {
					// 1*(unreserved / sub-delims / ":")
					int s10 = context.index;
					ArrayList<Rule> l10 = new ArrayList<Rule>();
					int c10 = 0;
					boolean r10 = true;
					while (r10) {
						int p10 = context.index;
						ArrayList<Rule> e10 = new ArrayList<Rule>();
						// unreserved / sub-delims / ":": the first alternative that matches wins
						boolean r11 = false;
						if (!r11) {
							// unreserved
							Rule$unreserved t12 = Rule$unreserved.parse(context);
							r11 = t12 != null;
							if (r11) e10.add(t12);
						}
						if (!r11) {
							// sub-delims
							Rule$sub_delims t13 = Rule$sub_delims.parse(context);
							r11 = t13 != null;
							if (r11) e10.add(t13);
						}
						if (!r11) {
							// ":"
							Terminal$StringValue t14 = Terminal$StringValue.parse(context, ":");
							r11 = t14 != null;
							if (r11) e10.add(t14);
						}
						r10 = r11;
						// a pass counts only if it moved the index, so an empty match cannot loop
						r10 = r10 && context.index > p10;
						if (r10) {
							l10.addAll(e10);
							c10++;
						} else {
							context.index = p10;
						}
					}
					r5 = c10 >= 1;
					if (r5) l5.addAll(l10);
					else context.index = s10;
				}
				// all or nothing: a part that fails gives back what the parts before it took
				if (r5) l1.addAll(l5);
				else context.index = s5;
				r3 = r5;
			}
			r1 = r3;
		}
		if (r1) {
			// "]"
			Terminal$StringValue t15 = Terminal$StringValue.parse(context, "]");
			r1 = t15 != null;
			if (r1) l1.add(t15);
		}
		// all or nothing: a part that fails gives back what the parts before it took
		if (r1) children.addAll(l1);
		else context.index = s1;
		matched = r1;
		Rule$IP_literal rule = null;
		if (matched) rule = new Rule$IP_literal(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("IP-literal", matched);
		return rule;
	}
}
