package org.quarilin.abnf;

import java.util.ArrayList;

/** obs-domain = atom *("." atom) */
public final class Rule$obs_domain extends Rule {
	private Rule$obs_domain(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * Atoms joined by "." (RFC 2822). A "." with no atom after it is given back.
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$obs_domain parse(ParserContext context) {
		context.push("obs-domain");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		int s1 = context.index;
		ArrayList<Rule> l1 = new ArrayList<Rule>();
		boolean r1 = true;
		if (r1) {
			// atom
			Rule$atom t2 = Rule$atom.parse(context);
			r1 = t2 != null;
			if (r1) l1.add(t2);
		}
		if (r1) {
			// *("." atom)
			int s3 = context.index;
			ArrayList<Rule> l3 = new ArrayList<Rule>();
			int c3 = 0;
			boolean r3 = true;
			while (r3) {
				int p3 = context.index;
				ArrayList<Rule> e3 = new ArrayList<Rule>();
				int s4 = context.index;
				ArrayList<Rule> l4 = new ArrayList<Rule>();
				boolean r4 = true;
				if (r4) {
					// "."
					Terminal$StringValue t5 = Terminal$StringValue.parse(context, ".");
					r4 = t5 != null;
					if (r4) l4.add(t5);
				}
				if (r4) {
					// atom
					Rule$atom t6 = Rule$atom.parse(context);
					r4 = t6 != null;
					if (r4) l4.add(t6);
				}
				// all or nothing: a part that fails gives back what the parts before it took
				if (r4) e3.addAll(l4);
				else context.index = s4;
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
		// all or nothing: a part that fails gives back what the parts before it took
		if (r1) children.addAll(l1);
		else context.index = s1;
		matched = r1;
		Rule$obs_domain rule = null;
		if (matched) rule = new Rule$obs_domain(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("obs-domain", matched);
		return rule;
	}
}
