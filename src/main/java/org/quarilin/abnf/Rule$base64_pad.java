package org.quarilin.abnf;

import java.util.ArrayList;

/** base64-pad = 2base64-char "==" / 3base64-char "=" */
public final class Rule$base64_pad extends Rule {
	private Rule$base64_pad(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * The last, padded group of a base64 text (RFC 4568).
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$base64_pad parse(ParserContext context) {
		context.push("base64-pad");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		// 2base64-char "==" / 3base64-char "=": the first alternative that matches wins
		boolean r1 = false;
		if (!r1) {
			int s2 = context.index;
			ArrayList<Rule> l2 = new ArrayList<Rule>();
			boolean r2 = true;
			if (r2) {
				// 2base64-char
				int s3 = context.index;
				ArrayList<Rule> l3 = new ArrayList<Rule>();
				int c3 = 0;
				boolean r3 = true;
				while (r3 && c3 < 2) {
					int p3 = context.index;
					ArrayList<Rule> e3 = new ArrayList<Rule>();
					// base64-char
					Rule$base64_char t4 = Rule$base64_char.parse(context);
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
				r2 = c3 >= 2;
				if (r2) l2.addAll(l3);
				else context.index = s3;
			}
			if (r2) {
				// "=="
				Terminal$StringValue t5 = Terminal$StringValue.parse(context, "==");
				r2 = t5 != null;
				if (r2) l2.add(t5);
			}
			// all or nothing: a part that fails gives back what the parts before it took
			if (r2) children.addAll(l2);
			else context.index = s2;
			r1 = r2;
		}
		if (!r1) {
			int s6 = context.index;
			ArrayList<Rule> l6 = new ArrayList<Rule>();
			boolean r6 = true;
			if (r6) {
				// 3base64-char
				int s7 = context.index;
				ArrayList<Rule> l7 = new ArrayList<Rule>();
				int c7 = 0;
				boolean r7 = true;
				while (r7 && c7 < 3) {
					int p7 = context.index;
					ArrayList<Rule> e7 = new ArrayList<Rule>();
					// base64-char
					Rule$base64_char t8 = Rule$base64_char.parse(context);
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
				r6 = c7 >= 3;
				if (r6) l6.addAll(l7);
				else context.index = s7;
			}
			if (r6) {
				// "="
				Terminal$StringValue t9 = Terminal$StringValue.parse(context, "=");
				r6 = t9 != null;
				if (r6) l6.add(t9);
			}
			// all or nothing: a part that fails gives back what the parts before it took
			if (r6) children.addAll(l6);
			else context.index = s6;
			r1 = r6;
		}
		matched = r1;
		Rule$base64_pad rule = null;
		if (matched) rule = new Rule$base64_pad(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("base64-pad", matched);
		return rule;
	}
}
