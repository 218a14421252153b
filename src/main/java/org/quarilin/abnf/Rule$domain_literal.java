package org.quarilin.abnf;

import java.util.ArrayList;

/**
 * Parse node for optional CFWS, "[", zero or more items of optional FWS plus dcontent, optional
 * FWS, "]", then optional CFWS.
 */
public final class Rule$domain_literal extends Rule
{
	private Rule$domain_literal(String text,ArrayList<Rule> children)
	{
		// Call super
		super(text,children);
	}

	@Override
	public Object accept(Visitor visitor)
	{
		// Call visitor
		return visitor.visit(this);
	}
	
	static public Rule$domain_literal parse(ParserContext context)
	{
		// Push rule
		context.push("domain-literal");
		
		// Push current index
		int start = context.index;
	
		Rule$domain_literal rule = null;
		// The children
		ArrayList<Rule> children = new ArrayList<Rule>();
		// The sequence parts
		ArrayList<Rule> parts = new ArrayList<Rule>();
		// Save current index
		int tmpIndex = context.index;
		
		// Parse optional CFWS
		int optIndex = context.index;
		// Leading CFWS is optional; without it "[" must be the first character.
		Rule$CFWS a = Rule$CFWS.parse(context);
		if (a != null)
			parts.add(a);
		else
			// Revert index
			context.index = optIndex;
		
		// Parse "["
		Terminal$StringValue b = Terminal$StringValue.parse(context,"[");
		// Our parse result
		boolean result = b != null;
		if (result)
			parts.add(b);
		
		// Parse zero or more ([FWS] dcontent)
		if (result)
		{
			// The loop stops as soon as an item consumes nothing, which keeps it from spinning on
			// an empty match.
			boolean more = true;
			while (more)
			{
				// Save item start index
				int itemIndex = context.index;
				// The item parts
				ArrayList<Rule> itemParts = new ArrayList<Rule>();
				
				// Parse optional FWS
				Rule$FWS c = Rule$FWS.parse(context);
				if (c != null)
					itemParts.add(c);
				else
					// Revert index
					context.index = itemIndex;
				
				// Parse dcontent
				Rule$dcontent d = Rule$dcontent.parse(context);
				// An item counts only with its dcontent. FWS on its own is rewound so the optional
				// FWS before "]" can take it.
				if (d != null)
				{
					itemParts.add(d);
					// Append item parts
					parts.addAll(itemParts);
				}
				else
					// Revert index
					context.index = itemIndex;
				
				// Keep going only while input is consumed
				more = context.index > itemIndex;
			}
			// Zero items is valid, so "[]" passes this step.
			result = true;
		}
		
		// Parse optional FWS
		if (result)
		{
			optIndex = context.index;
			Rule$FWS e = Rule$FWS.parse(context);
			if (e != null)
				parts.add(e);
			else
				// Revert index
				context.index = optIndex;
			// This FWS is optional, so this step never fails.
			result = true;
		}
		
		// Parse "]"
		if (result)
		{
			// After "[", only "]" can fail; if it is missing, all parts are dropped and null is
			// returned.
			Terminal$StringValue f = Terminal$StringValue.parse(context,"]");
			result = f != null;
			if (result)
				parts.add(f);
		}
		
		// Parse optional CFWS
		if (result)
		{
			optIndex = context.index;
			Rule$CFWS g = Rule$CFWS.parse(context);
			if (g != null)
				parts.add(g);
			else
				// Revert index
				context.index = optIndex;
			result = true;
		}
			
		// If we have a match
		if (result)
			// Append parts
			children.addAll(parts);
		else
			// Revert index
			context.index = tmpIndex;
	
		// If we have a match
		if (result)
			// New rule
			rule = new Rule$domain_literal(context.text.substring(start,context.index),children);
		else
			// Revert index
			context.index = start;
			
		// Pop rule
		context.pop("domain-literal",result);
		
		// Return rule
		return rule;
	}


}
