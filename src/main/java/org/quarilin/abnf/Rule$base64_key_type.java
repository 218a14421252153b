/*
 * Recognizes the literal "base64", then ":", then a base64 run, and returns a Rule$base64_key_type
 * whose three children follow that order. Success is tracked in b rather than a separate parsed
 * flag, so b after the last executed step is the rule's result. A miss rewinds to the starting
 * index and returns null.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

// base64-key-type =         "base64" ":" base64 

public final class Rule$base64_key_type extends Rule
{

	private Rule$base64_key_type(String value, ArrayList<Rule> nodes)
	{
		super(value, nodes);
	}

	@Override
	public Object accept(Visitor visitor)
	{
		return visitor.visit(this);
	}


	public static Rule$base64_key_type parse(ParserContext context)
	{
		context.push("base64-key-type");

		int p0 = context.index;
		ArrayList<Rule> elements = new ArrayList<Rule>();
		ArrayList<Rule> specificRules = new ArrayList<Rule>();

		// Sequence
		boolean b;
		Terminal$StringValue matchingRuleElement;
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
			matchingRuleElement = Terminal$StringValue.parse(context, "base64");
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


		// ":" is tried only when "base64" matched; otherwise b is already false and the later
		// steps are skipped.
		if (b)
		{
			i = 0;
			moreRuleElements = true;

			p1 = context.index;
			oneOrMoreRules.clear();

			matchingCount = 0;
			moreRuleElements = true;

			while (i < 1 && moreRuleElements)
			{
				Terminal$StringValue matchingRuleElement2 = Terminal$StringValue.parse(context, ":");
				b = (matchingRuleElement2 != null);
				moreRuleElements = b;

				if (b)
				{
					oneOrMoreRules.add(matchingRuleElement2);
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

		}

		if (b)
		{
			i = 0;
			moreRuleElements = true;

			p1 = context.index;
			oneOrMoreRules.clear();

			matchingCount = 0;
			moreRuleElements = true;

			while (i < 1 && moreRuleElements)
			{
				// Rule$base64.parse always returns a node, so once "base64:" has matched this step
				// cannot fail; for example, "base64:" followed by a space gives a node with value
				// "base64:" and an empty base64 child.
				Rule$base64 matchingRuleElement3 = Rule$base64.parse(context);
				b = (matchingRuleElement3 != null);
				moreRuleElements = b;

				if (b)
				{
					oneOrMoreRules.add(matchingRuleElement3);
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

		}


		Rule$base64_key_type returnedRule = null;
		// b holds the last executed step's result, which is false only if "base64" or ":" missed.
		if (b)
		{
			elements.addAll(specificRules);
			returnedRule = new Rule$base64_key_type(context.text.substring(p0, context.index), elements);
		}
		else
		{
			context.index = p0;
		}



		// The same b is handed to pop, so the context records the rule's real outcome.
		context.pop("base64-key-type", b);

		return returnedRule;
	}

}
