package org.quarilin.abnf;

import java.util.ArrayList;

/**
 * Any run of pchar, including none. The node is built even when no character matches.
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
	 * Never returns null and always pops as success. The loop has no progress check and ends only
	 * when Rule$pchar.parse returns null, so pchar must never match without consuming input.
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
			for (boolean match = true; match ; )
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
