/*
 * Parses ccontent as an ordered choice among ctext, quoted-pair and comment, and the first that
 * matches wins. Each later alternative is tried only while matched is still false, starting from
 * the same position. On success the node holds the consumed substring and the winning branch's
 * single child. On failure it returns null with cxt.index restored, and cxt.push and cxt.pop
 * bracket the attempt.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

/**
 * Parse-tree node for ccontent; the private constructor limits creation to parse.
 */
public final class Rule$ccontent extends Rule{
      private Rule$ccontent(String text,  ArrayList<Rule> children){
	    super(text, children);
      }
        
      @Override
      public Object accept(Visitor v) { 
      return v.visit(this); 
    }
        
	public static Rule$ccontent parse(ParserContext cxt) {
		cxt.push("ccontent");

		int start = cxt.index;
		ArrayList<Rule> elements = new ArrayList<Rule>();
	
		// Starts false because this is an alternation: one successful branch is enough.
		boolean matched = false;

		// ctext
        ArrayList<Rule> elements1 = new ArrayList<Rule>();
		{
        	int start1 = cxt.index;
        	int repeat = 0;
        	for(;repeat < 1;repeat++) {
        		 boolean matcher = false;
            	Rule elem = null;

            	// 	Rule$ctext
               {
	        	int start2 = cxt.index;
	
				// ctext
				elem = Rule$ctext.parse(cxt);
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

	        if (repeat == 1)
	        {
	            elements.addAll(elements1);
	            // Setting matched here means quoted-pair and comment are never tried once ctext
	            // succeeds.
	            matched = true;
	        } else {
	            cxt.index = start1;
	            matched = false;
	        }
        }
	
		// A failed ctext branch rewinds to start1, so quoted-pair is tried from the rule's
		// starting position.
		if (!matched) {

			// quoted-pair
			ArrayList<Rule> elements2 = new ArrayList<Rule>();
			{
        	        	int start3 = cxt.index;
        	int repeat1 = 0;
        	for(;repeat1 < 1;repeat1++) {
        		 boolean matcher1 = false;
            	        	Rule elem1 = null;

            	        	// 	Rule$quoted_pair
               {
	        	int start4 = cxt.index;
	
				// quoted-pair
				elem1 = Rule$quoted_pair.parse(cxt);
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

		// comment is the last choice and is reached only after ctext and quoted-pair have both
		// failed here.
		if (!matched) {

			// comment
			ArrayList<Rule> elements3 = new ArrayList<Rule>();
			{
        	        	int start5 = cxt.index;
        	int repeat2 = 0;
        	for(;repeat2 < 1;repeat2++) {
        		 boolean matcher2 = false;
            	        	Rule elem2 = null;

            	        	// 	Rule$comment
               {
	        	int start6 = cxt.index;
	
				// comment
				elem2 = Rule$comment.parse(cxt);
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

	  
		Rule$ccontent rule = null;
		if (matched)
		{

			rule = new Rule$ccontent(cxt.text.substring(start, cxt.index), elements);
		} else {
			// Only reached after all three branches have failed, so no input should stay consumed.
			cxt.index = start;
		}		
		
		cxt.pop("ccontent", matched);
		return rule;

	}		
}
