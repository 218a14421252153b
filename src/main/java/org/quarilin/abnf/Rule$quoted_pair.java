/*
 * recognizes a quoted-pair at ctx.index by first trying a backslash followed by text and, only if
 * that fails, obs-qp from the same position. On success it returns a node whose value is the
 * consumed slice of ctx.text and whose children are the matched sub-nodes. On failure it returns
 * null and leaves ctx.index where the call found it. Each call is bracketed by ctx.push and
 * ctx.pop with the rule name, and pop receives the success flag.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$quoted_pair extends Rule {

	private Rule$quoted_pair(String value, ArrayList<Rule> children) {
		super(value, children);
	}

	/**
	 * dispatches to the Visitor overload for this node type and hands back whatever it returns.
	 */
	public Object accept(Visitor v) {
		return v.visit(this);
	}

	public static Rule$quoted_pair parse(final ParserContext ctx) {
		ctx.push("quoted-pair");

		int start = ctx.index;
		ArrayList<Rule> children = new ArrayList<>();

		// 1: ("\" text)
		boolean ruleMatched1;

		{
			ArrayList<Rule> children2 = new ArrayList<>();
			int startIndex2 = ctx.index;
			int rep2 = 0;
			int matches2 = 0;
			boolean repeat2 = true;

			while (rep2 < 1 && repeat2) {
				int repStart2 = ctx.index;
				ArrayList<Rule> children3 = new ArrayList<>();
				int startIndex3 = ctx.index;
				boolean matched3;

				{
					int rep4 = 0;

					while (rep4 < 1) {
						// the Java literal "\\" is a single backslash character.
						Rule child4 = Terminal$StringValue.parse(ctx, "\\");

						if (child4 != null)
							children3.add(child4);
						else
							break;

						rep4++;
					}

					matched3 = (rep4 == 1);
				}

				if (matched3) {
					int rep4 = 0;

					while (rep4 < 1) {
						Rule child4 = Rule$text.parse(ctx);

						if (child4 != null)
							children3.add(child4);
						else
							break;

						rep4++;
					}

					matched3 = (rep4 == 1);
				}

				// if the backslash matched but text did not, the index is rewound so obs-qp below
				// starts at the backslash again.
				if (matched3)
					children2.addAll(children3);
				else
					ctx.index = startIndex3;

				// the group counts only when it consumed input
				if (ctx.index > repStart2)
					matches2++;
				repeat2 = matches2 > rep2;
				rep2++;
			}

			// the loop body runs once, so matches2 is 1 only when the group matched and moved the
			// index forward.
			ruleMatched1 = (matches2 == 1);

			if (ruleMatched1)
				children.addAll(children2);
			else
				ctx.index = startIndex2;
		}

		if (!ruleMatched1) {
			ArrayList<Rule> children2 = new ArrayList<>();
			ArrayList<Rule> matchedChildren2 = new ArrayList<>();
			int startIndex2 = ctx.index;
			boolean ruleMatched2 = false;
			int rep2 = 0;

			while (rep2 < 1) {
				Rule child2 = Rule$obs_qp.parse(ctx);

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

		Rule$quoted_pair result = null;

		if (ruleMatched1) {
			String value = ctx.text.substring(start, ctx.index);
			result = new Rule$quoted_pair(value, children);
		} else
			ctx.index = start;

		ctx.pop("quoted-pair", ruleMatched1);

		return result;
	}
}
