package org.quarilin.abnf;

import java.util.ArrayList;

/** phone-fields = *(%x70 "=" ((["+"] DIGIT 1*(SP / "-" / DIGIT)) *SP "(" 1*email-safe ")" / 1*email-safe "<" (["+"] DIGIT 1*(SP / "-" / DIGIT)) ">" / (["+"] DIGIT 1*(SP / "-" / DIGIT))) CRLF) */
public final class Rule$phone_fields extends Rule {
	private Rule$phone_fields(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * Zero or more p= lines (RFC 4566): phone-number is a phone followed by a comment in "()", a name
	 * followed by a phone in "<>", or a phone alone; phone = ["+"] DIGIT 1*(SP / "-" / DIGIT). Never
	 * returns null.
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$phone_fields parse(ParserContext context) {
		context.push("phone-fields");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		// *(%x70 "=" ((["+"] DIGIT 1*(SP / "-" / DIGIT)) *SP "(" 1*email-safe ")" / 1*email-safe "<" (["+"] DIGIT 1*(SP / "-" / DIGIT)) ">" / (["+"] DIGIT 1*(SP / "-" / DIGIT))) CRLF)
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
				// (["+"] DIGIT 1*(SP / "-" / DIGIT)) *SP "(" 1*email-safe ")" / 1*email-safe "<" (["+"] DIGIT 1*(SP / "-" / DIGIT)) ">" / (["+"] DIGIT 1*(SP / "-" / DIGIT)): the first alternative that matches wins
				boolean r5 = false;
				if (!r5) {
					int s6 = context.index;
					ArrayList<Rule> l6 = new ArrayList<Rule>();
					boolean r6 = true;
					if (r6) {
						int s7 = context.index;
						ArrayList<Rule> l7 = new ArrayList<Rule>();
						boolean r7 = true;
						if (r7) {
							// ["+"]
							int s8 = context.index;
							ArrayList<Rule> l8 = new ArrayList<Rule>();
							int c8 = 0;
							boolean r8 = true;
							while (r8 && c8 < 1) {
								int p8 = context.index;
								ArrayList<Rule> e8 = new ArrayList<Rule>();
								// "+"
								Terminal$StringValue t9 = Terminal$StringValue.parse(context, "+");
								r8 = t9 != null;
								if (r8) e8.add(t9);
								// a pass counts only if it moved the index, so an empty match cannot loop
								r8 = r8 && context.index > p8;
								if (r8) {
									l8.addAll(e8);
									c8++;
								} else {
									context.index = p8;
								}
							}
							r7 = c8 >= 0;
							if (r7) l7.addAll(l8);
							else context.index = s8;
						}
						if (r7) {
							// DIGIT
							Rule$DIGIT t10 = Rule$DIGIT.parse(context);
							r7 = t10 != null;
							if (r7) l7.add(t10);
						}
						if (r7) {
							// 1*(SP / "-" / DIGIT)
							int s11 = context.index;
							ArrayList<Rule> l11 = new ArrayList<Rule>();
							int c11 = 0;
							boolean r11 = true;
							while (r11) {
								int p11 = context.index;
								ArrayList<Rule> e11 = new ArrayList<Rule>();
								// SP / "-" / DIGIT: the first alternative that matches wins
								boolean r12 = false;
								if (!r12) {
									// SP
									Rule$SP t13 = Rule$SP.parse(context);
									r12 = t13 != null;
									if (r12) e11.add(t13);
								}
								if (!r12) {
									// "-"
									Terminal$StringValue t14 = Terminal$StringValue.parse(context, "-");
									r12 = t14 != null;
									if (r12) e11.add(t14);
								}
								if (!r12) {
									// DIGIT
									Rule$DIGIT t15 = Rule$DIGIT.parse(context);
									r12 = t15 != null;
									if (r12) e11.add(t15);
								}
								r11 = r12;
								// a pass counts only if it moved the index, so an empty match cannot loop
								r11 = r11 && context.index > p11;
								if (r11) {
									l11.addAll(e11);
									c11++;
								} else {
									context.index = p11;
								}
							}
							r7 = c11 >= 1;
							if (r7) l7.addAll(l11);
							else context.index = s11;
						}
						// all or nothing: a part that fails gives back what the parts before it took
						if (r7) l6.addAll(l7);
						else context.index = s7;
						r6 = r7;
					}
					if (r6) {
						// *SP
						int s16 = context.index;
						ArrayList<Rule> l16 = new ArrayList<Rule>();
						int c16 = 0;
						boolean r16 = true;
						while (r16) {
							int p16 = context.index;
							ArrayList<Rule> e16 = new ArrayList<Rule>();
							// SP
							Rule$SP t17 = Rule$SP.parse(context);
							r16 = t17 != null;
							if (r16) e16.add(t17);
							// a pass counts only if it moved the index, so an empty match cannot loop
							r16 = r16 && context.index > p16;
							if (r16) {
								l16.addAll(e16);
								c16++;
							} else {
								context.index = p16;
							}
						}
						r6 = c16 >= 0;
						if (r6) l6.addAll(l16);
						else context.index = s16;
					}
					if (r6) {
						// "("
						Terminal$StringValue t18 = Terminal$StringValue.parse(context, "(");
						r6 = t18 != null;
						if (r6) l6.add(t18);
					}
					if (r6) {
						// 1*email-safe
						int s19 = context.index;
						ArrayList<Rule> l19 = new ArrayList<Rule>();
						int c19 = 0;
						boolean r19 = true;
						while (r19) {
							int p19 = context.index;
							ArrayList<Rule> e19 = new ArrayList<Rule>();
							// email-safe
							Rule$email_safe t20 = Rule$email_safe.parse(context);
							r19 = t20 != null;
							if (r19) e19.add(t20);
							// a pass counts only if it moved the index, so an empty match cannot loop
							r19 = r19 && context.index > p19;
							if (r19) {
								l19.addAll(e19);
								c19++;
							} else {
								context.index = p19;
							}
						}
						r6 = c19 >= 1;
						if (r6) l6.addAll(l19);
						else context.index = s19;
					}
					if (r6) {
						// ")"
						Terminal$StringValue t21 = Terminal$StringValue.parse(context, ")");
						r6 = t21 != null;
						if (r6) l6.add(t21);
					}
					// all or nothing: a part that fails gives back what the parts before it took
					if (r6) l2.addAll(l6);
					else context.index = s6;
					r5 = r6;
				}
				if (!r5) {
					int s22 = context.index;
					ArrayList<Rule> l22 = new ArrayList<Rule>();
					boolean r22 = true;
					if (r22) {
						// 1*email-safe
						int s23 = context.index;
						ArrayList<Rule> l23 = new ArrayList<Rule>();
						int c23 = 0;
						boolean r23 = true;
						while (r23) {
							int p23 = context.index;
							ArrayList<Rule> e23 = new ArrayList<Rule>();
							// email-safe
							Rule$email_safe t24 = Rule$email_safe.parse(context);
							r23 = t24 != null;
							if (r23) e23.add(t24);
							// a pass counts only if it moved the index, so an empty match cannot loop
							r23 = r23 && context.index > p23;
							if (r23) {
								l23.addAll(e23);
								c23++;
							} else {
								context.index = p23;
							}
						}
						r22 = c23 >= 1;
						if (r22) l22.addAll(l23);
						else context.index = s23;
					}
					if (r22) {
						// "<"
						Terminal$StringValue t25 = Terminal$StringValue.parse(context, "<");
						r22 = t25 != null;
						if (r22) l22.add(t25);
					}
					if (r22) {
						int s26 = context.index;
						ArrayList<Rule> l26 = new ArrayList<Rule>();
						boolean r26 = true;
						if (r26) {
							// ["+"]
							int s27 = context.index;
							ArrayList<Rule> l27 = new ArrayList<Rule>();
							int c27 = 0;
							boolean r27 = true;
							while (r27 && c27 < 1) {
								int p27 = context.index;
								ArrayList<Rule> e27 = new ArrayList<Rule>();
								// "+"
								Terminal$StringValue t28 = Terminal$StringValue.parse(context, "+");
								r27 = t28 != null;
								if (r27) e27.add(t28);
								// a pass counts only if it moved the index, so an empty match cannot loop
								r27 = r27 && context.index > p27;
								if (r27) {
									l27.addAll(e27);
									c27++;
								} else {
									context.index = p27;
								}
							}
							r26 = c27 >= 0;
							if (r26) l26.addAll(l27);
							else context.index = s27;
						}
						if (r26) {
							// DIGIT
							Rule$DIGIT t29 = Rule$DIGIT.parse(context);
							r26 = t29 != null;
							if (r26) l26.add(t29);
						}
						if (r26) {
							// 1*(SP / "-" / DIGIT)
							int s30 = context.index;
							ArrayList<Rule> l30 = new ArrayList<Rule>();
							int c30 = 0;
							boolean r30 = true;
							while (r30) {
								int p30 = context.index;
								ArrayList<Rule> e30 = new ArrayList<Rule>();
								// SP / "-" / DIGIT: the first alternative that matches wins
								boolean r31 = false;
								if (!r31) {
									// SP
									Rule$SP t32 = Rule$SP.parse(context);
									r31 = t32 != null;
									if (r31) e30.add(t32);
								}
								if (!r31) {
									// "-"
									Terminal$StringValue t33 = Terminal$StringValue.parse(context, "-");
									r31 = t33 != null;
									if (r31) e30.add(t33);
								}
								if (!r31) {
									// DIGIT
									Rule$DIGIT t34 = Rule$DIGIT.parse(context);
									r31 = t34 != null;
									if (r31) e30.add(t34);
								}
								r30 = r31;
								// a pass counts only if it moved the index, so an empty match cannot loop
								r30 = r30 && context.index > p30;
								if (r30) {
									l30.addAll(e30);
									c30++;
								} else {
									context.index = p30;
								}
							}
							r26 = c30 >= 1;
							if (r26) l26.addAll(l30);
							else context.index = s30;
						}
						// all or nothing: a part that fails gives back what the parts before it took
						if (r26) l22.addAll(l26);
						else context.index = s26;
						r22 = r26;
					}
					if (r22) {
						// ">"
						Terminal$StringValue t35 = Terminal$StringValue.parse(context, ">");
						r22 = t35 != null;
						if (r22) l22.add(t35);
					}
					// all or nothing: a part that fails gives back what the parts before it took
					if (r22) l2.addAll(l22);
					else context.index = s22;
					r5 = r22;
				}
				if (!r5) {
					int s36 = context.index;
					ArrayList<Rule> l36 = new ArrayList<Rule>();
					boolean r36 = true;
					if (r36) {
						// ["+"]
						int s37 = context.index;
						ArrayList<Rule> l37 = new ArrayList<Rule>();
						int c37 = 0;
						boolean r37 = true;
						while (r37 && c37 < 1) {
							int p37 = context.index;
							ArrayList<Rule> e37 = new ArrayList<Rule>();
							// "+"
							Terminal$StringValue t38 = Terminal$StringValue.parse(context, "+");
							r37 = t38 != null;
							if (r37) e37.add(t38);
							// a pass counts only if it moved the index, so an empty match cannot loop
							r37 = r37 && context.index > p37;
							if (r37) {
								l37.addAll(e37);
								c37++;
							} else {
								context.index = p37;
							}
						}
						r36 = c37 >= 0;
						if (r36) l36.addAll(l37);
						else context.index = s37;
					}
					if (r36) {
						// DIGIT
						Rule$DIGIT t39 = Rule$DIGIT.parse(context);
						r36 = t39 != null;
						if (r36) l36.add(t39);
					}
					if (r36) {
						// 1*(SP / "-" / DIGIT)
						int s40 = context.index;
						ArrayList<Rule> l40 = new ArrayList<Rule>();
						int c40 = 0;
						boolean r40 = true;
						while (r40) {
							int p40 = context.index;
							ArrayList<Rule> e40 = new ArrayList<Rule>();
							// SP / "-" / DIGIT: the first alternative that matches wins
							boolean r41 = false;
							if (!r41) {
								// SP
								Rule$SP t42 = Rule$SP.parse(context);
								r41 = t42 != null;
								if (r41) e40.add(t42);
							}
							if (!r41) {
								// "-"
								Terminal$StringValue t43 = Terminal$StringValue.parse(context, "-");
								r41 = t43 != null;
								if (r41) e40.add(t43);
							}
							if (!r41) {
								// DIGIT
								Rule$DIGIT t44 = Rule$DIGIT.parse(context);
								r41 = t44 != null;
								if (r41) e40.add(t44);
							}
							r40 = r41;
							// a pass counts only if it moved the index, so an empty match cannot loop
							r40 = r40 && context.index > p40;
							if (r40) {
								l40.addAll(e40);
								c40++;
							} else {
								context.index = p40;
							}
						}
						r36 = c40 >= 1;
						if (r36) l36.addAll(l40);
						else context.index = s40;
					}
					// all or nothing: a part that fails gives back what the parts before it took
					if (r36) l2.addAll(l36);
					else context.index = s36;
					r5 = r36;
				}
				r2 = r5;
			}
			if (r2) {
				// CRLF
				Rule$CRLF t45 = Rule$CRLF.parse(context);
				r2 = t45 != null;
				if (r2) l2.add(t45);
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
