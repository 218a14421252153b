/*
 * wraps one port match in a rel-port node carrying the consumed text and the port node as its sole
 * child. When port returns null, the cursor ctx.index is put back and the method returns null.
 * ctx.push opens the attempt, and ctx.pop closes it with the success flag.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$rel_port extends Rule {

	private Rule$rel_port(String value, ArrayList<Rule> children) {
		super(value, children);
	}

	public Object accept(Visitor v) {
		return v.visit(this);
	}

	public static Rule$rel_port parse(final ParserContext ctx) {
		ctx.push("rel-port");

		int start = ctx.index;
		ArrayList<Rule> children = new ArrayList<>();

		// 1: port
		boolean ruleMatched1;

		{
			ArrayList<Rule> children2 = new ArrayList<>();
			ArrayList<Rule> matchedChildren2 = new ArrayList<>();
			int startIndex2 = ctx.index;
			boolean ruleMatched2 = false;
			int rep2 = 0;

			// loops at most once, since exactly one port is required.
			while (rep2 < 1) {
				Rule child2 = Rule$port.parse(ctx);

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

		Rule$rel_port result = null;

		if (ruleMatched1) {
			String value = ctx.text.substring(start, ctx.index);
			result = new Rule$rel_port(value, children);
		} else
			ctx.index = start;

		ctx.pop("rel-port", ruleMatched1);

		return result;
	}
}
