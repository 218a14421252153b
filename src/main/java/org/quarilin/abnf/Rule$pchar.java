package org.quarilin.abnf;

import java.util.ArrayList;

/**
 * One path character: tries unreserved, pct_encoded, sub_delims, ":" and "@" in that order and
 * keeps exactly one child, from the first alternative that matches.
 */
public final class Rule$pchar extends Rule
{
	private Rule$pchar(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	/**
	 * Double dispatch to the Visitor overload taking Rule$pchar.
	 */
	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}
	
	/**
	 * Ordered choice, not longest match. Once an alternative succeeds the rest are skipped, so
	 * reordering the branches can change the child type when two of them could match. Each failed
	 * branch restores context.index before the next one runs. When none matches, it returns null
	 * with the index back at start and pop flagged as failure.
	 */
	public static Rule$pchar parse(ParserContext context) {		
		//Start context
		context.push("pchar");
		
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
				Rule$unreserved child = Rule$unreserved.parse(context);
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
					Rule$pct_encoded child = Rule$pct_encoded.parse(context);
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
					Rule$sub_delims child = Rule$sub_delims.parse(context);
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
					Terminal$StringValue child = Terminal$StringValue.parse(context, ":");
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
					Terminal$StringValue child = Terminal$StringValue.parse(context, "@");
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
		Rule$pchar result = null;
		
		//If there was a match
		if (_children.size()>0)
		{
			//Copy children
			__children.addAll(_children);
			//Create new parsed object
			result = new Rule$pchar(context.text.substring(start,context.index),__children);
			
		} else {
			//Recover index of failure
			context.index = start;
			
		}
		
		//End context
		context.pop("pchar", __children.size()>0);			
			
		//ret item
		return result;
	}	
}
