package org.quarilin.abnf;

import java.util.ArrayList;

/**
 * A "/", optionally followed by a segment_nz and then any number of "/" segment pairs. All matched
 * pieces go into one flat child list, with no node for the optional group.
 */
public final class Rule$path_absolute extends Rule
{
	private Rule$path_absolute(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}
	
	/**
	 * Returns null, with the index reset to start, only when the leading "/" is missing; once it
	 * matches, a node is always built. The optional group loops at most once because of count0 <
	 * 1. If segment_nz fails, the index goes back to just after the "/", so the node holds only
	 * that slash. The inner repetition stops on the first pass that consumes nothing, which also
	 * happens when a "/" is found but its segment fails. sublenght0 is 1 if the group moved the
	 * index and 0 if not. Example "/a/b": the children are "/", segment_nz, "/", segment, and the
	 * text is "/a/b".
	 */
	public static Rule$path_absolute parse(ParserContext context) {		
		//Start context
		context.push("path-absolute");
		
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
				Terminal$StringValue child = Terminal$StringValue.parse(context, "/");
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
					//For each possible match
					for (boolean match0 = true; count0 < 1 && match0 ; count0++)
					{
						//Get current index
						int parentIndex = context.index;						
						//Try to match next
						//Store index
						int index1 = context.index;
						//Create success flag outside the scope of the loop and mark as failure
						boolean success1 = false;						
						//Create buffer for children
						ArrayList<Rule> children1 = new ArrayList<Rule>();
						//Create counter
						int count1 = 0;
						//For each possible match
						for (boolean match1 = true; count1 < 1 && match1 ; )
						{
							//Try to match next
							Rule$segment_nz child1 = Rule$segment_nz.parse(context);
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
							//Create buffer for children
							ArrayList<Rule> children2 = new ArrayList<Rule>();
							//Create counter
							int count2 = 0;
							//Create counter of iterations that parsed something
							int parsed = 0;
							//For each possible match
							for (boolean match2 = true; match2 ; count2++)
							{
								//Get current index
								int parentIndex0 = context.index;
								//Try to match next
								//Create buffer for children
								ArrayList<Rule> children3 = new ArrayList<Rule>();
								//Create counter
								int count3 = 0;
								//Store index
								int index4 = context.index;
								//Create success flag outside the scope of the loop and mark as failure
								boolean success4 = false;
								//For each possible match
								for (boolean match3 = true; count3 < 1 && match3 ; )
								{
									//Try to match next
									Terminal$StringValue child3 = Terminal$StringValue.parse(context, "/");
									//It matches?
									match3 = child3 != null;
									//If it matched
									if (match3)
									{
										//Append children
										children3.add(child3);
										//Increase counter
										count3++;
									}
								}
								//Check if we have found enough
								success4 = count3==1;
								//If it was a success
								if (success4)
								{
									//Create buffer for children
									ArrayList<Rule> children4 = new ArrayList<Rule>();
									//Create counter
									int count4 = 0;
									//Store index
									int index5 = context.index;
									//Create success flag outside the scope of the loop and mark as failure
									boolean success5 = false;
									//For each possible match
									for (boolean match4 = true; count4 < 1 && match4 ; )
									{
										//Try to match next
										Rule$segment child4 = Rule$segment.parse(context);
										//It matches?
										match4 = child4 != null;
										//If it matched
										if (match4)
										{
											//Append children
											children4.add(child4);
											//Increase counter
											count4++;
										}
									}
									//Check if we have found enough
									success5 = count4==1;
									//If it was a success
									if (success5)
									{
										//Append children
										children3.addAll(children4);
									} else {
										//Recover index
										context.index = index5;
									}
									//The sequence only matches if all its elements matched
									success4 = success5;
								}
									
								//If it was a success
								if (success4)
								{
									//Append children
									children2.addAll(children3);
								} else {
									//Recover index
									context.index = index4;
								}
								
								//Count the iterations that parsed something
								if (parentIndex0 < context.index)
									parsed++;
								//If nothing more was parsed now, this should be the last one
								match2 = parsed > count2;
							}
							//Append children
							children1.addAll(children2);
						}
							
						//If it was a success
						if (success1)
						{
							//Append children
							children0.addAll(children1);
						} else {
							//Recover index
							context.index = index1;
						}
						
						//Calculate parsed length
						int sublenght0 = parentIndex < context.index ? 1 : 0;
						//If nothing more was parsed now, this should be the last one
						match0 = sublenght0 > count0;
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
		Rule$path_absolute result = null;
		
		//If there was a match
		if (_children.size()>0)
		{
			//Copy children
			__children.addAll(_children);
			//Create new parsed object
			result = new Rule$path_absolute(context.text.substring(start,context.index),__children);
			
		} else {
			//Recover index of failure
			context.index = start;
			
		}
		
		//End context
		context.pop("path-absolute", __children.size()>0);			
			
		//ret item
		return result;
	}	
}
