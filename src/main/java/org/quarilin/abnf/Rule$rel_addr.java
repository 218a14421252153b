/*
 * wraps a single connection-address match in a rel-addr node whose value is the consumed text and
 * whose one child is the connection-address node. If connection-address returns null, ctx.index is
 * restored and null is returned. The attempt is bracketed by ctx.push and ctx.pop, and pop is told
 * whether it matched.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$rel_addr extends Rule {

	private Rule$rel_addr(String value, ArrayList<Rule> children) {
		super(value, children);
	}

	public Object accept(Visitor v) {
		return v.visit(this);
	}

	public static Rule$rel_addr parse(final ParserContext ctx) {
		ctx.push("rel-addr");

		int start = ctx.index;
		ArrayList<Rule> children = new ArrayList<>();

		// 1: connection-address
		boolean ruleMatched1;

		{
			ArrayList<Rule> children2 = new ArrayList<>();
			ArrayList<Rule> matchedChildren2 = new ArrayList<>();
			int startIndex2 = ctx.index;
			boolean ruleMatched2 = false;
			int rep2 = 0;

			// runs at most once, since exactly one connection-address is required.
			while (rep2 < 1) {
				Rule child2 = Rule$connection_address.parse(ctx);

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

		Rule$rel_addr result = null;

		if (ruleMatched1) {
			String value = ctx.text.substring(start, ctx.index);
			result = new Rule$rel_addr(value, children);
		} else
			ctx.index = start;

		ctx.pop("rel-addr", ruleMatched1);

		return result;
	}
}
