package org.quarilin.abnf;

import java.util.ArrayList;

/**
 * Parse node for one of four fixed direction keywords, kept as its single child.
 */
public final class Rule$direction extends Rule
{
	private Rule$direction(String text,ArrayList<Rule> children)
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
	 * Alternatives are tried in order and the first match wins. With no match it returns null and
	 * the index is back at start.
	 */
	static public Rule$direction parse(ParserContext context)
	{
		// Push rule
		context.push("direction");
		
		// Push current index
		int start = context.index;
	
		Rule$direction rule = null;
		// The children
		ArrayList<Rule> children = new ArrayList<Rule>();
		// Save current index
		int tmpIndex = context.index;
		
		// Try "sendonly"
		Terminal$StringValue a = Terminal$StringValue.parse(context,"sendonly");
		// Our parse result
		boolean result = a != null;
		// A failed keyword rewinds to tmpIndex, so every alternative starts at the same position.
		if (result)
			children.add(a);
		else
			// Revert index
			context.index = tmpIndex;
		
		// Try "recvonly"
		if (!result)
		{
			a = Terminal$StringValue.parse(context,"recvonly");
			result = a != null;
			if (result)
				children.add(a);
			else
				// Revert index
				context.index = tmpIndex;
		}
		
		// Try "sendrecv"
		if (!result)
		{
			a = Terminal$StringValue.parse(context,"sendrecv");
			result = a != null;
			if (result)
				children.add(a);
			else
				// Revert index
				context.index = tmpIndex;
		}
		
		// Try "inactive"
		if (!result)
		{
			a = Terminal$StringValue.parse(context,"inactive");
			result = a != null;
			if (result)
				children.add(a);
			else
				// Revert index
				context.index = tmpIndex;
		}
	
		// If we have a match
		if (result)
			// New rule
			rule = new Rule$direction(context.text.substring(start,context.index),children);
		else
			// Revert index
			context.index = start;
			
		// Pop rule
		context.pop("direction",result);
		
		// Return rule
		return rule;
	}


}
