/*
 * tries four alternatives in order and keeps the first that matches: "//" then authority then
 * path-abempty, then path-absolute, then path-noscheme, then path-empty. Each failed alternative
 * rewinds ctx.index to where it began, so every later one starts at the same place. The result
 * node holds the consumed text and only the winning alternative's children. If none match, null is
 * returned with the cursor back at start, and ctx.pop gets the overall success flag.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$relative_part extends Rule {

	private Rule$relative_part(String value, ArrayList<Rule> children) {
		super(value, children);
	}

	public Object accept(Visitor v) {
		return v.visit(this);
	}

	public static Rule$relative_part parse(final ParserContext ctx) {
		ctx.push("relative-part");

		int start = ctx.index;
		ArrayList<Rule> children = new ArrayList<>();

		// 1: "//" authority path-abempty
		boolean ruleMatched1;

		{
			ArrayList<Rule> children2 = new ArrayList<>();
			int startIndex2 = ctx.index;
			boolean ruleMatched2;

			{
				int rep3 = 0;

				while (rep3 < 1) {
					Rule child3 = Terminal$StringValue.parse(ctx, "//");

					if (child3 != null)
						children2.add(child3);
					else
						break;

					rep3++;
				}

				// authority is tried only after "//" matched, and path-abempty only after
				// authority matched; a failure at any of the three steps fails this alternative.
				ruleMatched2 = (rep3 == 1);
			}

			if (ruleMatched2) {
				int rep3 = 0;

				while (rep3 < 1) {
					Rule child3 = Rule$authority.parse(ctx);

					if (child3 != null)
						children2.add(child3);
					else
						break;

					rep3++;
				}

				ruleMatched2 = (rep3 == 1);
			}

			if (ruleMatched2) {
				int rep3 = 0;

				while (rep3 < 1) {
					Rule child3 = Rule$path_abempty.parse(ctx);

					if (child3 != null)
						children2.add(child3);
					else
						break;

					rep3++;
				}

				ruleMatched2 = (rep3 == 1);
			}

			ruleMatched1 = ruleMatched2;

			// for example, if "//" matches at index 3 and moves the index to 5 but authority
			// fails, the index returns to 3. path-absolute is then tried there, so a partial match
			// never leaks into the next alternative.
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
				Rule child2 = Rule$path_absolute.parse(ctx);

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
		if (!ruleMatched1) {
			ArrayList<Rule> children2 = new ArrayList<>();
			ArrayList<Rule> matchedChildren2 = new ArrayList<>();
			int startIndex2 = ctx.index;
			boolean ruleMatched2 = false;
			int rep2 = 0;

			while (rep2 < 1) {
				Rule child2 = Rule$path_noscheme.parse(ctx);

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
		// path-empty is the last alternative; if it also returns null, the whole rule fails.
		if (!ruleMatched1) {
			ArrayList<Rule> children2 = new ArrayList<>();
			ArrayList<Rule> matchedChildren2 = new ArrayList<>();
			int startIndex2 = ctx.index;
			boolean ruleMatched2 = false;
			int rep2 = 0;

			while (rep2 < 1) {
				Rule child2 = Rule$path_empty.parse(ctx);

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

		Rule$relative_part result = null;

		if (ruleMatched1) {
			String value = ctx.text.substring(start, ctx.index);
			result = new Rule$relative_part(value, children);
		} else
			ctx.index = start;

		ctx.pop("relative-part", ruleMatched1);

		return result;
	}
}
