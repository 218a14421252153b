/*
 * Parses an ssrc attribute value: the literal "ssrc:", an ssrc-id, one SP and an attribute, in
 * that order. It returns a node with those four children, or null. Each later step is skipped once
 * one fails, and the index then goes back to where the rule began.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$ssrc_attr extends Rule {
	private Rule$ssrc_attr(String text, ArrayList<Rule> children) {
		super(text, children);
	}
		
	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/* ssrc-attr = "ssrc:" ssrc-id SP attribute */
	public static Rule$ssrc_attr parse(ParserContext context) {
		/* Rule start*/
		context.push("ssrc-attr");
		int startIndex = context.index;
		
		//Parse on
		boolean result = true;
		//Get matched children
		ArrayList<Rule> matched = new ArrayList<>();
		ArrayList<Rule> children = new ArrayList<>();

		/* "ssrc:" */
		Terminal$StringValue terminalSsrc = Terminal$StringValue.parse(context, "ssrc:");
		result = terminalSsrc!=null;
		if (result)
			matched.add(terminalSsrc);

		if (result) {

			/* ssrc-id */
			Rule$ssrc_id rule$ssrc_id = Rule$ssrc_id.parse(context);
			result = rule$ssrc_id!=null;
			if (result)
				matched.add(rule$ssrc_id);

			if (result) {

				/* SP */
				Rule$SP rule$SP = Rule$SP.parse(context);
				result = rule$SP!=null;
				if (result)
					matched.add(rule$SP);

				if (result) {

					/* attribute */
					Rule$attribute rule$attribute = Rule$attribute.parse(context);
					result = rule$attribute!=null;
					if (result)
						matched.add(rule$attribute);

				}	
			}
		}
		/* Add matched rules */
		if (result) {
			children.addAll(matched);
		} else {
			context.index = startIndex;
		}
		
		// The node's text covers everything from the literal through the end of the attribute.
		Rule$ssrc_attr rule = result ? new Rule$ssrc_attr(context.text.substring(startIndex, context.index), children) : null;
		/* Rule end*/
		context.pop("ssrc-attr",result);
		return rule;
	}
}
