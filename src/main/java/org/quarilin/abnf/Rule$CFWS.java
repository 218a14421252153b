package org.quarilin.abnf;

import java.util.ArrayList;

/** CFWS = *([FWS] comment) (([FWS] comment) / FWS) */
public final class Rule$CFWS extends Rule {
	private Rule$CFWS(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * Comments and folding white space (RFC 2822). At least one comment or FWS is needed.
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$CFWS parse(ParserContext context) {
		context.push("CFWS");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		int s1 = context.index;
		ArrayList<Rule> l1 = new ArrayList<Rule>();
		boolean r1 = true;
		if (r1) {
			// *([FWS] comment)
			int s2 = context.index;
			ArrayList<Rule> l2 = new ArrayList<Rule>();
			int c2 = 0;
			boolean r2 = true;
			while (r2) {
				int p2 = context.index;
				ArrayList<Rule> e2 = new ArrayList<Rule>();
				int s3 = context.index;
				ArrayList<Rule> l3 = new ArrayList<Rule>();
				boolean r3 = true;
				if (r3) {
					// [FWS]
					int s4 = context.index;
					ArrayList<Rule> l4 = new ArrayList<Rule>();
					int c4 = 0;
					boolean r4 = true;
					while (r4 && c4 < 1) {
						int p4 = context.index;
						ArrayList<Rule> e4 = new ArrayList<Rule>();
						// FWS
						Rule$FWS t5 = Rule$FWS.parse(context);
						r4 = t5 != null;
						if (r4) e4.add(t5);
						// a pass counts only if it moved the index, so an empty match cannot loop
						r4 = r4 && context.index > p4;
						if (r4) {
							l4.addAll(e4);
							c4++;
						} else {
							context.index = p4;
						}
					}
					r3 = c4 >= 0;
					if (r3) l3.addAll(l4);
					else context.index = s4;
				}
				if (r3) {
					// comment
					Rule$comment t6 = Rule$comment.parse(context);
					r3 = t6 != null;
					if (r3) l3.add(t6);
				}
				// all or nothing: a part that fails gives back what the parts before it took
				if (r3) e2.addAll(l3);
				else context.index = s3;
				r2 = r3;
				// a pass counts only if it moved the index, so an empty match cannot loop
				r2 = r2 && context.index > p2;
				if (r2) {
					l2.addAll(e2);
					c2++;
				} else {
					context.index = p2;
				}
			}
			r1 = c2 >= 0;
			if (r1) l1.addAll(l2);
			else context.index = s2;
		}
		if (r1) {
			// ([FWS] comment) / FWS: the first alternative that matches wins
			boolean r7 = false;
			if (!r7) {
				int s8 = context.index;
				ArrayList<Rule> l8 = new ArrayList<Rule>();
				boolean r8 = true;
				if (r8) {
					// [FWS]
					int s9 = context.index;
					ArrayList<Rule> l9 = new ArrayList<Rule>();
					int c9 = 0;
					boolean r9 = true;
					while (r9 && c9 < 1) {
						int p9 = context.index;
						ArrayList<Rule> e9 = new ArrayList<Rule>();
						// FWS
						Rule$FWS t10 = Rule$FWS.parse(context);
						r9 = t10 != null;
						if (r9) e9.add(t10);
						// a pass counts only if it moved the index, so an empty match cannot loop
						r9 = r9 && context.index > p9;
						if (r9) {
							l9.addAll(e9);
							c9++;
						} else {
							context.index = p9;
						}
					}
					r8 = c9 >= 0;
					if (r8) l8.addAll(l9);
					else context.index = s9;
				}
				if (r8) {
					// comment
					Rule$comment t11 = Rule$comment.parse(context);
					r8 = t11 != null;
					if (r8) l8.add(t11);
				}
				// all or nothing: a part that fails gives back what the parts before it took
				if (r8) l1.addAll(l8);
				else context.index = s8;
				r7 = r8;
			}
			if (!r7) {
				// FWS
				Rule$FWS t12 = Rule$FWS.parse(context);
				r7 = t12 != null;
				if (r7) l1.add(t12);
			}
			// when neither matches, the last ([FWS] comment) taken by the repetition stands as the first alternative
			r1 = r7 || !l1.isEmpty();
		}
		// all or nothing: a part that fails gives back what the parts before it took
		if (r1) children.addAll(l1);
		else context.index = s1;
		matched = r1;
		Rule$CFWS rule = null;
		if (matched) rule = new Rule$CFWS(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("CFWS", matched);
		return rule;
	}
}
