package org.quarilin.abnf;

import java.util.ArrayList;

/** group-attr = "group:" token *(SP identification-tag) */
public final class Rule$group_attr extends Rule {
	private Rule$group_attr(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * group:<semantics> followed by the identification tags (RFC 5888); semantics is "LS", "FID" or
	 * another token, all of them tokens.
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$group_attr parse(ParserContext context) {
		context.push("group-attr");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		int s1 = context.index;
		ArrayList<Rule> l1 = new ArrayList<Rule>();
		boolean r1 = true;
		if (r1) {
			// "group:"
			Terminal$StringValue t2 = Terminal$StringValue.parse(context, "group:");
			r1 = t2 != null;
			if (r1) l1.add(t2);
		}
		if (r1) {
			// token
			Rule$token t3 = Rule$token.parse(context);
			r1 = t3 != null;
			if (r1) l1.add(t3);
		}
		if (r1) {
			// *(SP identification-tag)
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
					// identification-tag
					Rule$identification_tag t7 = Rule$identification_tag.parse(context);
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
		Rule$group_attr rule = null;
		if (matched) rule = new Rule$group_attr(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("group-attr", matched);
		return rule;
	}
}
