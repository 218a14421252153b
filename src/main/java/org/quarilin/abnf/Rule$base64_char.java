/*
 * Matches a single character by ordered choice: ALPHA, else DIGIT, else "+", else "/".
 * Alternatives are tried in that order, and each later one runs only while parsed is false, so the
 * first match wins and the rest are skipped. On success the node has exactly one child plus the
 * matched text; if all four miss, the index returns to where it began and null is returned.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

// base64-char =             ALPHA / DIGIT / "+" / "/" 

public final class Rule$base64_char extends Rule
{

	private Rule$base64_char(String value, ArrayList<Rule> nodes)
	{
		super(value, nodes);
	}

	@Override
	public Object accept(Visitor visitor)
	{
		return visitor.visit(this);
	}


	public static Rule$base64_char parse(ParserContext context)
	{
		context.push("base64-char");

		int p0 = context.index;
		ArrayList<Rule> elements = new ArrayList<Rule>();
		ArrayList<Rule> specificRules = new ArrayList<Rule>();
		specificRules.clear();

		// Ordered Choice
                boolean parsed = false;
		boolean b;
		Rule$ALPHA matchingRuleElement;
		int matchingCount;
		int i = 0;
		boolean moreRuleElements;

		int p1 = context.index;
		ArrayList<Rule> oneOrMoreRules = new ArrayList<Rule>();
		oneOrMoreRules.clear();

		matchingCount = 0;
		moreRuleElements = true;

		while (i < 1 && moreRuleElements)
		{
			// The ALPHA alternative stores its match in specificRules, while the later
			// alternatives write straight into elements.
			matchingRuleElement = Rule$ALPHA.parse(context);
			b = (matchingRuleElement != null);
			moreRuleElements = b;

			if (b)
			{
				oneOrMoreRules.add(matchingRuleElement);
				matchingCount++;
			}

			i++;
		}

		b = (matchingCount == 1);
		parsed = b;

		if (b)
		{
			specificRules.addAll(oneOrMoreRules);
		}
		else
		{
			context.index = p1;
		}


		if (!parsed)
		{
			ArrayList<Rule> group = new ArrayList<Rule>();

			// Each remaining alternative starts from the same index, because every failed try
			// rewinds to p2, which equals p0 here.
			int p2 = context.index;
			ArrayList<Rule> oneOrMoreRules2 = new ArrayList<Rule>();
			oneOrMoreRules2.clear();

			matchingCount = 0;
			int j = 0;
			moreRuleElements = true;

			while (j < 1 && moreRuleElements)
			{
				Rule$DIGIT matchingRuleElement2 = Rule$DIGIT.parse(context);
				b = (matchingRuleElement2 != null);
				moreRuleElements = b;

				if (b)
				{
					oneOrMoreRules2.add(matchingRuleElement2);
					matchingCount++;
				}

				j++;
			}

			b = (matchingCount == 1);
			// parsed is overwritten with this alternative's result, which both gates the
			// alternatives after it and decides the outcome.
			parsed = b;

			if (b)
			{
				group.addAll(oneOrMoreRules2);
			}
			else
			{
				context.index = p2;
			}

			// Restore back
			if (b)
			{
				elements.addAll(group);
			}
			else
			{
				context.index = p2;
			}

		}

		if (!parsed)
		{
			ArrayList<Rule> group = new ArrayList<Rule>();

			int p2 = context.index;
			ArrayList<Rule> oneOrMoreRules2 = new ArrayList<Rule>();
			oneOrMoreRules2.clear();

			matchingCount = 0;
			int j = 0;
			moreRuleElements = true;

			while (j < 1 && moreRuleElements)
			{
				// For example, once ALPHA and DIGIT have missed, input starting with "+" matches
				// here and the node's value is "+".
				Terminal$StringValue matchingRuleElement3 = Terminal$StringValue.parse(context, "+");
				b = (matchingRuleElement3 != null);
				moreRuleElements = b;

				if (b)
				{
					oneOrMoreRules2.add(matchingRuleElement3);
					matchingCount++;
				}

				j++;
			}

			b = (matchingCount == 1);
			parsed = b;

			if (b)
			{
				group.addAll(oneOrMoreRules2);
			}
			else
			{
				context.index = p2;
			}

			// Restore back
			if (b)
			{
				elements.addAll(group);
			}
			else
			{
				context.index = p2;
			}

		}

		if (!parsed)
		{
			ArrayList<Rule> group = new ArrayList<Rule>();

			int p2 = context.index;
			ArrayList<Rule> oneOrMoreRules2 = new ArrayList<Rule>();
			oneOrMoreRules2.clear();

			matchingCount = 0;
			int j = 0;
			moreRuleElements = true;

			while (j < 1 && moreRuleElements)
			{
				// This is the last alternative; if it fails too, parsed stays false and the rule
				// fails.
				Terminal$StringValue matchingRuleElement4 = Terminal$StringValue.parse(context, "/");
				b = (matchingRuleElement4 != null);
				moreRuleElements = b;

				if (b)
				{
					oneOrMoreRules2.add(matchingRuleElement4);
					matchingCount++;
				}

				j++;
			}

			b = (matchingCount == 1);
			parsed = b;

			if (b)
			{
				group.addAll(oneOrMoreRules2);
			}
			else
			{
				context.index = p2;
			}

			// Restore back
			if (b)
			{
				elements.addAll(group);
			}
			else
			{
				context.index = p2;
			}

		}



		Rule$base64_char returnedRule = null;
		if (parsed)
		{
			// Only one of the two lists is non-empty at this point, so the combined list holds
			// exactly the one matched child.
			elements.addAll(specificRules);
			returnedRule = new Rule$base64_char(context.text.substring(p0, context.index), elements);
		}
		else
		{
			context.index = p0;
		}



		context.pop("base64-char", parsed);

		return returnedRule;
	}

}
