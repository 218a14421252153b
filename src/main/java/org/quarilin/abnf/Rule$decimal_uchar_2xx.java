package org.quarilin.abnf;

import java.util.ArrayList;

/**
 * Parse node for "2", then one of "0" to "4", then DIGIT, so it covers 200 to 249.
 */
public final class Rule$decimal_uchar_2xx extends Rule
{
	private Rule$decimal_uchar_2xx(String text,ArrayList<Rule> children)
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
	
	/**
	 * Returns null and leaves the index where it was on entry when any of the three parts fails;
	 * for example "25x" fails at the second part.
	 */
	static public Rule$decimal_uchar_2xx parse(ParserContext context)
	{
		// Push rule
		context.push("decimal-uchar-2xx");
		
		// Push current index
		int start = context.index;
	
		// Stays null unless all three parts match, and then the caller gets null.
		Rule$decimal_uchar_2xx rule = null;
		// The children
		ArrayList<Rule> children = new ArrayList<Rule>();
		// The sequence parts
		ArrayList<Rule> parts = new ArrayList<Rule>();
		// Save current index
		int tmpIndex = context.index;
		
		// Parse "2"
		Terminal$StringValue a = Terminal$StringValue.parse(context,"2");
		// Our parse result
		boolean result = a != null;
		// Check result
		if (result)
			// Append parsed element
			parts.add(a);
		
		// Parse one of "0" / "1" / "2" / "3" / "4"
		if (result)
		{
			// Save group start index
			int groupIndex = context.index;
			
			// Try "0"
			Terminal$StringValue b = Terminal$StringValue.parse(context,"0");
			// Each failed alternative rewinds to groupIndex, so the next one starts at the same
			// character.
			boolean altResult = b != null;
			if (altResult)
				parts.add(b);
			else
				// Revert index
				context.index = groupIndex;
			
			// Try "1"
			if (!altResult)
			{
				b = Terminal$StringValue.parse(context,"1");
				altResult = b != null;
				if (altResult)
					parts.add(b);
				else
					// Revert index
					context.index = groupIndex;
			}
			
			// Try "2"
			if (!altResult)
			{
				b = Terminal$StringValue.parse(context,"2");
				altResult = b != null;
				if (altResult)
					parts.add(b);
				else
					// Revert index
					context.index = groupIndex;
			}
			
			// Try "3"
			if (!altResult)
			{
				b = Terminal$StringValue.parse(context,"3");
				altResult = b != null;
				if (altResult)
					parts.add(b);
				else
					// Revert index
					context.index = groupIndex;
			}
			
			// Try "4"
			if (!altResult)
			{
				b = Terminal$StringValue.parse(context,"4");
				altResult = b != null;
				if (altResult)
					parts.add(b);
				else
					// Revert index
					context.index = groupIndex;
			}
			
			// The group matched only if it consumed input
			result = context.index > groupIndex;
		}
		
		// Parse DIGIT
		if (result)
		{
			// For "237" the children end up as "2", "3" and the DIGIT node for "7".
			Rule$DIGIT c = Rule$DIGIT.parse(context);
			result = c != null;
			if (result)
				// Append parsed element
				parts.add(c);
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
			rule = new Rule$decimal_uchar_2xx(context.text.substring(start,context.index),children);
		else
			// Revert index
			context.index = start;
			
		// Pop rule
		context.pop("decimal-uchar-2xx",result);
		
		// Return rule
		return rule;
	}


}
