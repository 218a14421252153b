package org.quarilin.abnf;

import java.util.ArrayList;

/** sctpmap-attr = "sctpmap:" 1*DIGIT SP app [SP 1*DIGIT] */
public final class Rule$sctpmap_attr extends Rule {
	private Rule$sctpmap_attr(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * sctpmap:<sctpmap-number> <app> [<max-message-size>] (draft-ietf-mmusic-sctp-sdp-05), such as
	 * sctpmap:5000 webrtc-datachannel 1024.
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$sctpmap_attr parse(ParserContext context) {
		context.push("sctpmap-attr");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		int s1 = context.index;
		ArrayList<Rule> l1 = new ArrayList<Rule>();
		boolean r1 = true;
		if (r1) {
			// "sctpmap:"
			Terminal$StringValue t2 = Terminal$StringValue.parse(context, "sctpmap:");
			r1 = t2 != null;
			if (r1) l1.add(t2);
		}
		if (r1) {
			// 1*DIGIT
			int s3 = context.index;
			ArrayList<Rule> l3 = new ArrayList<Rule>();
			int c3 = 0;
			boolean r3 = true;
			while (r3) {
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
			// SP
			Rule$SP t5 = Rule$SP.parse(context);
			r1 = t5 != null;
			if (r1) l1.add(t5);
		}
		if (r1) {
			// app
			Rule$app t6 = Rule$app.parse(context);
			r1 = t6 != null;
			if (r1) l1.add(t6);
		}
		if (r1) {
			// [SP 1*DIGIT]
			int s7 = context.index;
			ArrayList<Rule> l7 = new ArrayList<Rule>();
			int c7 = 0;
			boolean r7 = true;
			while (r7 && c7 < 1) {
				int p7 = context.index;
				ArrayList<Rule> e7 = new ArrayList<Rule>();
				int s8 = context.index;
				ArrayList<Rule> l8 = new ArrayList<Rule>();
				boolean r8 = true;
				if (r8) {
					// SP
					Rule$SP t9 = Rule$SP.parse(context);
					r8 = t9 != null;
					if (r8) l8.add(t9);
				}
				if (r8) {
					// 1*DIGIT
					int s10 = context.index;
					ArrayList<Rule> l10 = new ArrayList<Rule>();
					int c10 = 0;
					boolean r10 = true;
					while (r10) {
						int p10 = context.index;
						ArrayList<Rule> e10 = new ArrayList<Rule>();
						// DIGIT
						Rule$DIGIT t11 = Rule$DIGIT.parse(context);
						r10 = t11 != null;
						if (r10) e10.add(t11);
						// a pass counts only if it moved the index, so an empty match cannot loop
						r10 = r10 && context.index > p10;
						if (r10) {
							l10.addAll(e10);
							c10++;
						} else {
							context.index = p10;
						}
					}
					r8 = c10 >= 1;
					if (r8) l8.addAll(l10);
					else context.index = s10;
				}
				// all or nothing: a part that fails gives back what the parts before it took
				if (r8) e7.addAll(l8);
				else context.index = s8;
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
			r1 = c7 >= 0;
			if (r1) l1.addAll(l7);
			else context.index = s7;
		}
		// all or nothing: a part that fails gives back what the parts before it took
		if (r1) children.addAll(l1);
		else context.index = s1;
		matched = r1;
		Rule$sctpmap_attr rule = null;
		if (matched) rule = new Rule$sctpmap_attr(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("sctpmap-attr", matched);
		return rule;
	}
}
