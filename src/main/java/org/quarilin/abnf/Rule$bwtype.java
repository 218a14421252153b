package org.quarilin.abnf;

import java.util.ArrayList;

/** bwtype = token */
public final class Rule$bwtype extends Rule {
	private Rule$bwtype(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * The bandwidth type before the ":", such as AS or CT (RFC 4566).
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$bwtype parse(ParserContext context) {
		context.push("bwtype");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		// token
		Rule$token t1 = Rule$token.parse(context);
		matched = t1 != null;
		if (matched) children.add(t1);
		Rule$bwtype rule = null;
		if (matched) rule = new Rule$bwtype(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("bwtype", matched);
		return rule;
	}
}
