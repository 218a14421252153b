package org.quarilin.abnf;

import java.util.ArrayList;

/**
 * Parse node for one or more email_safe, one or more SP, then addr_spec between "<" and ">".
 */
public final class Rule$dispname_and_address extends Rule
{
	private Rule$dispname_and_address(String text,ArrayList<Rule> children)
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
	 * If any step fails, the parts are dropped and the index returns to start, so a partial match
	 * never leaves input consumed. A name followed directly by "<" fails.
	 */
	static public Rule$dispname_and_address parse(ParserContext context)
	{
		// Push rule
		context.push("dispname-and-address");
		
		// Push current index
		int start = context.index;
	
		Rule$dispname_and_address rule = null;
		// The children
		ArrayList<Rule> children = new ArrayList<Rule>();
		// The sequence parts
		ArrayList<Rule> parts = new ArrayList<Rule>();
		// Save current index
		int tmpIndex = context.index;
		
		// Parse one or more email_safe
		int count = 0;
		Rule$email_safe a;
		// Greedy: it takes every email_safe it can before any SP is tried.
		while ((a = Rule$email_safe.parse(context)) != null)
		{
			// Append parsed element
			parts.add(a);
			// Increase count
			count++;
		}
		// Our parse result
		boolean result = count >= 1;
		
		// Parse one or more SP
		if (result)
		{
			// count is reused here, and at least one SP is required between the name and "<".
			count = 0;
			Rule$SP b;
			while ((b = Rule$SP.parse(context)) != null)
			{
				// Append parsed element
				parts.add(b);
				// Increase count
				count++;
			}
			result = count >= 1;
		}
		
		// Parse "<"
		if (result)
		{
			Terminal$StringValue c = Terminal$StringValue.parse(context,"<");
			result = c != null;
			if (result)
				parts.add(c);
		}
		
		// Parse addr_spec
		if (result)
		{
			Rule$addr_spec d = Rule$addr_spec.parse(context);
			result = d != null;
			if (result)
				parts.add(d);
		}
		
		// Parse ">"
		if (result)
		{
			Terminal$StringValue e = Terminal$StringValue.parse(context,">");
			result = e != null;
			if (result)
				parts.add(e);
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
			rule = new Rule$dispname_and_address(context.text.substring(start,context.index),children);
		else
			// Revert index
			context.index = start;
			
		// Pop rule
		context.pop("dispname-and-address",result);
		
		// Return rule
		return rule;
	}


}
