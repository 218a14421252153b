/*
 * consumes a run of unreserved, pct-encoded or sub-delims matches, trying the three in that order
 * at each position. It always returns a node, possibly with an empty value. The loop advances
 * ctx.index match by match and stops at the first position where nothing moves it, keeping the
 * children in match order. ctx.pop always reports success.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$reg_name extends Rule {

	private Rule$reg_name(String value, ArrayList<Rule> children) {
		super(value, children);
	}

	public Object accept(Visitor v) {
		return v.visit(this);
	}

	public static Rule$reg_name parse(final ParserContext ctx) {
		ctx.push("reg-name");

		int start = ctx.index;
		ArrayList<Rule> children = new ArrayList<>();

		// 1: *( unreserved / pct-encoded / sub-delims )
		{
			ArrayList<Rule> children2 = new ArrayList<>();
			int rep2 = 0;
			int matches2 = 0;
			boolean repeat2 = true;

			while (repeat2) {
				int repStart2 = ctx.index;
				boolean ruleMatched3;

				{
					ArrayList<Rule> children4 = new ArrayList<>();
					int startIndex4 = ctx.index;
					int rep4 = 0;

					while (rep4 < 1) {
						Rule child4 = Rule$unreserved.parse(ctx);

						if (child4 != null)
							children4.add(child4);
						else
							break;

						rep4++;
					}

					ruleMatched3 = (rep4 == 1);

					if (ruleMatched3)
						children2.addAll(children4);
					else
						ctx.index = startIndex4;
				}

				// pct-encoded is tried only when unreserved failed here, and sub-delims only when
				// both failed, so the first alternative that matches wins.
				if (!ruleMatched3) {
					ArrayList<Rule> children4 = new ArrayList<>();
					int startIndex4 = ctx.index;
					int rep4 = 0;

					while (rep4 < 1) {
						Rule child4 = Rule$pct_encoded.parse(ctx);

						if (child4 != null)
							children4.add(child4);
						else
							break;

						rep4++;
					}

					ruleMatched3 = (rep4 == 1);

					if (ruleMatched3)
						children2.addAll(children4);
					else
						ctx.index = startIndex4;
				}

				if (!ruleMatched3) {
					ArrayList<Rule> children4 = new ArrayList<>();
					int startIndex4 = ctx.index;
					int rep4 = 0;

					while (rep4 < 1) {
						Rule child4 = Rule$sub_delims.parse(ctx);

						if (child4 != null)
							children4.add(child4);
						else
							break;

						rep4++;
					}

					// the last alternative needs no flag: on failure the index is rewound and the
					// check below sees no progress.
					if (rep4 == 1)
						children2.addAll(children4);
					else
						ctx.index = startIndex4;
				}

				// stop once an iteration consumes nothing
				if (ctx.index > repStart2)
					matches2++;
				// for example, if nothing matches at start, the first iteration leaves the index
				// unchanged and repeat2 turns false. The node then has an empty value and no
				// children.
				repeat2 = matches2 > rep2;
				rep2++;
			}

			children.addAll(children2);
		}

		// zero repetitions are allowed, so the rule always matches
		String value = ctx.text.substring(start, ctx.index);
		Rule$reg_name result = new Rule$reg_name(value, children);

		ctx.pop("reg-name", true);

		return result;
	}
}
