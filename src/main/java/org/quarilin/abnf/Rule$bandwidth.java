/*
 * Matches a run of one or more DIGIT nodes and returns a Rule$bandwidth that holds each digit as a
 * child and the whole run as its text; with no digit at the start it rewinds and returns null.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

// bandwidth =               1*DIGIT 

public final class Rule$bandwidth extends Rule
{

	private Rule$bandwidth(String value, ArrayList<Rule> nodes)
	{
		super(value, nodes);
	}

	@Override
	public Object accept(Visitor visitor)
	{
		return visitor.visit(this);
	}


	public static Rule$bandwidth parse(ParserContext context)
	{
		context.push("bandwidth");

		int p0 = context.index;
		ArrayList<Rule> elements = new ArrayList<Rule>();
		ArrayList<Rule> specificRules = new ArrayList<Rule>();

		// One or More
		boolean b;
		int i = 0;
		boolean moreRuleElements;

		int p1 = context.index;
		ArrayList<Rule> oneOrMoreRules = new ArrayList<Rule>();
		oneOrMoreRules.clear();

		int matchingCount = 0;
		moreRuleElements = true;

		// The first digit is mandatory and is tried in its own single-pass loop.
		while (i < 1 && moreRuleElements)
		{
			Rule$DIGIT matchingRuleElement = Rule$DIGIT.parse(context);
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

		if (b)
		{
			specificRules.addAll(oneOrMoreRules);
		}
		else
		{
			context.index = p1;
		}

		if (b)
		{
			// More than Zero
			moreRuleElements = true;
			// Further digits are taken greedily until DIGIT returns null; for example, "128"
			// followed by CR gives three children and the value "128".
			while (moreRuleElements)
			{
				b = false;
				Rule$DIGIT rule = Rule$DIGIT.parse(context);
				b = (rule != null);
				moreRuleElements = b;

				if (b)
				{
					specificRules.add(rule);
					matchingCount++;
				}

			}
		}

		// matchingCount counts every digit, so this is true exactly when the first digit matched.
		b = (matchingCount >= 1);


		Rule$bandwidth returnedRule = null;
		if (b)
		{
			elements.addAll(specificRules);
			returnedRule = new Rule$bandwidth(context.text.substring(p0, context.index), elements);
		}
		else
		{
			context.index = p0;
		}



		context.pop("bandwidth", b);

		return returnedRule;
	}

}
