/*
 * matches a quoted-string as a fixed sequence: optional CFWS, DQUOTE, any number of groups of
 * optional FWS plus qcontent, optional FWS, DQUOTE and optional CFWS. Each step runs only if the
 * earlier required steps succeeded, and all steps advance the shared cursor ctx.index and append
 * into children1. Only the two DQUOTE steps can fail; when one does, the cursor returns to where
 * the call began and null is returned. On success the node holds the consumed text, and ctx.pop is
 * told whether the match succeeded.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$quoted_string extends Rule {

	/**
	 * private, so instances come only from parse.
	 */
	private Rule$quoted_string(String value, ArrayList<Rule> children) {
		super(value, children);
	}

	public Object accept(Visitor v) {
		return v.visit(this);
	}

	public static Rule$quoted_string parse(final ParserContext ctx) {
		ctx.push("quoted-string");

		int start = ctx.index;
		ArrayList<Rule> children = new ArrayList<>();

		// 1: [CFWS] DQUOTE *([FWS] qcontent) [FWS] DQUOTE [CFWS]
		ArrayList<Rule> children1 = new ArrayList<>();
		int startIndex1 = ctx.index;
		boolean ruleMatched1;

		// [CFWS]
		{
			int rep2 = 0;
			int matches2 = 0;
			boolean repeat2 = true;

			while (rep2 < 1 && repeat2) {
				int repStart2 = ctx.index;
				ArrayList<Rule> children3 = new ArrayList<>();
				int startIndex3 = ctx.index;
				int rep3 = 0;

				while (rep3 < 1) {
					Rule child3 = Rule$CFWS.parse(ctx);

					if (child3 != null)
						children3.add(child3);
					else
						break;

					rep3++;
				}

				// a failed CFWS just rewinds to startIndex3; an optional part never sets
				// ruleMatched1 to false.
				if (rep3 == 1)
					children1.addAll(children3);
				else
					ctx.index = startIndex3;

				if (ctx.index > repStart2)
					matches2++;
				repeat2 = matches2 > rep2;
				rep2++;
			}
		}

		// DQUOTE
		{
			int rep2 = 0;

			while (rep2 < 1) {
				Rule child2 = Rule$DQUOTE.parse(ctx);

				if (child2 != null)
					children1.add(child2);
				else
					break;

				rep2++;
			}

			// ruleMatched1 is first assigned here, so without the opening DQUOTE every later step
			// is skipped.
			ruleMatched1 = (rep2 == 1);
		}

		// *([FWS] qcontent)
		if (ruleMatched1) {
			int rep2 = 0;
			int matches2 = 0;
			boolean repeat2 = true;

			while (repeat2) {
				int repStart2 = ctx.index;
				ArrayList<Rule> children3 = new ArrayList<>();
				int startIndex3 = ctx.index;

				{
					int rep4 = 0;
					int matches4 = 0;
					boolean repeat4 = true;

					while (rep4 < 1 && repeat4) {
						int repStart4 = ctx.index;
						ArrayList<Rule> children5 = new ArrayList<>();
						int startIndex5 = ctx.index;
						int rep5 = 0;

						while (rep5 < 1) {
							Rule child5 = Rule$FWS.parse(ctx);

							if (child5 != null)
								children5.add(child5);
							else
								break;

							rep5++;
						}

						if (rep5 == 1)
							children3.addAll(children5);
						else
							ctx.index = startIndex5;

						if (ctx.index > repStart4)
							matches4++;
						repeat4 = matches4 > rep4;
						rep4++;
					}
				}

				{
					int rep4 = 0;

					while (rep4 < 1) {
						Rule child4 = Rule$qcontent.parse(ctx);

						if (child4 != null)
							children3.add(child4);
						else
							break;

						rep4++;
					}

					// a group whose FWS matched but whose qcontent did not is dropped whole,
					// rewinding past the FWS so its children never reach children1.
					if (rep4 == 1)
						children1.addAll(children3);
					else
						ctx.index = startIndex3;
				}

				// stop once an iteration consumes nothing
				if (ctx.index > repStart2)
					matches2++;
				// worked example: with ctx.index at 5, FWS moves it to 7 and qcontent fails, so
				// the index returns to 5 and matches2 stays equal to rep2. repeat2 becomes false
				// and the loop ends, and the trailing [FWS] then starts again from 5.
				repeat2 = matches2 > rep2;
				rep2++;
			}

			// zero groups are allowed, so this step cannot fail once the opening DQUOTE matched.
			ruleMatched1 = true;
		}

		// [FWS]
		if (ruleMatched1) {
			int rep2 = 0;
			int matches2 = 0;
			boolean repeat2 = true;

			while (rep2 < 1 && repeat2) {
				int repStart2 = ctx.index;
				ArrayList<Rule> children3 = new ArrayList<>();
				int startIndex3 = ctx.index;
				int rep3 = 0;

				while (rep3 < 1) {
					Rule child3 = Rule$FWS.parse(ctx);

					if (child3 != null)
						children3.add(child3);
					else
						break;

					rep3++;
				}

				if (rep3 == 1)
					children1.addAll(children3);
				else
					ctx.index = startIndex3;

				if (ctx.index > repStart2)
					matches2++;
				repeat2 = matches2 > rep2;
				rep2++;
			}

			ruleMatched1 = true;
		}

		// DQUOTE
		if (ruleMatched1) {
			int rep2 = 0;

			while (rep2 < 1) {
				Rule child2 = Rule$DQUOTE.parse(ctx);

				if (child2 != null)
					children1.add(child2);
				else
					break;

				rep2++;
			}

			ruleMatched1 = (rep2 == 1);
		}

		// [CFWS]
		if (ruleMatched1) {
			int rep2 = 0;
			int matches2 = 0;
			boolean repeat2 = true;

			while (rep2 < 1 && repeat2) {
				int repStart2 = ctx.index;
				ArrayList<Rule> children3 = new ArrayList<>();
				int startIndex3 = ctx.index;
				int rep3 = 0;

				while (rep3 < 1) {
					Rule child3 = Rule$CFWS.parse(ctx);

					if (child3 != null)
						children3.add(child3);
					else
						break;

					rep3++;
				}

				if (rep3 == 1)
					children1.addAll(children3);
				else
					ctx.index = startIndex3;

				if (ctx.index > repStart2)
					matches2++;
				repeat2 = matches2 > rep2;
				rep2++;
			}

			ruleMatched1 = true;
		}

		// children1 reaches children only after the whole sequence matched; otherwise its partial
		// contents are discarded.
		if (ruleMatched1)
			children.addAll(children1);
		else
			ctx.index = startIndex1;

		Rule$quoted_string result = null;

		if (ruleMatched1) {
			String value = ctx.text.substring(start, ctx.index);
			result = new Rule$quoted_string(value, children);
		} else
			ctx.index = start;

		ctx.pop("quoted-string", ruleMatched1);

		return result;
	}
}
