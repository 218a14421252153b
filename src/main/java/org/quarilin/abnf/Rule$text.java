package org.quarilin.abnf;

import java.util.ArrayList;

/** text = byte-string */
public final class Rule$text extends Rule {
	private Rule$text(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * RFC 4566's text, a byte-string, as session-name-field, information-field and clear-key-type
	 * need it. quoted-pair ("\" text) comes from RFC 2822, where text is one character; here a "\"
	 * takes the rest of the line, and obs-qp stays for a "\" at the end of a line.
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$text parse(ParserContext context) {
		context.push("text");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		// byte-string
		Rule$byte_string t1 = Rule$byte_string.parse(context);
		matched = t1 != null;
		if (matched) children.add(t1);
		Rule$text rule = null;
		if (matched) rule = new Rule$text(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("text", matched);
		return rule;
	}
}
