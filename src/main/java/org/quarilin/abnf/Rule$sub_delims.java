/*
 * Parses one URI sub-delimiter by trying eleven one-character string terminals in order and
 * keeping the first that matches as the node's only child. The attempt is bracketed by
 * context.push and context.pop, and on failure the index goes back to start and null is returned.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

/** sub-delims = "!" / "$" / "&" / "'" / "(" / ")" / "*" / "+" / "," / ";" / "=" */
public final class Rule$sub_delims extends Rule {
	private Rule$sub_delims(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * One of the URI sub-delimiters (RFC 3986).
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$sub_delims parse(ParserContext context) {
		context.push("sub-delims");
		// start marks both the first char of the matched text and where the index returns on
		// failure.
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		// "!" / "$" / "&" / "'" / "(" / ")" / "*" / "+" / "," / ";" / "=": the first alternative that matches wins
		boolean r1 = false;
		// Each later block runs only while r1 is still false, so at most one terminal is added. A
		// failed Terminal$StringValue leaves the index unchanged, so every alternative is tried
		// from the same position.
		if (!r1) {
			// "!"
			Terminal$StringValue t2 = Terminal$StringValue.parse(context, "!");
			r1 = t2 != null;
			if (r1) children.add(t2);
		}
		if (!r1) {
			// "$"
			Terminal$StringValue t3 = Terminal$StringValue.parse(context, "$");
			r1 = t3 != null;
			if (r1) children.add(t3);
		}
		if (!r1) {
			// "&"
			Terminal$StringValue t4 = Terminal$StringValue.parse(context, "&");
			r1 = t4 != null;
			if (r1) children.add(t4);
		}
		if (!r1) {
			// "'"
			Terminal$StringValue t5 = Terminal$StringValue.parse(context, "'");
			r1 = t5 != null;
			if (r1) children.add(t5);
		}
		if (!r1) {
			// "("
			Terminal$StringValue t6 = Terminal$StringValue.parse(context, "(");
			r1 = t6 != null;
			if (r1) children.add(t6);
		}
		if (!r1) {
			// ")"
			Terminal$StringValue t7 = Terminal$StringValue.parse(context, ")");
			r1 = t7 != null;
			if (r1) children.add(t7);
		}
		if (!r1) {
			// "*"
			Terminal$StringValue t8 = Terminal$StringValue.parse(context, "*");
			r1 = t8 != null;
			if (r1) children.add(t8);
		}
		if (!r1) {
			// "+"
			Terminal$StringValue t9 = Terminal$StringValue.parse(context, "+");
			r1 = t9 != null;
			if (r1) children.add(t9);
		}
		if (!r1) {
			// ","
			Terminal$StringValue t10 = Terminal$StringValue.parse(context, ",");
			r1 = t10 != null;
			if (r1) children.add(t10);
		}
		if (!r1) {
			// ";"
			Terminal$StringValue t11 = Terminal$StringValue.parse(context, ";");
			r1 = t11 != null;
			if (r1) children.add(t11);
		}
		if (!r1) {
			// "="
			Terminal$StringValue t12 = Terminal$StringValue.parse(context, "=");
			r1 = t12 != null;
			if (r1) children.add(t12);
		}
		matched = r1;
		Rule$sub_delims rule = null;
		// For input ";x" at index 0, "!" through "," fail and ";" matches, moving the index to 1.
		// The node's text is then ";".
		if (matched) rule = new Rule$sub_delims(context.text.substring(start, context.index), children);
		else context.index = start;
		// pop runs on both outcomes and is told whether the rule matched.
		context.pop("sub-delims", matched);
		return rule;
	}
}
