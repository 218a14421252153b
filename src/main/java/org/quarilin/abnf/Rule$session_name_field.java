/*
 * Parses a session-name line made of the byte %x73, an equals sign, a text rule and a line ending,
 * in that order. It returns a node with those four children, or null. Each step runs only if all
 * earlier ones matched. A failure anywhere resets the context index to the line's start, so the
 * caller can try another rule from the same place.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$session_name_field extends Rule {
	private Rule$session_name_field(String text, ArrayList<Rule> children) {
		super(text, children);
	}
		
	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/* session-name-field = %x73 "=" text CRLF */
	public static Rule$session_name_field parse(ParserContext context) {
		/* Rule start*/
		context.push("session-name-field");
		int startIndex = context.index;
		
		//Parse on
		boolean result = true;
		//Get matched children
		ArrayList<Rule> matched = new ArrayList<>();
		ArrayList<Rule> children = new ArrayList<>();

		/* %x73 */
		Terminal$NumericValue terminalS = Terminal$NumericValue.parse(context, "%x73","[\\x73]",1);
		result = terminalS!=null;
		if (result)
			matched.add(terminalS);

		if (result) {

			/* "=" */
			Terminal$StringValue terminalEquals = Terminal$StringValue.parse(context, "=");
			result = terminalEquals!=null;
			if (result)
				matched.add(terminalEquals);

			if (result) {

				/* text */
				Rule$text rule$text = Rule$text.parse(context);
				result = rule$text!=null;
				if (result)
					matched.add(rule$text);

				if (result) {

					/* CRLF */
					Rule$CRLF rule$CRLF = Rule$CRLF.parse(context);
					result = rule$CRLF!=null;
					if (result)
						matched.add(rule$CRLF);

				}	
			}
		}
		/* Add matched rules */
		if (result) {
			children.addAll(matched);
		} else {
			// Rewinding here undoes the characters consumed by the terminals and the text rule
			// when a later step fails.
			context.index = startIndex;
		}
		
		Rule$session_name_field rule = result ? new Rule$session_name_field(context.text.substring(startIndex, context.index), children) : null;
		/* Rule end*/
		context.pop("session-name-field",result);
		return rule;
	}
}
