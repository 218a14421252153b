package org.quarilin.abnf;

import java.util.ArrayList;

/**
 * Parse node wrapping exactly one token.
 */
public final class Rule$parameters extends Rule
{
	private Rule$parameters(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}
	
	/**
	 * Succeeds only if Rule$token matches exactly once; otherwise returns null with context.index
	 * back at start. The flag passed to pop is true exactly when a node is returned, so every push
	 * is closed by one pop on both paths.
	 */
	public static Rule$parameters parse(ParserContext context) {		
		//Start context
		context.push("parameters");
		
		//Get start
		int start = context.index;
		
		//Create children list
		ArrayList<Rule> __children = new ArrayList<Rule>();
		//Create buffer for children
		ArrayList<Rule> _children = new ArrayList<Rule>();
		
		{
			//Create buffer for children
			ArrayList<Rule> children = new ArrayList<Rule>();
			//Create counter
			int count = 0;
			//Store index
			int index = context.index;
			//Create success flag outside the scope of the loop and mark as failure
			boolean success = false;
			//For each possible match
			for (boolean match = true; count < 1 && match ; )
			{
				//Try to match next
				Rule$token child = Rule$token.parse(context);
				//It matches?
				match = child != null;
				//If it matched
				if (match)
				{
					//Append children
					children.add(child);
					//Increase counter
					count++;
				}
			}
			//Check if we have found enough
			success = count==1;
			//If it was a success
			if (success)
			{
				//Append children
				_children.addAll(children);
			} else {
				//Recover index
				context.index = index;
			}
			
		}
		
		//Create item
		Rule$parameters result = null;
		
		//If there was a match
		if (_children.size()>0)
		{
			//Copy children
			__children.addAll(_children);
			//Create new parsed object
			result = new Rule$parameters(context.text.substring(start,context.index),__children);
			
		} else {
			//Recover index of failure
			context.index = start;
			
		}
		
		//End context
		context.pop("parameters", __children.size()>0);			
			
		//ret item
		return result;
	}	
}
