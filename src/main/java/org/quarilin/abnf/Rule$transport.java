package org.quarilin.abnf;

import java.util.ArrayList;

/** transport = "UDP" / token */
public final class Rule$transport extends Rule {
	private Rule$transport(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * The candidate transport: "UDP" in any case, or a transport-extension token such as tcp (RFC
	 * 5245).
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$transport parse(ParserContext context) {
		context.push("transport");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		// "UDP" / token: the first alternative that matches wins
		boolean r1 = false;
		if (!r1) {
			// "UDP"
			Terminal$StringValue t2 = Terminal$StringValue.parse(context, "UDP");
			r1 = t2 != null;
			if (r1) children.add(t2);
		}
		if (!r1) {
			// token
			Rule$token t3 = Rule$token.parse(context);
			r1 = t3 != null;
			if (r1) children.add(t3);
		}
		matched = r1;
		Rule$transport rule = null;
		if (matched) rule = new Rule$transport(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("transport", matched);
		return rule;
	}
}
