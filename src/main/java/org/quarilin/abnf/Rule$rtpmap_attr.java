package org.quarilin.abnf;

import java.util.ArrayList;

/** rtpmap-attr = "rtpmap:" fmt SP name "/" rate ["/" parameters] */
public final class Rule$rtpmap_attr extends Rule {
	private Rule$rtpmap_attr(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * rtpmap:<payload type> <encoding name>/<clock rate>[/<encoding parameters>] (RFC 4566 section
	 * 6), such as rtpmap:111 opus/48000/2.
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$rtpmap_attr parse(ParserContext context) {
		context.push("rtpmap-attr");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		int s1 = context.index;
		ArrayList<Rule> l1 = new ArrayList<Rule>();
		boolean r1 = true;
		if (r1) {
			// "rtpmap:"
			Terminal$StringValue t2 = Terminal$StringValue.parse(context, "rtpmap:");
			r1 = t2 != null;
			if (r1) l1.add(t2);
		}
		if (r1) {
			// fmt
			Rule$fmt t3 = Rule$fmt.parse(context);
			r1 = t3 != null;
			if (r1) l1.add(t3);
		}
		if (r1) {
			// SP
			Rule$SP t4 = Rule$SP.parse(context);
			r1 = t4 != null;
			if (r1) l1.add(t4);
		}
		if (r1) {
			// name
			Rule$name t5 = Rule$name.parse(context);
			r1 = t5 != null;
			if (r1) l1.add(t5);
		}
		if (r1) {
			// "/"
			Terminal$StringValue t6 = Terminal$StringValue.parse(context, "/");
			r1 = t6 != null;
			if (r1) l1.add(t6);
		}
		if (r1) {
			// rate
			Rule$rate t7 = Rule$rate.parse(context);
			r1 = t7 != null;
			if (r1) l1.add(t7);
		}
		if (r1) {
			// ["/" parameters]
			int s8 = context.index;
			ArrayList<Rule> l8 = new ArrayList<Rule>();
			int c8 = 0;
			boolean r8 = true;
			while (r8 && c8 < 1) {
				int p8 = context.index;
				ArrayList<Rule> e8 = new ArrayList<Rule>();
				int s9 = context.index;
				ArrayList<Rule> l9 = new ArrayList<Rule>();
				boolean r9 = true;
				if (r9) {
					// "/"
					Terminal$StringValue t10 = Terminal$StringValue.parse(context, "/");
					r9 = t10 != null;
					if (r9) l9.add(t10);
				}
				if (r9) {
					// parameters
					Rule$parameters t11 = Rule$parameters.parse(context);
					r9 = t11 != null;
					if (r9) l9.add(t11);
				}
				// all or nothing: a part that fails gives back what the parts before it took
				if (r9) e8.addAll(l9);
				else context.index = s9;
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
			r1 = c8 >= 0;
			if (r1) l1.addAll(l8);
			else context.index = s8;
		}
		// all or nothing: a part that fails gives back what the parts before it took
		if (r1) children.addAll(l1);
		else context.index = s1;
		matched = r1;
		Rule$rtpmap_attr rule = null;
		if (matched) rule = new Rule$rtpmap_attr(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("rtpmap-attr", matched);
		return rule;
	}
}
