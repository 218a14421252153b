package org.quarilin.abnf;

import java.util.ArrayList;

/** previous-ssrc-attr = "previous-ssrc:" ssrc-id *(SP ssrc-id) */
public final class Rule$previous_ssrc_attr extends Rule {
	private Rule$previous_ssrc_attr(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * previous-ssrc:<ssrc-id> followed by more ids (RFC 5576).
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$previous_ssrc_attr parse(ParserContext context) {
		context.push("previous-ssrc-attr");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		int s1 = context.index;
		ArrayList<Rule> l1 = new ArrayList<Rule>();
		boolean r1 = true;
		if (r1) {
			// "previous-ssrc:"
			Terminal$StringValue t2 = Terminal$StringValue.parse(context, "previous-ssrc:");
			r1 = t2 != null;
			if (r1) l1.add(t2);
		}
		if (r1) {
			// ssrc-id
			Rule$ssrc_id t3 = Rule$ssrc_id.parse(context);
			r1 = t3 != null;
			if (r1) l1.add(t3);
		}
		if (r1) {
			// *(SP ssrc-id)
			int s4 = context.index;
			ArrayList<Rule> l4 = new ArrayList<Rule>();
			int c4 = 0;
			boolean r4 = true;
			while (r4) {
				int p4 = context.index;
				ArrayList<Rule> e4 = new ArrayList<Rule>();
				int s5 = context.index;
				ArrayList<Rule> l5 = new ArrayList<Rule>();
				boolean r5 = true;
				if (r5) {
					// SP
					Rule$SP t6 = Rule$SP.parse(context);
					r5 = t6 != null;
					if (r5) l5.add(t6);
				}
				if (r5) {
					// ssrc-id
					Rule$ssrc_id t7 = Rule$ssrc_id.parse(context);
					r5 = t7 != null;
					if (r5) l5.add(t7);
				}
				// all or nothing: a part that fails gives back what the parts before it took
				if (r5) e4.addAll(l5);
				else context.index = s5;
				r4 = r5;
				// a pass counts only if it moved the index, so an empty match cannot loop
				r4 = r4 && context.index > p4;
				if (r4) {
					l4.addAll(e4);
					c4++;
				} else {
					context.index = p4;
				}
			}
			r1 = c4 >= 0;
			if (r1) l1.addAll(l4);
			else context.index = s4;
		}
		// all or nothing: a part that fails gives back what the parts before it took
		if (r1) children.addAll(l1);
		else context.index = s1;
		matched = r1;
		Rule$previous_ssrc_attr rule = null;
		if (matched) rule = new Rule$previous_ssrc_attr(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("previous-ssrc-attr", matched);
		return rule;
	}
}
