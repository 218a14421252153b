/*
 * Recognizes one bandwidth line made of six pieces in order: the %x62 code point, "=", a bwtype,
 * ":", a bandwidth digit run and CRLF. parse steps through them on the shared ParserContext, and
 * each step is guarded by parsed, so the first miss skips the rest. A miss anywhere rewinds
 * context.index to where the rule began and returns null. That lets a repeating caller such as
 * Rule$bandwidth_fields stop cleanly at that position. On success the node keeps all six children
 * in order along with the matched text.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

// bandwidth-field =         %x62 "=" bwtype ":" bandwidth CRLF

public final class Rule$bandwidth_field extends Rule
{

	/**
	 * Private, so instances come only from a successful parse.
	 */
	private Rule$bandwidth_field(String value, ArrayList<Rule> nodes)
	{
		super(value, nodes);
	}

	@Override
	public Object accept(Visitor visitor)
	{
		return visitor.visit(this);
	}


	public static Rule$bandwidth_field parse(ParserContext context)
	{
		context.push("bandwidth-field");

		// p0 anchors the whole rule, and p1 is moved forward before each piece so that only that
		// piece is rewound.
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

		int p1 = context.index;
		ArrayList<Rule> oneOrMoreRules = new ArrayList<Rule>();
		oneOrMoreRules.clear();

		matchingCount = 0;
		moreRuleElements = true;

		while (i < 1 && moreRuleElements)
		{
			// The code point is passed to Terminal$NumericValue twice, once in ABNF notation and
			// once as a regular-expression character class.
			matchingRuleElement = Terminal$NumericValue.parse(context, "%x62", "[\\x62]", 1);
			{
				b = (matchingRuleElement != null);
			}
			moreRuleElements = b;

			if (b)
			{
				oneOrMoreRules.add(matchingRuleElement);
				matchingCount++;
			}

			i++;
		}

		// Every piece must match exactly once; the single-pass loop cannot count past 1.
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


		if (parsed)
		{
			i = 0;
			moreRuleElements = true;

			p1 = context.index;
			// oneOrMoreRules is reused across pieces and cleared first, so only the current
			// piece's node is copied.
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
				// bwtype is parsed between "=" and ":", and ":" is a separate terminal, so bwtype
				// has to stop before the colon or the next step fails.
				Rule$bwtype matchingRuleElement3 = Rule$bwtype.parse(context);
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
				Terminal$StringValue matchingRuleElement4 = Terminal$StringValue.parse(context, ":");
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
				// bandwidth needs at least one digit, so an empty value after ":" fails here.
				Rule$bandwidth matchingRuleElement5 = Rule$bandwidth.parse(context);
				b = (matchingRuleElement5 != null);
				moreRuleElements = b;

				if (b)
				{
					oneOrMoreRules.add(matchingRuleElement5);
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
				// A missing CRLF, for example at the end of the text, fails the whole line even
				// though every earlier piece matched, and all of those pieces are undone.
				Rule$CRLF matchingRuleElement6 = Rule$CRLF.parse(context);
				b = (matchingRuleElement6 != null);
				moreRuleElements = b;

				if (b)
				{
					oneOrMoreRules.add(matchingRuleElement6);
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


		Rule$bandwidth_field returnedRule = null;
		if (parsed)
		{
			elements.addAll(specificRules);
			// The node's text is everything from p0 through the CRLF.
			returnedRule = new Rule$bandwidth_field(context.text.substring(p0, context.index), elements);
		}
		else
		{
			context.index = p0;
		}



		// The outcome is passed to pop so the entry push is closed either way.
		context.pop("bandwidth-field", parsed);

		return returnedRule;
	}

}
