package org.quarilin.abnf;

import java.util.ArrayList;

/** CRLF = %x0D %x0A */
public final class Rule$CRLF extends Rule {
	private Rule$CRLF(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * A line end: CR then LF (RFC 5234). A bare LF does not match, so every SDP line must end in CR
	 * LF, the last one too.
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$CRLF parse(ParserContext context) {
		context.push("CRLF");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		int s1 = context.index;
		ArrayList<Rule> l1 = new ArrayList<Rule>();
		boolean r1 = true;
		if (r1) {
			// %x0D
			Terminal$NumericValue t2 = Terminal$NumericValue.parse(context, "%x0D", "[\\x0D]", 1);
			r1 = t2 != null;
			if (r1) l1.add(t2);
		}
		if (r1) {
			// %x0A
			Terminal$NumericValue t3 = Terminal$NumericValue.parse(context, "%x0A", "[\\x0A]", 1);
			r1 = t3 != null;
			if (r1) l1.add(t3);
		}
		// all or nothing: a part that fails gives back what the parts before it took
		if (r1) children.addAll(l1);
		else context.index = s1;
		matched = r1;
		Rule$CRLF rule = null;
		if (matched) rule = new Rule$CRLF(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("CRLF", matched);
		return rule;
	}
}
