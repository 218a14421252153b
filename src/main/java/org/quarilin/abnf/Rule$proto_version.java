package org.quarilin.abnf;

import java.util.ArrayList;

/** proto-version = %x76 "=" 1*DIGIT CRLF */
public final class Rule$proto_version extends Rule {
	private Rule$proto_version(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * The v= line (RFC 4566).
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$proto_version parse(ParserContext context) {
		context.push("proto-version");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		int s1 = context.index;
		ArrayList<Rule> l1 = new ArrayList<Rule>();
		boolean r1 = true;
		if (r1) {
			// %x76
			Terminal$NumericValue t2 = Terminal$NumericValue.parse(context, "%x76", "[\\x76]", 1);
			r1 = t2 != null;
			if (r1) l1.add(t2);
		}
		if (r1) {
			// "="
			Terminal$StringValue t3 = Terminal$StringValue.parse(context, "=");
			r1 = t3 != null;
			if (r1) l1.add(t3);
		}
		if (r1) {
			// 1*DIGIT
			int s4 = context.index;
			ArrayList<Rule> l4 = new ArrayList<Rule>();
			int c4 = 0;
			boolean r4 = true;
			while (r4) {
				int p4 = context.index;
				ArrayList<Rule> e4 = new ArrayList<Rule>();
				// DIGIT
				Rule$DIGIT t5 = Rule$DIGIT.parse(context);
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
			r1 = c4 >= 1;
			if (r1) l1.addAll(l4);
			else context.index = s4;
		}
		if (r1) {
			// CRLF
			Rule$CRLF t6 = Rule$CRLF.parse(context);
			r1 = t6 != null;
			if (r1) l1.add(t6);
		}
		// all or nothing: a part that fails gives back what the parts before it took
		if (r1) children.addAll(l1);
		else context.index = s1;
		matched = r1;
		Rule$proto_version rule = null;
		if (matched) rule = new Rule$proto_version(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("proto-version", matched);
		return rule;
	}
}
