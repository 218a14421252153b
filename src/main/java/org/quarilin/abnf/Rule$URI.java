package org.quarilin.abnf;

import java.util.ArrayList;

/** URI = ALPHA *(ALPHA / DIGIT / "+" / "-" / ".") ":" ("//" authority path-abempty / path-absolute / path-rootless / path-empty) ["?" *(pchar / "/" / "?")] ["#" fragment] */
public final class Rule$URI extends Rule {
	private Rule$URI(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * scheme ":" hier-part ["?" query] ["#" fragment] (RFC 3986), such as urn:ietf:params:rtp-
	 * hdrext:sdes:mid or http://example.com/a?b.
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$URI parse(ParserContext context) {
		context.push("URI");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		int s1 = context.index;
		ArrayList<Rule> l1 = new ArrayList<Rule>();
		boolean r1 = true;
		if (r1) {
			// ALPHA
			Rule$ALPHA t2 = Rule$ALPHA.parse(context);
			r1 = t2 != null;
			if (r1) l1.add(t2);
		}
		if (r1) {
			// *(ALPHA / DIGIT / "+" / "-" / ".")
			int s3 = context.index;
			ArrayList<Rule> l3 = new ArrayList<Rule>();
			int c3 = 0;
			boolean r3 = true;
			while (r3) {
				int p3 = context.index;
				ArrayList<Rule> e3 = new ArrayList<Rule>();
				// ALPHA / DIGIT / "+" / "-" / ".": the first alternative that matches wins
				boolean r4 = false;
				if (!r4) {
					// ALPHA
					Rule$ALPHA t5 = Rule$ALPHA.parse(context);
					r4 = t5 != null;
					if (r4) e3.add(t5);
				}
				if (!r4) {
					// DIGIT
					Rule$DIGIT t6 = Rule$DIGIT.parse(context);
					r4 = t6 != null;
					if (r4) e3.add(t6);
				}
				if (!r4) {
					// "+"
					Terminal$StringValue t7 = Terminal$StringValue.parse(context, "+");
					r4 = t7 != null;
					if (r4) e3.add(t7);
				}
				if (!r4) {
					// "-"
					Terminal$StringValue t8 = Terminal$StringValue.parse(context, "-");
					r4 = t8 != null;
					if (r4) e3.add(t8);
				}
				if (!r4) {
					// "."
					Terminal$StringValue t9 = Terminal$StringValue.parse(context, ".");
					r4 = t9 != null;
					if (r4) e3.add(t9);
				}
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
		if (r1) {
			// ":"
			Terminal$StringValue t10 = Terminal$StringValue.parse(context, ":");
			r1 = t10 != null;
			if (r1) l1.add(t10);
		}
		if (r1) {
			// "//" authority path-abempty / path-absolute / path-rootless / path-empty: the first alternative that matches wins
			boolean r11 = false;
			if (!r11) {
				int s12 = context.index;
				ArrayList<Rule> l12 = new ArrayList<Rule>();
				boolean r12 = true;
				if (r12) {
					// "//"
					Terminal$StringValue t13 = Terminal$StringValue.parse(context, "//");
					r12 = t13 != null;
					if (r12) l12.add(t13);
				}
				if (r12) {
					// authority
					Rule$authority t14 = Rule$authority.parse(context);
					r12 = t14 != null;
					if (r12) l12.add(t14);
				}
				if (r12) {
					// path-abempty
					Rule$path_abempty t15 = Rule$path_abempty.parse(context);
					r12 = t15 != null;
					if (r12) l12.add(t15);
				}
				// all or nothing: a part that fails gives back what the parts before it took
				if (r12) l1.addAll(l12);
				else context.index = s12;
				r11 = r12;
			}
			if (!r11) {
				// path-absolute
				Rule$path_absolute t16 = Rule$path_absolute.parse(context);
				r11 = t16 != null;
				if (r11) l1.add(t16);
			}
			if (!r11) {
				// path-rootless
				Rule$path_rootless t17 = Rule$path_rootless.parse(context);
				r11 = t17 != null;
				if (r11) l1.add(t17);
			}
			if (!r11) {
				// path-empty
				Rule$path_empty t18 = Rule$path_empty.parse(context);
				r11 = t18 != null;
				if (r11) l1.add(t18);
			}
			r1 = r11;
		}
		if (r1) {
			// ["?" *(pchar / "/" / "?")]
			int s19 = context.index;
			ArrayList<Rule> l19 = new ArrayList<Rule>();
			int c19 = 0;
			boolean r19 = true;
			while (r19 && c19 < 1) {
				int p19 = context.index;
				ArrayList<Rule> e19 = new ArrayList<Rule>();
				int s20 = context.index;
				ArrayList<Rule> l20 = new ArrayList<Rule>();
				boolean r20 = true;
				if (r20) {
					// "?"
					Terminal$StringValue t21 = Terminal$StringValue.parse(context, "?");
					r20 = t21 != null;
					if (r20) l20.add(t21);
				}
				if (r20) {
					// *(pchar / "/" / "?")
					int s22 = context.index;
					ArrayList<Rule> l22 = new ArrayList<Rule>();
					int c22 = 0;
					boolean r22 = true;
					while (r22) {
						int p22 = context.index;
						ArrayList<Rule> e22 = new ArrayList<Rule>();
						// pchar / "/" / "?": the first alternative that matches wins
						boolean r23 = false;
						if (!r23) {
							// pchar
							Rule$pchar t24 = Rule$pchar.parse(context);
							r23 = t24 != null;
							if (r23) e22.add(t24);
						}
						if (!r23) {
							// "/"
							Terminal$StringValue t25 = Terminal$StringValue.parse(context, "/");
							r23 = t25 != null;
							if (r23) e22.add(t25);
						}
						if (!r23) {
							// "?"
							Terminal$StringValue t26 = Terminal$StringValue.parse(context, "?");
							r23 = t26 != null;
							if (r23) e22.add(t26);
						}
						r22 = r23;
						// a pass counts only if it moved the index, so an empty match cannot loop
						r22 = r22 && context.index > p22;
						if (r22) {
							l22.addAll(e22);
							c22++;
						} else {
							context.index = p22;
						}
					}
					r20 = c22 >= 0;
					if (r20) l20.addAll(l22);
					else context.index = s22;
				}
				// all or nothing: a part that fails gives back what the parts before it took
				if (r20) e19.addAll(l20);
				else context.index = s20;
				r19 = r20;
				// a pass counts only if it moved the index, so an empty match cannot loop
				r19 = r19 && context.index > p19;
				if (r19) {
					l19.addAll(e19);
					c19++;
				} else {
					context.index = p19;
				}
			}
			r1 = c19 >= 0;
			if (r1) l1.addAll(l19);
			else context.index = s19;
		}
		if (r1) {
			// ["#" fragment]
			int s27 = context.index;
			ArrayList<Rule> l27 = new ArrayList<Rule>();
			int c27 = 0;
			boolean r27 = true;
			while (r27 && c27 < 1) {
				int p27 = context.index;
				ArrayList<Rule> e27 = new ArrayList<Rule>();
				int s28 = context.index;
				ArrayList<Rule> l28 = new ArrayList<Rule>();
				boolean r28 = true;
				if (r28) {
					// "#"
					Terminal$StringValue t29 = Terminal$StringValue.parse(context, "#");
					r28 = t29 != null;
					if (r28) l28.add(t29);
				}
				if (r28) {
					// fragment
					Rule$fragment t30 = Rule$fragment.parse(context);
					r28 = t30 != null;
					if (r28) l28.add(t30);
				}
				// all or nothing: a part that fails gives back what the parts before it took
				if (r28) e27.addAll(l28);
				else context.index = s28;
				r27 = r28;
				// a pass counts only if it moved the index, so an empty match cannot loop
				r27 = r27 && context.index > p27;
				if (r27) {
					l27.addAll(e27);
					c27++;
				} else {
					context.index = p27;
				}
			}
			r1 = c27 >= 0;
			if (r1) l1.addAll(l27);
			else context.index = s27;
		}
		// all or nothing: a part that fails gives back what the parts before it took
		if (r1) children.addAll(l1);
		else context.index = s1;
		matched = r1;
		Rule$URI rule = null;
		if (matched) rule = new Rule$URI(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("URI", matched);
		return rule;
	}
}
