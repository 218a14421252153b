package org.quarilin.abnf;

import java.util.ArrayList;

/**
 * A segment_nz_nc followed by any number of "/" segment pairs, flattened into a single child list.
 */
public final class Rule$path_noscheme extends Rule
{
	private Rule$path_noscheme(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}
	
	/**
	 * Returns null, with the index back at start, when segment_nz_nc does not match. Otherwise it
	 * always returns a node, since the trailing repetition may match nothing. The repetition ends
	 * on the first pass that leaves the index where it was, and a "/" whose segment fails is given
	 * back. With three pairs present, passes one to three raise parsed to 3. The fourth pass
	 * consumes nothing, so parsed == count0 == 3 and the loop exits.
	 */
	public static Rule$path_noscheme parse(ParserContext context) {		
		//Start context
		context.push("path-noscheme");
		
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
				Rule$segment_nz_nc child = Rule$segment_nz_nc.parse(context);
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
				
				{
					//Create buffer for children
					ArrayList<Rule> children0 = new ArrayList<Rule>();
					//Create counter
					int count0 = 0;
					//Create counter of iterations that parsed something
					int parsed = 0;
					//For each possible match
					for (boolean match0 = true; match0 ; count0++)
					{
						//Get current index
						int parentIndex = context.index;
						//Try to match next
						//Create buffer for children
						ArrayList<Rule> children1 = new ArrayList<Rule>();
						//Create counter
						int count1 = 0;
						//Store index
						int index2 = context.index;
						//Create success flag outside the scope of the loop and mark as failure
						boolean success2 = false;
						//For each possible match
						for (boolean match1 = true; count1 < 1 && match1 ; )
						{
							//Try to match next
							Terminal$StringValue child1 = Terminal$StringValue.parse(context, "/");
							//It matches?
							match1 = child1 != null;
							//If it matched
							if (match1)
							{
								//Append children
								children1.add(child1);
								//Increase counter
								count1++;
							}
						}
						//Check if we have found enough
						success2 = count1==1;
						//If it was a success
						if (success2)
						{
							//Create buffer for children
							ArrayList<Rule> children2 = new ArrayList<Rule>();
							//Create counter
							int count2 = 0;
							//Store index
							int index3 = context.index;
							//Create success flag outside the scope of the loop and mark as failure
							boolean success3 = false;
							//For each possible match
							for (boolean match2 = true; count2 < 1 && match2 ; )
							{
								//Try to match next
								Rule$segment child2 = Rule$segment.parse(context);
								//It matches?
								match2 = child2 != null;
								//If it matched
								if (match2)
								{
									//Append children
									children2.add(child2);
									//Increase counter
									count2++;
								}
							}
							//Check if we have found enough
							success3 = count2==1;
							//If it was a success
							if (success3)
							{
								//Append children
								children1.addAll(children2);
							} else {
								//Recover index
								context.index = index3;
							}
							//The sequence only matches if all its elements matched
							success2 = success3;
						}
							
						//If it was a success
						if (success2)
						{
							//Append children
							children0.addAll(children1);
						} else {
							//Recover index
							context.index = index2;
						}
						
						//Count the iterations that parsed something
						if (parentIndex < context.index)
							parsed++;
						//If nothing more was parsed now, this should be the last one
						match0 = parsed > count0;
					}
					//Append children
					children.addAll(children0);
					
				}
				//Append children
				_children.addAll(children);
			} else {
				//Recover index
				context.index = index;
			}
			
		}
		
		//Create item
		Rule$path_noscheme result = null;
		
		//If there was a match
		if (_children.size()>0)
		{
			//Copy children
			__children.addAll(_children);
			//Create new parsed object
			result = new Rule$path_noscheme(context.text.substring(start,context.index),__children);
			
		} else {
			//Recover index of failure
			context.index = start;
			
		}
		
		//End context
		context.pop("path-noscheme", __children.size()>0);			
			
		//ret item
		return result;
	}	
}
