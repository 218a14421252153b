/*
 * Collects zero or more consecutive bandwidth-field lines into a Rule$bandwidth_fields node, in
 * input order. It always succeeds: when the first try fails, the node has empty text and no
 * children, and pop is told true.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

// bandwidth-fields =        *( bandwidth-field )

public final class Rule$bandwidth_fields extends Rule
{

	private Rule$bandwidth_fields(String value, ArrayList<Rule> nodes)
	{
		super(value, nodes);
	}

	@Override
	public Object accept(Visitor visitor)
	{
		return visitor.visit(this);
	}


	public static Rule$bandwidth_fields parse(ParserContext context)
	{
		context.push("bandwidth-fields");

		int p0 = context.index;
		ArrayList<Rule> elements = new ArrayList<Rule>();
		ArrayList<Rule> specificRules = new ArrayList<Rule>();

		// Zero or More
		boolean moreRuleElements;
		boolean b;
		int i = 0;
		Rule$bandwidth_field matchingRuleElement;
		int p1;
		ArrayList<Rule> oneOrMoreRules;
		int matchingCount;
		moreRuleElements = true;
		// Outer loop: each pass makes one bandwidth-field try and is ended by the progress check
		// at its end.
		while (moreRuleElements)
		{
			i = 0;
			moreRuleElements = true;

			p1 = context.index;
			oneOrMoreRules = new ArrayList<Rule>();
			oneOrMoreRules.clear();

			matchingCount = 0;
			moreRuleElements = true;

			while (i < 1 && moreRuleElements)
			{
				matchingRuleElement = Rule$bandwidth_field.parse(context);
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
				// A failed try leaves the index at p1, which also ends the loop below.
				context.index = p1;
			}

			// Keep repeating only while an iteration consumes input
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
			// After the inner loop i is 1, so an advancing pass gives 1 > 0 and repeats, while a
			// pass that consumed nothing gives 0 > 0 and stops; that check is what keeps an empty
			// match from repeating forever.
			moreRuleElements = (matchingCount > i);

			i++;
		}

		elements.addAll(specificRules);

		Rule$bandwidth_fields returnedRule = new Rule$bandwidth_fields(context.text.substring(p0, context.index), elements);


		context.pop("bandwidth-fields", true);

		return returnedRule;
	}

}
