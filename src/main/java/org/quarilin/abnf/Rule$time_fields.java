package org.quarilin.abnf;

import java.util.ArrayList;

/** time-fields = 1*(%x74 "=" (time / "0") SP (time / "0") *(CRLF %x72 "=" (POS-DIGIT *DIGIT [fixed-len-time-unit]) SP typed-time 1*(SP typed-time)) CRLF) */
public final class Rule$time_fields extends Rule {
	private Rule$time_fields(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * One or more t= lines (RFC 4566), each with start-time and stop-time (time / "0") and its r=
	 * lines (repeat-fields: repeat-interval SP typed-time 1*(SP typed-time)). The z= line that RFC
	 * 4566 puts here is zone-adjustments in session-description.
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$time_fields parse(ParserContext context) {
		context.push("time-fields");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		// 1*(%x74 "=" (time / "0") SP (time / "0") *(CRLF %x72 "=" (POS-DIGIT *DIGIT [fixed-len-time-unit]) SP typed-time 1*(SP typed-time)) CRLF)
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
				// %x74
				Terminal$NumericValue t3 = Terminal$NumericValue.parse(context, "%x74", "[\\x74]", 1);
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
				// time / "0": the first alternative that matches wins
				boolean r5 = false;
				if (!r5) {
					// time
					Rule$time t6 = Rule$time.parse(context);
					r5 = t6 != null;
					if (r5) l2.add(t6);
				}
				if (!r5) {
					// "0"
					Terminal$StringValue t7 = Terminal$StringValue.parse(context, "0");
					r5 = t7 != null;
					if (r5) l2.add(t7);
				}
				r2 = r5;
			}
			if (r2) {
				// SP
				Rule$SP t8 = Rule$SP.parse(context);
				r2 = t8 != null;
				if (r2) l2.add(t8);
			}
			if (r2) {
				// time / "0": the first alternative that matches wins
				boolean r9 = false;
				if (!r9) {
					// time
					Rule$time t10 = Rule$time.parse(context);
					r9 = t10 != null;
					if (r9) l2.add(t10);
				}
				if (!r9) {
					// "0"
					Terminal$StringValue t11 = Terminal$StringValue.parse(context, "0");
					r9 = t11 != null;
					if (r9) l2.add(t11);
				}
				r2 = r9;
			}
			if (r2) {
				// *(CRLF %x72 "=" (POS-DIGIT *DIGIT [fixed-len-time-unit]) SP typed-time 1*(SP typed-time))
				int s12 = context.index;
				ArrayList<Rule> l12 = new ArrayList<Rule>();
				int c12 = 0;
				boolean r12 = true;
				while (r12) {
					int p12 = context.index;
					ArrayList<Rule> e12 = new ArrayList<Rule>();
					int s13 = context.index;
					ArrayList<Rule> l13 = new ArrayList<Rule>();
					boolean r13 = true;
					if (r13) {
						// CRLF
						Rule$CRLF t14 = Rule$CRLF.parse(context);
						r13 = t14 != null;
						if (r13) l13.add(t14);
					}
					if (r13) {
						// %x72
						Terminal$NumericValue t15 = Terminal$NumericValue.parse(context, "%x72", "[\\x72]", 1);
						r13 = t15 != null;
						if (r13) l13.add(t15);
					}
					if (r13) {
						// "="
						Terminal$StringValue t16 = Terminal$StringValue.parse(context, "=");
						r13 = t16 != null;
						if (r13) l13.add(t16);
					}
					if (r13) {
						int s17 = context.index;
						ArrayList<Rule> l17 = new ArrayList<Rule>();
						boolean r17 = true;
						if (r17) {
							// POS-DIGIT
							Rule$POS_DIGIT t18 = Rule$POS_DIGIT.parse(context);
							r17 = t18 != null;
							if (r17) l17.add(t18);
						}
						if (r17) {
							// *DIGIT
							int s19 = context.index;
							ArrayList<Rule> l19 = new ArrayList<Rule>();
							int c19 = 0;
							boolean r19 = true;
							while (r19) {
								int p19 = context.index;
								ArrayList<Rule> e19 = new ArrayList<Rule>();
								// DIGIT
								Rule$DIGIT t20 = Rule$DIGIT.parse(context);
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
							r17 = c19 >= 0;
							if (r17) l17.addAll(l19);
							else context.index = s19;
						}
						if (r17) {
							// [fixed-len-time-unit]
							int s21 = context.index;
							ArrayList<Rule> l21 = new ArrayList<Rule>();
							int c21 = 0;
							boolean r21 = true;
							while (r21 && c21 < 1) {
								int p21 = context.index;
								ArrayList<Rule> e21 = new ArrayList<Rule>();
								// fixed-len-time-unit
								Rule$fixed_len_time_unit t22 = Rule$fixed_len_time_unit.parse(context);
								r21 = t22 != null;
								if (r21) e21.add(t22);
								// a pass counts only if it moved the index, so an empty match cannot loop
								r21 = r21 && context.index > p21;
								if (r21) {
									l21.addAll(e21);
									c21++;
								} else {
									context.index = p21;
								}
							}
							r17 = c21 >= 0;
							if (r17) l17.addAll(l21);
							else context.index = s21;
						}
						// all or nothing: a part that fails gives back what the parts before it took
						if (r17) l13.addAll(l17);
						else context.index = s17;
						r13 = r17;
					}
					if (r13) {
						// SP
						Rule$SP t23 = Rule$SP.parse(context);
						r13 = t23 != null;
						if (r13) l13.add(t23);
					}
					if (r13) {
						// typed-time
						Rule$typed_time t24 = Rule$typed_time.parse(context);
						r13 = t24 != null;
						if (r13) l13.add(t24);
					}
					if (r13) {
						// 1*(SP typed-time)
						int s25 = context.index;
						ArrayList<Rule> l25 = new ArrayList<Rule>();
						int c25 = 0;
						boolean r25 = true;
						while (r25) {
							int p25 = context.index;
							ArrayList<Rule> e25 = new ArrayList<Rule>();
							int s26 = context.index;
							ArrayList<Rule> l26 = new ArrayList<Rule>();
							boolean r26 = true;
							if (r26) {
								// SP
								Rule$SP t27 = Rule$SP.parse(context);
								r26 = t27 != null;
								if (r26) l26.add(t27);
							}
							if (r26) {
								// typed-time
								Rule$typed_time t28 = Rule$typed_time.parse(context);
								r26 = t28 != null;
								if (r26) l26.add(t28);
							}
							// all or nothing: a part that fails gives back what the parts before it took
							if (r26) e25.addAll(l26);
							else context.index = s26;
							r25 = r26;
							// a pass counts only if it moved the index, so an empty match cannot loop
							r25 = r25 && context.index > p25;
							if (r25) {
								l25.addAll(e25);
								c25++;
							} else {
								context.index = p25;
							}
						}
						r13 = c25 >= 1;
						if (r13) l13.addAll(l25);
						else context.index = s25;
					}
					// all or nothing: a part that fails gives back what the parts before it took
					if (r13) e12.addAll(l13);
					else context.index = s13;
					r12 = r13;
					// a pass counts only if it moved the index, so an empty match cannot loop
					r12 = r12 && context.index > p12;
					if (r12) {
						l12.addAll(e12);
						c12++;
					} else {
						context.index = p12;
					}
				}
				r2 = c12 >= 0;
				if (r2) l2.addAll(l12);
				else context.index = s12;
			}
			if (r2) {
				// CRLF
				Rule$CRLF t29 = Rule$CRLF.parse(context);
				r2 = t29 != null;
				if (r2) l2.add(t29);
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
		matched = c1 >= 1;
		if (matched) children.addAll(l1);
		else context.index = s1;
		Rule$time_fields rule = null;
		if (matched) rule = new Rule$time_fields(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("time-fields", matched);
		return rule;
	}
}
