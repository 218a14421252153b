package org.quarilin.abnf;

import java.util.ArrayList;

/**
 * Exactly zero pchar (0&lt;pchar&gt;). The node is built without consuming any character.
 */
public final class Rule$path_empty extends Rule
{
	private Rule$path_empty(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}
	
	/**
	 * Never returns null and always pops as success. The repetition bound is zero, so the loop
	 * never runs and no pchar is consumed.
	 */
	public static Rule$path_empty parse(ParserContext context) {		
		//Start context
		context.push("path-empty");
		
		//Get start
		int start = context.index;
		
		//Create children list
		ArrayList<Rule> __children = new ArrayList<Rule>();
		//Create buffer for children
		ArrayList<Rule> _children = new ArrayList<Rule>();
		
		{
			//Create buffer for children
			ArrayList<Rule> children = new ArrayList<Rule>();
			//For each possible match
			for (boolean match = false; match ; )
			{
				//Try to match next
				Rule$pchar child = Rule$pchar.parse(context);
				//It matches?
				match = child != null;
				//If it matched
				if (match)
				{
					//Append children
					children.add(child);
				}
			}
			//Append children
			_children.addAll(children);
			
		}
		
		//Copy children
		__children.addAll(_children);
		//Create new parsed object
		Rule$path_empty result = new Rule$path_empty(context.text.substring(start,context.index),__children);
		
		//End context
		context.pop("path-empty", true);			
			
		//ret item
		return result;
	}	
}
