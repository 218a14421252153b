package org.quarilin.abnf;

import java.util.ArrayList;

/** param-list = byte-string */
public final class Rule$param_list extends Rule {
	private Rule$param_list(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * The format parameters of an fmtp attribute: the rest of the line (RFC 4566 gives them no
	 * grammar).
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$param_list parse(ParserContext context) {
		context.push("param-list");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		// byte-string
		Rule$byte_string t1 = Rule$byte_string.parse(context);
		matched = t1 != null;
		if (matched) children.add(t1);
		Rule$param_list rule = null;
		if (matched) rule = new Rule$param_list(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("param-list", matched);
		return rule;
	}
}
