package org.quarilin.abnf;

import java.util.ArrayList;

/** ssrc-group-semantics = token */
public final class Rule$ssrc_group_semantics extends Rule {
	private Rule$ssrc_group_semantics(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * The semantics of an ssrc-group, such as FID, FEC or SIM (RFC 5576).
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$ssrc_group_semantics parse(ParserContext context) {
		context.push("ssrc-group-semantics");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		// token
		Rule$token t1 = Rule$token.parse(context);
		matched = t1 != null;
		if (matched) children.add(t1);
		Rule$ssrc_group_semantics rule = null;
		if (matched) rule = new Rule$ssrc_group_semantics(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("ssrc-group-semantics", matched);
		return rule;
	}
}
