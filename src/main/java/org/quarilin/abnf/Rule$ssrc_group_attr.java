/*
 * Parses an ssrc-group attribute: the literal "ssrc-group:", a semantics token, then any number of
 * space-separated ssrc-id values. It returns a node whose children are all matched pieces in a
 * flat list, or null. Only the literal and the semantics token can fail the rule; the id list may
 * be empty.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$ssrc_group_attr extends Rule {
	private Rule$ssrc_group_attr(String text, ArrayList<Rule> children) {
		super(text, children);
	}
		
	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}
	
	/* ssrc-group-attr = "ssrc-group:" ssrc-group-semantics *(SP ssrc-id) */
	public static Rule$ssrc_group_attr parse(ParserContext context) {
		/* Rule start*/
		context.push("ssrc-group-attr");
		int startIndex = context.index;
		
		//Parse on
		boolean result = true;
		//Get matched children
		ArrayList<Rule> matched = new ArrayList<>();
		ArrayList<Rule> children = new ArrayList<>();

		/* "ssrc-group:" */
		Terminal$StringValue terminalSsrcGroup = Terminal$StringValue.parse(context, "ssrc-group:");
		result = terminalSsrcGroup!=null;
		if (result)
			matched.add(terminalSsrcGroup);

		if (result) {

			/* ssrc-group-semantics */
			Rule$ssrc_group_semantics rule$ssrc_group_semantics = Rule$ssrc_group_semantics.parse(context);
			result = rule$ssrc_group_semantics!=null;
			if (result)
				matched.add(rule$ssrc_group_semantics);

			if (result) {

				/* *(SP ssrc-id) */
				boolean stop0 = false;
				// Each pass tries one SP followed by one ssrc-id, and both must match or the pass
				// is rolled back to startRepeat. With two ids followed by a trailing space, two
				// passes succeed, and the third finds SP but no id and rewinds to before that
				// space.
				while (!stop0) {
					int startRepeat = context.index;
					/* Parse (SP ssrc-id)*/
					ArrayList<Rule> children_1 = new ArrayList<>();
					
					Rule$SP rule$SP = Rule$SP.parse(context);
					// found turns false if either the SP or the id is missing, so a space with no
					// id after it never lands in matched.
					boolean found = rule$SP!=null;
					
					if (found) {
						children_1.add(rule$SP);
						
						Rule$ssrc_id rule$ssrc_id = Rule$ssrc_id.parse(context);
						found = rule$ssrc_id!=null;
						
						if (found) {
							children_1.add(rule$ssrc_id);
						}
					}
					/* Add children */
					if (found) {
						matched.addAll(children_1);
					} else {
						// The rewind makes the next check see no progress, which ends the loop.
						context.index = startRepeat;
					}
					/* Stop when no progress was made */
					stop0 = context.index <= startRepeat;
				}

				/* Zero or more always succeeds */
				result = true;
			}
		}
		/* Add matched rules */
		if (result) {
			children.addAll(matched);
		} else {
			context.index = startIndex;
		}
		
		// The text stops after the last complete " id" pair, so any trailing space stays in the
		// input for the caller.
		Rule$ssrc_group_attr rule = result ? new Rule$ssrc_group_attr(context.text.substring(startIndex, context.index), children) : null;
		/* Rule end*/
		context.pop("ssrc-group-attr",result);
		return rule;
	}
}
