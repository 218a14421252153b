/*
 * Parses an authority: an optional userinfo followed by "@", a required host, and an optional ":"
 * followed by port. Each optional part is a group whose pieces must all match; if any piece fails,
 * the group is rolled back to its own start and left out. Only host can make the whole rule fail,
 * and then the index returns to the entry point and null is returned. All matched children go into
 * one flat list in input order, and the node's text is the consumed span.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

// authority =               [ userinfo "@" ]  host [ ":" port ]

public final class Rule$authority extends Rule
{

	private Rule$authority(String value, ArrayList<Rule> nodes)
	{
		super(value, nodes);
	}

	@Override
	public Object accept(Visitor visitor)
	{
		return visitor.visit(this);
	}


	public static Rule$authority parse(ParserContext context)
	{
		context.push("authority");

		int p0 = context.index;
		ArrayList<Rule> elements = new ArrayList<Rule>();
		ArrayList<Rule> specificRules = new ArrayList<Rule>();

		// Optional
		boolean moreRuleElements;
		boolean b;
		int i = 0;
		int p1;
		ArrayList<Rule> group;
		ArrayList<Rule> oneOrMoreRules;
		int matchingCount;
		moreRuleElements = true;
		// This optional group's body runs once; see the stop check at the end of the pass.
		while (i < 1 && moreRuleElements)
		{
			// p1 is the start of the whole optional group, and p2 is the start of the current
			// piece inside it.
			p1 = context.index;

			// Grouping
			group = new ArrayList<Rule>();

			int p2 = context.index;
			oneOrMoreRules = new ArrayList<Rule>();
			oneOrMoreRules.clear();

			matchingCount = 0;
			int j = 0;
			moreRuleElements = true;

			while (j < 1 && moreRuleElements)
			{
				// userinfo is tried first even when no "@" follows; whatever it consumes is undone
				// below if "@" is missing.
				Rule$userinfo matchingRuleElement2 = Rule$userinfo.parse(context);
				b = (matchingRuleElement2 != null);
				moreRuleElements = b;

				if (b)
				{
					oneOrMoreRules.add(matchingRuleElement2);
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
			// "@" is tried only if userinfo matched, so b ends up reflecting the last piece tried.
			if (b)
			{
				j = 0;
				moreRuleElements = true;

				p2 = context.index;
				oneOrMoreRules = new ArrayList<Rule>();
				oneOrMoreRules.clear();

				matchingCount = 0;
				moreRuleElements = true;

				while (j < 1 && moreRuleElements)
				{
					Terminal$StringValue matchingRuleElement3 = Terminal$StringValue.parse(context, "@");
					b = (matchingRuleElement3 != null);
					moreRuleElements = b;

					if (b)
					{
						oneOrMoreRules.add(matchingRuleElement3);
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

			}

			// Restore back
			if (b)
			{
				specificRules.addAll(group);
			}
			else
			{
				// Rewinding to p1 discards a userinfo match that lacked "@", so for input with no
				// "@" the host starts at the same index where authority started.
				context.index = p1;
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
			// i is still 0 here, so matchingCount > i is false on either branch and the optional
			// loop never makes a second pass.
			moreRuleElements = (matchingCount > i);

			i++;
		}

		i = 0;
		moreRuleElements = true;

		boolean parsed = false;

		p1 = context.index;
		oneOrMoreRules = new ArrayList<Rule>();
		oneOrMoreRules.clear();

		matchingCount = 0;
		moreRuleElements = true;

		while (i < 1 && moreRuleElements)
		{
			// host is the one required element, and parsed follows its result alone.
			Rule$host matchingRuleElement4 = Rule$host.parse(context);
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


		// The port group is attempted only after a host was found.
		if (parsed)
		{
			i = 0;
			moreRuleElements = true;

			while (i < 1 && moreRuleElements)
			{
				p1 = context.index;

				// Grouping
				if (true)
				{
					group = new ArrayList<Rule>();

					int p2 = context.index;
					ArrayList<Rule> oneOrMoreRules2 = new ArrayList<Rule>();
					oneOrMoreRules2.clear();

					matchingCount = 0;
					int j = 0;
					moreRuleElements = true;

					while (j < 1 && moreRuleElements)
					{
						// ":" must come before port; if ":" matches but port does not, both are
						// undone together.
						Terminal$StringValue matchingRuleElement5 = Terminal$StringValue.parse(context, ":");
						b = (matchingRuleElement5 != null);
						moreRuleElements = b;

						if (b)
						{
							oneOrMoreRules2.add(matchingRuleElement5);
							matchingCount++;
						}

						j++;
					}

					b = (matchingCount == 1);

					if (b)
					{
						group.addAll(oneOrMoreRules2);
					}
					else
					{
						context.index = p2;
					}

					if (b)
					{
						j = 0;
						moreRuleElements = true;

						p2 = context.index;
						oneOrMoreRules2 = new ArrayList<Rule>();
						oneOrMoreRules2.clear();

						matchingCount = 0;
						moreRuleElements = true;

						while (j < 1 && moreRuleElements)
						{
							Rule$port matchingRuleElement6 = Rule$port.parse(context);
							b = (matchingRuleElement6 != null);
							moreRuleElements = b;

							if (b)
							{
								oneOrMoreRules2.add(matchingRuleElement6);
								matchingCount++;
							}

							j++;
						}

						b = (matchingCount == 1);

						if (b)
						{
							group.addAll(oneOrMoreRules2);
						}
						else
						{
							context.index = p2;
						}

					}

					// Restore back
					if (b)
					{
						specificRules.addAll(group);
					}
					else
					{
						// Rolling back to p1 leaves the authority ending right after host, and the
						// rule still succeeds; for example, a host followed by ":" and no valid
						// port yields a node without the colon.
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

		}


		Rule$authority returnedRule = null;
		if (parsed)
		{
			elements.addAll(specificRules);
			// On success the text spans from p0 to the end of the last matched piece.
			returnedRule = new Rule$authority(context.text.substring(p0, context.index), elements);
		}
		else
		{
			context.index = p0;
		}



		context.pop("authority", parsed);

		return returnedRule;
	}

}
