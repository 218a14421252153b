/*
 * Recognizes one attribute line made of four pieces in order: the %x61 code point, "=", a
 * gen-attribute and CRLF. It wraps the matched text and the four child nodes in a
 * Rule$attribute_field. parse works through the shared ParserContext: it reads and rewinds
 * context.index, and brackets the attempt with push and pop of the rule name. Each piece is tried
 * only if the previous one matched, so the first miss skips the rest, rewinds to the starting
 * index and yields null. accept hands the node to the visitor's overload for this type.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

// attribute-field =         %x61 "="  gen-attribute CRLF

public final class Rule$attribute_field extends Rule
{

	/**
	 * Private, so nodes come only from parse, which passes the consumed text and the children in
	 * match order.
	 */
	private Rule$attribute_field(String value, ArrayList<Rule> nodes)
	{
		super(value, nodes);
	}

	@Override
	public Object accept(Visitor visitor)
	{
		return visitor.visit(this);
	}


	public static Rule$attribute_field parse(ParserContext context)
	{
		context.push("attribute-field");

		// p0 is where the whole rule started; any failure rewinds here, so a caller sees no input
		// consumed.
		int p0 = context.index;
		ArrayList<Rule> elements = new ArrayList<Rule>();
		ArrayList<Rule> specificRules = new ArrayList<Rule>();
		specificRules.clear();

		// Sequence
                boolean parsed = false;
		boolean b;
		Terminal$NumericValue matchingRuleElement;
		int matchingCount;
		int i = 0;

		boolean moreRuleElements;

		// p1 marks the start of the current piece, so a failed piece can be undone on its own.
		int p1 = context.index;
		ArrayList<Rule> oneOrMoreRules = new ArrayList<Rule>();
		oneOrMoreRules.clear();

		matchingCount = 0;
		moreRuleElements = true;

		// i < 1 caps this loop at one pass, so each piece is tried exactly once.
		while (i < 1 && moreRuleElements)
		{
			matchingRuleElement = Terminal$NumericValue.parse(context, "%x61", "[\\x61]", 1);
			b = (matchingRuleElement != null);
			moreRuleElements = b;

			if (b)
			{
				oneOrMoreRules.add(matchingRuleElement);
				matchingCount++;
			}

			i++;
		}

		// Exactly one match is required; matchingCount can only be 0 or 1 at this point.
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


		// Every later piece is guarded by parsed, so after a failure none of them touch the input.
		if (parsed)
		{
			i = 0;
			moreRuleElements = true;

			p1 = context.index;
			// Clearing the shared list drops the previous piece's node, which was already copied
			// into specificRules.
			oneOrMoreRules.clear();

			matchingCount = 0;
			moreRuleElements = true;

			while (i < 1 && moreRuleElements)
			{
				Terminal$StringValue matchingRuleElement2 = Terminal$StringValue.parse(context, "=");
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
			parsed = b;

			if (b)
			{
				specificRules.addAll(oneOrMoreRules);
			}
			else
			{
				context.index = p1;
			}

		}


		if (parsed)
		{
			i = 0;
			moreRuleElements = true;

			p1 = context.index;
			oneOrMoreRules.clear();

			matchingCount = 0;
			moreRuleElements = true;

			while (i < 1 && moreRuleElements)
			{
				Rule$gen_attribute matchingRuleElement3 = Rule$gen_attribute.parse(context);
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
			parsed = b;

			if (b)
			{
				specificRules.addAll(oneOrMoreRules);
			}
			else
			{
				context.index = p1;
			}

		}


		if (parsed)
		{
			i = 0;
			moreRuleElements = true;

			p1 = context.index;
			oneOrMoreRules.clear();

			matchingCount = 0;
			moreRuleElements = true;

			while (i < 1 && moreRuleElements)
			{
				Rule$CRLF matchingRuleElement4 = Rule$CRLF.parse(context);
				b = (matchingRuleElement4 != null);
				moreRuleElements = b;

				if (b)
				{
					oneOrMoreRules.add(matchingRuleElement4);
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

		}


		Rule$attribute_field returnedRule = null;
		if (parsed)
		{
			elements.addAll(specificRules);
			// The node's text is the span from p0 to the current index; for example, a rule
			// starting at index 10 whose CRLF ends at 24 gets text.substring(10, 24).
			returnedRule = new Rule$attribute_field(context.text.substring(p0, context.index), elements);
		}
		else
		{
			context.index = p0;
		}



		// pop receives the outcome, so the push made on entry is closed on both success and
		// failure.
		context.pop("attribute-field", parsed);

		return returnedRule;
	}

}
