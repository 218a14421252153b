package org.quarilin.abnf;

import java.util.ArrayList;

/** URI-reference = URI / relative-part ["?" *(pchar / "/" / "?")] ["#" fragment] */
public final class Rule$URI_reference extends Rule {
	private Rule$URI_reference(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * A URI, or else a relative-ref: relative-part ["?" query] ["#" fragment] (RFC 3986).
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$URI_reference parse(ParserContext context) {
		context.push("URI-reference");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		// URI / relative-part ["?" *(pchar / "/" / "?")] ["#" fragment]: the first alternative that matches wins
		boolean r1 = false;
		if (!r1) {
			// URI
			Rule$URI t2 = Rule$URI.parse(context);
			r1 = t2 != null;
			if (r1) children.add(t2);
		}
		if (!r1) {
			int s3 = context.index;
			ArrayList<Rule> l3 = new ArrayList<Rule>();
			boolean r3 = true;
			if (r3) {
				// relative-part
				Rule$relative_part t4 = Rule$relative_part.parse(context);
				r3 = t4 != null;
				if (r3) l3.add(t4);
			}
			if (r3) {
				// ["?" *(pchar / "/" / "?")]
				int s5 = context.index;
				ArrayList<Rule> l5 = new ArrayList<Rule>();
				int c5 = 0;
				boolean r5 = true;
				while (r5 && c5 < 1) {
					int p5 = context.index;
					ArrayList<Rule> e5 = new ArrayList<Rule>();
					int s6 = context.index;
					ArrayList<Rule> l6 = new ArrayList<Rule>();
					boolean r6 = true;
					if (r6) {
						// "?"
						Terminal$StringValue t7 = Terminal$StringValue.parse(context, "?");
						r6 = t7 != null;
						if (r6) l6.add(t7);
					}
					if (r6) {
						// *(pchar / "/" / "?")
						int s8 = context.index;
						ArrayList<Rule> l8 = new ArrayList<Rule>();
						int c8 = 0;
						boolean r8 = true;
						while (r8) {
							int p8 = context.index;
							ArrayList<Rule> e8 = new ArrayList<Rule>();
							// pchar / "/" / "?": the first alternative that matches wins
							boolean r9 = false;
							if (!r9) {
								// pchar
								Rule$pchar t10 = Rule$pchar.parse(context);
								r9 = t10 != null;
								if (r9) e8.add(t10);
							}
							if (!r9) {
								// "/"
								Terminal$StringValue t11 = Terminal$StringValue.parse(context, "/");
								r9 = t11 != null;
								if (r9) e8.add(t11);
							}
							if (!r9) {
								// "?"
								Terminal$StringValue t12 = Terminal$StringValue.parse(context, "?");
								r9 = t12 != null;
								if (r9) e8.add(t12);
							}
							r8 = r9;
							// a pass counts only if it moved the index, so an empty match cannot loop
							r8 = r8 && context.index > p8;
							if (r8) {
								l8.addAll(e8);
								c8++;
							} else {
								context.index = p8;
							}
						}
						r6 = c8 >= 0;
						if (r6) l6.addAll(l8);
						else context.index = s8;
					}
					// all or nothing: a part that fails gives back what the parts before it took
					if (r6) e5.addAll(l6);
					else context.index = s6;
					r5 = r6;
					// a pass counts only if it moved the index, so an empty match cannot loop
					r5 = r5 && context.index > p5;
					if (r5) {
						l5.addAll(e5);
						c5++;
					} else {
						context.index = p5;
					}
				}
				r3 = c5 >= 0;
				if (r3) l3.addAll(l5);
				else context.index = s5;
			}
			if (r3) {
				// ["#" fragment]
				int s13 = context.index;
				ArrayList<Rule> l13 = new ArrayList<Rule>();
				int c13 = 0;
				boolean r13 = true;
				while (r13 && c13 < 1) {
					int p13 = context.index;
					ArrayList<Rule> e13 = new ArrayList<Rule>();
					int s14 = context.index;
					ArrayList<Rule> l14 = new ArrayList<Rule>();
					boolean r14 = true;
					if (r14) {
						// "#"
						Terminal$StringValue t15 = Terminal$StringValue.parse(context, "#");
						r14 = t15 != null;
						if (r14) l14.add(t15);
					}
					if (r14) {
						// fragment
						Rule$fragment t16 = Rule$fragment.parse(context);
						r14 = t16 != null;
						if (r14) l14.add(t16);
					}
					// all or nothing: a part that fails gives back what the parts before it took
					if (r14) e13.addAll(l14);
					else context.index = s14;
					r13 = r14;
					// a pass counts only if it moved the index, so an empty match cannot loop
					r13 = r13 && context.index > p13;
					if (r13) {
						l13.addAll(e13);
						c13++;
					} else {
						context.index = p13;
					}
				}
				r3 = c13 >= 0;
				if (r3) l3.addAll(l13);
				else context.index = s13;
			}
			// all or nothing: a part that fails gives back what the parts before it took
			if (r3) children.addAll(l3);
			else context.index = s3;
			r1 = r3;
		}
		matched = r1;
		Rule$URI_reference rule = null;
		if (matched) rule = new Rule$URI_reference(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("URI-reference", matched);
		return rule;
	}
}
