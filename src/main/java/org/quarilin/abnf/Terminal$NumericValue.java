package org.quarilin.abnf;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * An ABNF numeric value such as %x30-39: length characters that the regex matches (case-sensitive).
 * The parser works on chars, so a range up to %xFF takes chars U+0000-U+00FF: feed it bytes decoded
 * as ISO-8859-1.
 */
public final class Terminal$NumericValue extends Rule {
	private Terminal$NumericValue(String text) {
		super(text, new ArrayList<Rule>());
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/** Returns the node of the input's slice, or null with the index unchanged; spelling is the ABNF form. */
	public static Terminal$NumericValue parse(ParserContext context, String spelling, String regex, int length) {
		int end = context.index + length;
		if (end > context.text.length() || !Pattern.matches(regex, context.text.substring(context.index, end))) {
			context.fail();
			return null;
		}
		Terminal$NumericValue value = new Terminal$NumericValue(context.text.substring(context.index, end));
		context.index = end;
		return value;
	}
}
