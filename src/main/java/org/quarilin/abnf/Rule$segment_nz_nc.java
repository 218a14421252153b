package org.quarilin.abnf;

import java.util.ArrayList;

/** segment-nz-nc = 1*(unreserved / pct-encoded / sub-delims / "@") */
public final class Rule$segment_nz_nc extends Rule {
	private Rule$segment_nz_nc(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * One or more pchar less ":" (RFC 3986).
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$segment_nz_nc parse(ParserContext context) {
		context.push("segment-nz-nc");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		// 1*(unreserved / pct-encoded / sub-delims / "@")
		int s1 = context.index;
		ArrayList<Rule> l1 = new ArrayList<Rule>();
		int c1 = 0;
		boolean r1 = true;
		while (r1) {
			int p1 = context.index;
			ArrayList<Rule> e1 = new ArrayList<Rule>();
			// unreserved / pct-encoded / sub-delims / "@": the first alternative that matches wins
			boolean r2 = false;
			if (!r2) {
				// unreserved
				Rule$unreserved t3 = Rule$unreserved.parse(context);
				r2 = t3 != null;
				if (r2) e1.add(t3);
			}
			if (!r2) {
				// pct-encoded
				Rule$pct_encoded t4 = Rule$pct_encoded.parse(context);
				r2 = t4 != null;
				if (r2) e1.add(t4);
			}
			if (!r2) {
				// sub-delims
				Rule$sub_delims t5 = Rule$sub_delims.parse(context);
				r2 = t5 != null;
				if (r2) e1.add(t5);
			}
			if (!r2) {
				// "@"
				Terminal$StringValue t6 = Terminal$StringValue.parse(context, "@");
				r2 = t6 != null;
				if (r2) e1.add(t6);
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
		Rule$segment_nz_nc rule = null;
		if (matched) rule = new Rule$segment_nz_nc(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("segment-nz-nc", matched);
		return rule;
	}
}
