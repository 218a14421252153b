/*
 * wraps one integer match in a rate node. On success the node's value is the text the integer
 * consumed and its only child is the integer node. On failure null comes back with ctx.index
 * unchanged. ctx.push and ctx.pop bracket the attempt, and pop gets the success flag.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$rate extends Rule {

	private Rule$rate(String value, ArrayList<Rule> children) {
		super(value, children);
	}

	public Object accept(Visitor v) {
		return v.visit(this);
	}

	public static Rule$rate parse(final ParserContext ctx) {
		ctx.push("rate");

		int start = ctx.index;
		ArrayList<Rule> children = new ArrayList<>();

		// 1: integer
		boolean ruleMatched1;

		{
			ArrayList<Rule> children2 = new ArrayList<>();
			ArrayList<Rule> matchedChildren2 = new ArrayList<>();
			int startIndex2 = ctx.index;
			boolean ruleMatched2 = false;
			int rep2 = 0;

			// runs at most once, since exactly one integer is required.
			while (rep2 < 1) {
				Rule child2 = Rule$integer.parse(ctx);

				if (child2 != null) {
					ruleMatched2 = true;
					matchedChildren2.add(child2);
				} else {
					ruleMatched2 = false;
					break;
				}

				rep2++;
			}

			if (ruleMatched2)
				children2.addAll(matchedChildren2);
			ruleMatched1 = ruleMatched2;

			if (ruleMatched1)
				children.addAll(children2);
			else
				ctx.index = startIndex2;
		}

		Rule$rate result = null;

		if (ruleMatched1) {
			String value = ctx.text.substring(start, ctx.index);
			result = new Rule$rate(value, children);
		} else
			ctx.index = start;

		ctx.pop("rate", ruleMatched1);

		return result;
	}
}
