package org.quarilin.abnf;

import java.util.ArrayList;

/** crypto-attribute = "crypto:" 1*9DIGIT 1*WSP 1*(ALPHA / DIGIT / "_") 1*WSP key-params *(1*WSP session-param) */
public final class Rule$crypto_attribute extends Rule {
	private Rule$crypto_attribute(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * crypto:<tag> <crypto-suite> <key-params> followed by session parameters (RFC 4568); tag =
	 * 1*9DIGIT, crypto-suite = 1*(ALPHA / DIGIT / "_").
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$crypto_attribute parse(ParserContext context) {
		context.push("crypto-attribute");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		int s1 = context.index;
		ArrayList<Rule> l1 = new ArrayList<Rule>();
		boolean r1 = true;
		if (r1) {
			// "crypto:"
			Terminal$StringValue t2 = Terminal$StringValue.parse(context, "crypto:");
			r1 = t2 != null;
			if (r1) l1.add(t2);
		}
		if (r1) {
			// 1*9DIGIT
			int s3 = context.index;
			ArrayList<Rule> l3 = new ArrayList<Rule>();
			int c3 = 0;
			boolean r3 = true;
			while (r3 && c3 < 9) {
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
			r1 = c3 >= 1;
			if (r1) l1.addAll(l3);
			else context.index = s3;
		}
		if (r1) {
			// 1*WSP
			int s5 = context.index;
			ArrayList<Rule> l5 = new ArrayList<Rule>();
			int c5 = 0;
			boolean r5 = true;
			while (r5) {
				int p5 = context.index;
				ArrayList<Rule> e5 = new ArrayList<Rule>();
				// WSP
				Rule$WSP t6 = Rule$WSP.parse(context);
				r5 = t6 != null;
				if (r5) e5.add(t6);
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
		if (r1) {
			// 1*(ALPHA / DIGIT / "_")
			int s7 = context.index;
			ArrayList<Rule> l7 = new ArrayList<Rule>();
			int c7 = 0;
			boolean r7 = true;
			while (r7) {
				int p7 = context.index;
				ArrayList<Rule> e7 = new ArrayList<Rule>();
				// ALPHA / DIGIT / "_": the first alternative that matches wins
				boolean r8 = false;
				if (!r8) {
					// ALPHA
					Rule$ALPHA t9 = Rule$ALPHA.parse(context);
					r8 = t9 != null;
					if (r8) e7.add(t9);
				}
				if (!r8) {
					// DIGIT
					Rule$DIGIT t10 = Rule$DIGIT.parse(context);
					r8 = t10 != null;
					if (r8) e7.add(t10);
				}
				if (!r8) {
					// "_"
					Terminal$StringValue t11 = Terminal$StringValue.parse(context, "_");
					r8 = t11 != null;
					if (r8) e7.add(t11);
				}
				r7 = r8;
				// a pass counts only if it moved the index, so an empty match cannot loop
				r7 = r7 && context.index > p7;
				if (r7) {
					l7.addAll(e7);
					c7++;
				} else {
					context.index = p7;
				}
			}
			r1 = c7 >= 1;
			if (r1) l1.addAll(l7);
			else context.index = s7;
		}
		if (r1) {
			// 1*WSP
			int s12 = context.index;
			ArrayList<Rule> l12 = new ArrayList<Rule>();
			int c12 = 0;
			boolean r12 = true;
			while (r12) {
				int p12 = context.index;
				ArrayList<Rule> e12 = new ArrayList<Rule>();
				// WSP
				Rule$WSP t13 = Rule$WSP.parse(context);
				r12 = t13 != null;
				if (r12) e12.add(t13);
				// a pass counts only if it moved the index, so an empty match cannot loop
				r12 = r12 && context.index > p12;
				if (r12) {
					l12.addAll(e12);
					c12++;
				} else {
					context.index = p12;
				}
			}
			r1 = c12 >= 1;
			if (r1) l1.addAll(l12);
			else context.index = s12;
		}
		if (r1) {
			// key-params
			Rule$key_params t14 = Rule$key_params.parse(context);
			r1 = t14 != null;
			if (r1) l1.add(t14);
		}
		if (r1) {
			// *(1*WSP session-param)
			int s15 = context.index;
			ArrayList<Rule> l15 = new ArrayList<Rule>();
			int c15 = 0;
			boolean r15 = true;
			while (r15) {
				int p15 = context.index;
				ArrayList<Rule> e15 = new ArrayList<Rule>();
				int s16 = context.index;
				ArrayList<Rule> l16 = new ArrayList<Rule>();
				boolean r16 = true;
				if (r16) {
					// 1*WSP
					int s17 = context.index;
					ArrayList<Rule> l17 = new ArrayList<Rule>();
					int c17 = 0;
					boolean r17 = true;
					while (r17) {
						int p17 = context.index;
						ArrayList<Rule> e17 = new ArrayList<Rule>();
						// WSP
						Rule$WSP t18 = Rule$WSP.parse(context);
						r17 = t18 != null;
						if (r17) e17.add(t18);
						// a pass counts only if it moved the index, so an empty match cannot loop
						r17 = r17 && context.index > p17;
						if (r17) {
							l17.addAll(e17);
							c17++;
						} else {
							context.index = p17;
						}
					}
					r16 = c17 >= 1;
					if (r16) l16.addAll(l17);
					else context.index = s17;
				}
				if (r16) {
					// session-param
					Rule$session_param t19 = Rule$session_param.parse(context);
					r16 = t19 != null;
					if (r16) l16.add(t19);
				}
				// all or nothing: a part that fails gives back what the parts before it took
				if (r16) e15.addAll(l16);
				else context.index = s16;
				r15 = r16;
				// a pass counts only if it moved the index, so an empty match cannot loop
				r15 = r15 && context.index > p15;
				if (r15) {
					l15.addAll(e15);
					c15++;
				} else {
					context.index = p15;
				}
			}
			r1 = c15 >= 0;
			if (r1) l1.addAll(l15);
			else context.index = s15;
		}
		// all or nothing: a part that fails gives back what the parts before it took
		if (r1) children.addAll(l1);
		else context.index = s1;
		matched = r1;
		Rule$crypto_attribute rule = null;
		if (matched) rule = new Rule$crypto_attribute(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("crypto-attribute", matched);
		return rule;
	}
}
