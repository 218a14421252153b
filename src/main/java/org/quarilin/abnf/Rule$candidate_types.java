/*
 * Parses candidate-types as an ordered choice. It tries the literals "host", "srflx", "prflx" and
 * "relay", then falls back to token, and the first alternative that matches wins. matched starts
 * false, and each later alternative runs only while it is still false. On success the node holds
 * the consumed substring and the single child of the winning branch. On failure cxt.index is back
 * at the start and null is returned, with cxt.push and cxt.pop bracketing the attempt.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

/**
 * Parse-tree node for candidate-types; it can be created only by parse.
 */
public final class Rule$candidate_types extends Rule{
      private Rule$candidate_types(String text,  ArrayList<Rule> children){
	    super(text, children);
      }
        
      @Override
      public Object accept(Visitor v) { 
      return v.visit(this); 
    }
        
	public static Rule$candidate_types parse(ParserContext cxt) {
		cxt.push("candidate-types");

		int start = cxt.index;
		ArrayList<Rule> elements = new ArrayList<Rule>();
	
		// Starts false because the rule is an alternation: an alternative is tried only while no
		// earlier one has matched.
		boolean matched = false;

		// "host"
        ArrayList<Rule> elements1 = new ArrayList<Rule>();
		{
        	int start1 = cxt.index;
        	int repeat = 0;
        	for(;repeat < 1;repeat++) {
        		 boolean matcher = false;
            	Rule elem = null;

            	// 	Terminal$StringValue
               {
	        	int start2 = cxt.index;
	
				// "host"
				elem = Terminal$StringValue.parse(cxt, "host");
	        	matcher = elem != null;
				if(!matcher)
		        	cxt.index = start2;
		}    
	            
	           if (matcher) {
	                elements1.add(elem);
	           } else {
	                break;
	           }
        	}

	        // Success sets matched, which skips every later alternative, even one that might
	        // consume more input.
	        if (repeat == 1)
	        {
	            elements.addAll(elements1);
	            matched = true;
	        } else {
	            // A failed branch consumes nothing, so every later branch starts from the same
	            // position as the first.
	            cxt.index = start1;
	            matched = false;
	        }
        }
	
		// Alternatives are tried in the order listed. Reordering them changes which one wins when
		// more than one could match.
		if (!matched) {

			// "srflx"
			ArrayList<Rule> elements2 = new ArrayList<Rule>();
			{
        	        	int start3 = cxt.index;
        	int repeat1 = 0;
        	for(;repeat1 < 1;repeat1++) {
        		 boolean matcher1 = false;
            	        	Rule elem1 = null;

            	        	// 	Terminal$StringValue
               {
	        	int start4 = cxt.index;
	
				// "srflx"
				elem1 = Terminal$StringValue.parse(cxt, "srflx");
	        	matcher1 = elem1 != null;
				if(!matcher1)
		        	cxt.index = start4;
		}    
	            
	           if (matcher1) {
	                elements2.add(elem1);
	           } else {
	                break;
	           }
        	}

	        if (repeat1 == 1)
	        {
	            elements.addAll(elements2);
	            matched = true;
	        } else {
	            cxt.index = start3;
	            matched = false;
	        }
			}
		}

		if (!matched) {

			// "prflx"
			ArrayList<Rule> elements3 = new ArrayList<Rule>();
			{
        	        	int start5 = cxt.index;
        	int repeat2 = 0;
        	for(;repeat2 < 1;repeat2++) {
        		 boolean matcher2 = false;
            	        	Rule elem2 = null;

            	        	// 	Terminal$StringValue
               {
	        	int start6 = cxt.index;
	
				// "prflx"
				elem2 = Terminal$StringValue.parse(cxt, "prflx");
	        	matcher2 = elem2 != null;
				if(!matcher2)
		        	cxt.index = start6;
		}    
	            
	           if (matcher2) {
	                elements3.add(elem2);
	           } else {
	                break;
	           }
        	}

	        if (repeat2 == 1)
	        {
	            elements.addAll(elements3);
	            matched = true;
	        } else {
	            cxt.index = start5;
	            matched = false;
	        }
			}
		}

		if (!matched) {

			// "relay"
			ArrayList<Rule> elements4 = new ArrayList<Rule>();
			{
        	        	int start7 = cxt.index;
        	int repeat3 = 0;
        	for(;repeat3 < 1;repeat3++) {
        		 boolean matcher3 = false;
            	        	Rule elem3 = null;

            	        	// 	Terminal$StringValue
               {
	        	int start8 = cxt.index;
	
				// "relay"
				elem3 = Terminal$StringValue.parse(cxt, "relay");
	        	matcher3 = elem3 != null;
				if(!matcher3)
		        	cxt.index = start8;
		}    
	            
	           if (matcher3) {
	                elements4.add(elem3);
	           } else {
	                break;
	           }
        	}

	        if (repeat3 == 1)
	        {
	            elements.addAll(elements4);
	            matched = true;
	        } else {
	            cxt.index = start7;
	            matched = false;
	        }
			}
		}

		// token is the last fallback and is tried only after all four literals have failed at this
		// position.
		if (!matched) {

			// token
			ArrayList<Rule> elements5 = new ArrayList<Rule>();
			{
        	        	int start9 = cxt.index;
        	int repeat4 = 0;
        	for(;repeat4 < 1;repeat4++) {
        		 boolean matcher4 = false;
            	        	Rule elem4 = null;

            	        	// 	Rule$token
               {
	        	int start10 = cxt.index;
	
				// token
				elem4 = Rule$token.parse(cxt);
	        	matcher4 = elem4 != null;
				if(!matcher4)
		        	cxt.index = start10;
		}    
	            
	           if (matcher4) {
	                elements5.add(elem4);
	           } else {
	                break;
	           }
        	}

	        if (repeat4 == 1)
	        {
	            elements.addAll(elements5);
	            matched = true;
	        } else {
	            cxt.index = start9;
	            matched = false;
	        }
			}
		}

	  
		Rule$candidate_types rule = null;
		if (matched)
		{

			rule = new Rule$candidate_types(cxt.text.substring(start, cxt.index), elements);
		} else {
			// Reached only when all five alternatives fail. The index already equals start here,
			// and the reset makes that explicit.
			cxt.index = start;
		}		
		
		// pop is called on both outcomes with the same rule name passed to push.
		cxt.pop("candidate-types", matched);
		return rule;

	}		
}
