/*
 * Matches zero or more base64-unit nodes followed by at most one base64-pad. It always returns a
 * Rule$base64 node, possibly with empty text, so it never makes its caller fail.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

// base64 =                  *base64-unit [  base64-pad ]

public final class Rule$base64 extends Rule
{

	private Rule$base64(String value, ArrayList<Rule> nodes)
	{
		super(value, nodes);
	}

	@Override
	public Object accept(Visitor visitor)
	{
		return visitor.visit(this);
	}


	public static Rule$base64 parse(ParserContext context)
	{
		context.push("base64");

		int p0 = context.index;
		ArrayList<Rule> elements = new ArrayList<Rule>();
		ArrayList<Rule> specificRules = new ArrayList<Rule>();

		// Zero or More
		boolean moreRuleElements;
		boolean b = true;
		// Units are taken greedily, and this loop ends only when base64_unit returns null.
		while (b)
		{
			b = false;
			Rule$base64_unit rule = Rule$base64_unit.parse(context);
			b = (rule != null);

			if (b)
			{
				specificRules.add(rule);
			}

		}
		// Optional
		moreRuleElements = true;
		int i = 0;
		int p1;
		ArrayList<Rule> group;
		ArrayList<Rule> oneOrMoreRules;
		int matchingCount;
		// The pad group runs once: i stays 0 here, so the stop check below is false on every path.
		while (i < 1 && moreRuleElements)
		{
			p1 = context.index;

			// Grouping
			if (true)
			{
				group = new ArrayList<Rule>();

				int p2 = context.index;
				oneOrMoreRules = new ArrayList<Rule>();

				matchingCount = 0;
				int j = 0;
				moreRuleElements = true;

				while (j < 1 && moreRuleElements)
				{
					Rule$base64_pad matchingRuleElement = Rule$base64_pad.parse(context);
					b = (matchingRuleElement != null);
					moreRuleElements = b;

					if (b)
					{
						oneOrMoreRules.add(matchingRuleElement);
						matchingCount++;
					}

					j++;
				}

				b = (matchingCount == 1);

				if (b)
				{
					group.addAll(oneOrMoreRules);
				}
				else
				{
					context.index = p2;
				}

				// Restore back
				if (b)
				{
					specificRules.addAll(group);
				}
				else
				{
					// Without a pad, the index goes back to p1, so the node ends right after the
					// last unit; for example, four units and no pad give four children.
					context.index = p1;
				}

			}

			if (context.index <= p1)
			{
				matchingCount = 0;
				i = 0;
			}
			else
			{
				matchingCount = i;
				i = 0;
			}
			moreRuleElements = (matchingCount > i);

			i++;
		}

		elements.addAll(specificRules);

		Rule$base64 returnedRule = new Rule$base64(context.text.substring(p0, context.index), elements);


		// Success is reported unconditionally, in line with this parse never returning null.
		context.pop("base64", true);

		return returnedRule;
	}

}
