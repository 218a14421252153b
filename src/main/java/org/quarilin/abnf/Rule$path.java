package org.quarilin.abnf;

import java.util.ArrayList;

/**
 * Ordered choice over the path forms. The first alternative that returns a node wins and the later
 * ones are not tried, so the branch order decides which child type a caller sees.
 */
public final class Rule$path extends Rule
{
	/**
	 * Private, so nodes only come from parse, which sets text to the substring consumed from
	 * start.
	 */
	private Rule$path(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	/**
	 * Double dispatch: this resolves to the Visitor overload that takes Rule$path, so Visitor must
	 * declare one.
	 */
	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}
	
	/**
	 * Each branch restores context.index to where it began before the next branch is tried.
	 * Rule$path_abempty.parse never returns null, even when it consumes nothing, so the first
	 * branch always succeeds here. The other branches run only if that changes, and a path node is
	 * always returned. For input "abc" the result is a path node with empty text whose one child
	 * is an empty path_abempty, and "abc" is left unread. The null and index-reset branch at the
	 * end covers the case where every alternative fails.
	 */
	public static Rule$path parse(ParserContext context) {		
		//Start context
		context.push("path");
		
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
				Rule$path_abempty child = Rule$path_abempty.parse(context);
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
		//Check if it matched
		boolean success = _children.size()>0;			

		//If not matched
		if (!success)
		{
			
			{
				//Create buffer for children
				ArrayList<Rule> children = new ArrayList<Rule>();
				//Create counter
				int count = 0;
				//Store index
				int index = context.index;
				//Create success flag outside the scope of the loop and mark as failure
				boolean success0 = false;
				//For each possible match
				for (boolean match = true; count < 1 && match ; )
				{
					//Try to match next
					Rule$path_absolute child = Rule$path_absolute.parse(context);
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
				success0 = count==1;
				//If it was a success
				if (success0)
				{
					//Append children
					_children.addAll(children);
				} else {
					//Recover index
					context.index = index;
				}
				
				//Check if it matched
				success = success0;			
			}

		}

		//If not matched
		if (!success)
		{
			
			{
				//Create buffer for children
				ArrayList<Rule> children = new ArrayList<Rule>();
				//Create counter
				int count = 0;
				//Store index
				int index = context.index;
				//Create success flag outside the scope of the loop and mark as failure
				boolean success0 = false;
				//For each possible match
				for (boolean match = true; count < 1 && match ; )
				{
					//Try to match next
					Rule$path_noscheme child = Rule$path_noscheme.parse(context);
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
				success0 = count==1;
				//If it was a success
				if (success0)
				{
					//Append children
					_children.addAll(children);
				} else {
					//Recover index
					context.index = index;
				}
				
				//Check if it matched
				success = success0;			
			}

		}

		//If not matched
		if (!success)
		{
			
			{
				//Create buffer for children
				ArrayList<Rule> children = new ArrayList<Rule>();
				//Create counter
				int count = 0;
				//Store index
				int index = context.index;
				//Create success flag outside the scope of the loop and mark as failure
				boolean success0 = false;
				//For each possible match
				for (boolean match = true; count < 1 && match ; )
				{
					//Try to match next
					Rule$path_rootless child = Rule$path_rootless.parse(context);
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
				success0 = count==1;
				//If it was a success
				if (success0)
				{
					//Append children
					_children.addAll(children);
				} else {
					//Recover index
					context.index = index;
				}
				
				//Check if it matched
				success = success0;			
			}

		}

		//If not matched
		if (!success)
		{
			
			{
				//Create buffer for children
				ArrayList<Rule> children = new ArrayList<Rule>();
				//Create counter
				int count = 0;
				//Store index
				int index = context.index;
				//Create success flag outside the scope of the loop and mark as failure
				boolean success0 = false;
				//For each possible match
				for (boolean match = true; count < 1 && match ; )
				{
					//Try to match next
					Rule$path_empty child = Rule$path_empty.parse(context);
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
				success0 = count==1;
				//If it was a success
				if (success0)
				{
					//Append children
					_children.addAll(children);
				} else {
					//Recover index
					context.index = index;
				}
				
				//Check if it matched
				success = success0;			
			}

		}

		//Create item
		Rule$path result = null;
		
		//If there was a match
		if (_children.size()>0)
		{
			//Copy children
			__children.addAll(_children);
			//Create new parsed object
			result = new Rule$path(context.text.substring(start,context.index),__children);
			
		} else {
			//Recover index of failure
			context.index = start;
			
		}
		
		//End context
		context.pop("path", __children.size()>0);			
			
		//ret item
		return result;
	}	
}
