package org.quarilin.abnf;

import java.util.ArrayList;

/** A quoted ABNF string: matched case-insensitively (RFC 5234 3.2). */
public final class Terminal$StringValue extends Rule {
	private Terminal$StringValue(String text) {
		super(text, new ArrayList<Rule>());
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/** Returns the node of the input's slice, or null with the index unchanged. */
	public static Terminal$StringValue parse(ParserContext context, String literal) {
		int end = context.index + literal.length();
		if (end > context.text.length() || !context.text.regionMatches(true, context.index, literal, 0, literal.length())) {
			context.fail();
			return null;
		}
		Terminal$StringValue value = new Terminal$StringValue(context.text.substring(context.index, end));
		context.index = end;
		return value;
	}
}
