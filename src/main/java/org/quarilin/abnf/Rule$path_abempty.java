package org.quarilin.abnf;

import java.util.ArrayList;

/**
 * Zero or more repetitions of "/" followed by a segment, kept as one flat child list that
 * alternates slash and segment.
 */
public final class Rule$path_abempty extends Rule
{
	private Rule$path_abempty(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}
	
	/**
	 * Never returns null. With no leading "/" it yields a node with empty text and no children,
	 * and pop always reports success. A pass that leaves the index unchanged ends the loop, so an
	 * element matching empty cannot spin it. Example "/a/b?": passes one and two consume "/a" and
	 * "/b", pass three consumes nothing, parsed equals count at 2 and the loop stops. A "/" whose
	 * segment fails is given back.
	 */
	public static Rule$path_abempty parse(ParserContext context) {		
		//Start context
		context.push("path-abempty");
		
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
			//Create counter of iterations that parsed something
			int parsed = 0;
			//For each possible match
			for (boolean match = true; match ; count++)
			{
				//Get current index
				int parentIndex = context.index;				
				//Try to match next
				//Store index
				int index0 = context.index;
				//Create success flag outside the scope of the loop and mark as failure
				boolean success0 = false;				
				//Create buffer for children
				ArrayList<Rule> children0 = new ArrayList<Rule>();
				//Create counter
				int count0 = 0;
				//For each possible match
				for (boolean match0 = true; count0 < 1 && match0 ; )
				{
					//Try to match next
					Terminal$StringValue child0 = Terminal$StringValue.parse(context, "/");
					//It matches?
					match0 = child0 != null;
					//If it matched
					if (match0)
					{
						//Append children
						children0.add(child0);
						//Increase counter
						count0++;
					}
				}
				//Check if we have found enough
				success0 = count0==1;
				//If it was a success
				if (success0)
				{
					//Create buffer for children
					ArrayList<Rule> children1 = new ArrayList<Rule>();
					//Create counter
					int count1 = 0;
					//Store index
					int index1 = context.index;
					//Create success flag outside the scope of the loop and mark as failure
					boolean success1 = false;
					//For each possible match
					for (boolean match1 = true; count1 < 1 && match1 ; )
					{
						//Try to match next
						Rule$segment child1 = Rule$segment.parse(context);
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
					success1 = count1==1;
					//If it was a success
					if (success1)
					{
						//Append children
						children0.addAll(children1);
					} else {
						//Recover index
						context.index = index1;
					}
					//The sequence only matches if all its elements matched
					success0 = success1;
				}
					
				//If it was a success
				if (success0)
				{
					//Append children
					children.addAll(children0);
				} else {
					//Recover index
					context.index = index0;
				}
				
				//Count the iterations that parsed something
				if (parentIndex < context.index)
					parsed++;
				//If nothing more was parsed now, this should be the last one
				match = parsed > count;
			}
			//Append children
			_children.addAll(children);
			
		}
		
		//Copy children
		__children.addAll(_children);
		//Create new parsed object
		Rule$path_abempty result = new Rule$path_abempty(context.text.substring(start,context.index),__children);
		
		//End context
		context.pop("path-abempty", true);			
			
		//ret item
		return result;
	}	
}
