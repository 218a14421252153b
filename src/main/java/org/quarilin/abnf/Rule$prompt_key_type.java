package org.quarilin.abnf;

import java.util.ArrayList;

/** prompt-key-type = "prompt" */
public final class Rule$prompt_key_type extends Rule {
	private Rule$prompt_key_type(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * The k=prompt key type (RFC 4566).
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$prompt_key_type parse(ParserContext context) {
		context.push("prompt-key-type");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		// "prompt"
		Terminal$StringValue t1 = Terminal$StringValue.parse(context, "prompt");
		matched = t1 != null;
		if (matched) children.add(t1);
		Rule$prompt_key_type rule = null;
		if (matched) rule = new Rule$prompt_key_type(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("prompt-key-type", matched);
		return rule;
	}
}
