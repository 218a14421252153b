/*
 * Parses one candidate-attribute from the shared ParserContext by recursive descent. It reads the
 * literal "candidate" and ":", then foundation, component-id, transport, priority,
 * connection-address, port and cand-type with one SP between each, then an optional raddr group,
 * an optional rport group, and any number of SP extension-att pairs. Every block after the first
 * runs only while matched is still true, so the first required element that fails skips the rest,
 * and the method rewinds cxt.index to where it started and returns null. On success the node holds
 * the exact consumed substring and one flat list of all child nodes in input order. cxt.push and
 * cxt.pop bracket the attempt, and pop receives the outcome.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

/**
 * Parse-tree node for candidate-attribute; the constructor is private, so instances come only from
 * a successful parse.
 */
public final class Rule$candidate_attribute extends Rule{
      /**
       * text is the substring consumed from the parse start to the final index; children is the
       * flat child list built by parse.
       */
      private Rule$candidate_attribute(String text,  ArrayList<Rule> children){
	    super(text, children);
      }
        
      @Override
      public Object accept(Visitor v) { 
      return v.visit(this); 
    }
        
	/**
	 * Returns the node, or null with cxt.index back at its entry value; callers test for null
	 * rather than catching an exception.
	 */
	public static Rule$candidate_attribute parse(ParserContext cxt) {
		cxt.push("candidate-attribute");

		// One saved position serves two purposes: the substring for the node's text and the full
		// rewind if a later element fails.
		int start = cxt.index;
		ArrayList<Rule> elements = new ArrayList<Rule>();
	
		// Starts true because the rule is a sequence: each later block runs only if every earlier
		// one succeeded.
		boolean matched = true;

		// "candidate"
        ArrayList<Rule> elements1 = new ArrayList<Rule>();
		// Each required element uses the same exactly-once loop. repeat reaches 1 only if the
		// sub-parse returned a node, so repeat == 1 means success and 0 means failure.
		if (matched) {
        	int start1 = cxt.index;
        	int repeat = 0;
        	for(;repeat < 1;repeat++) {
        		 boolean matcher = false;
            	Rule elem = null;

            	// 	Terminal$StringValue
               {
	        	int start2 = cxt.index;
	
				// "candidate"
				elem = Terminal$StringValue.parse(cxt, "candidate");
	        	matcher = elem != null;
				// Restores the index locally when the terminal does not match, so the outer check
				// always starts from the position before this attempt.
				if(!matcher)
		        	cxt.index = start2;
		}    
	            
	           if (matcher) {
	                elements1.add(elem);
	           } else {
	                // Leaves repeat at 0, which the check below treats as a failed required
	                // element.
	                break;
	           }
        	}

	        // Example: with input "candidate:..." the literal matches, repeat becomes 1, and the
	        // node is kept. With "cand:..." it fails, repeat stays 0, the index rewinds and
	        // matched becomes false, so no later block runs.
	        if (repeat == 1)
	        {
	            // Child nodes are added straight to the flat list, so the tree records no grouping
	            // per element.
	            elements.addAll(elements1);
	        } else {
	            cxt.index = start1;
	            // Clearing matched here stops every block below, including the optional groups and
	            // the extension loop.
	            matched = false;
	        }
        }
	
		// ":"
		ArrayList<Rule> elements2 = new ArrayList<Rule>();
		if (matched) {
        	int start3 = cxt.index;
        	int repeat1 = 0;
        	for(;repeat1 < 1;repeat1++) {
        		 boolean matcher1 = false;
            	Rule elem1 = null;

            	// 	Terminal$StringValue
               {
	        	int start4 = cxt.index;
	
				// ":"
				elem1 = Terminal$StringValue.parse(cxt, ":");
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
	        } else {
	            cxt.index = start3;
	            matched = false;
	        }
        }
	
		// foundation
		ArrayList<Rule> elements3 = new ArrayList<Rule>();
		// foundation, and every required block after it, repeats the exactly-once pattern with a
		// different sub-rule.
		if (matched) {
        	int start5 = cxt.index;
        	int repeat2 = 0;
        	for(;repeat2 < 1;repeat2++) {
        		 boolean matcher2 = false;
            	Rule elem2 = null;

            	// 	Rule$foundation
               {
	        	int start6 = cxt.index;
	
				// foundation
				elem2 = Rule$foundation.parse(cxt);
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
	        } else {
	            cxt.index = start5;
	            matched = false;
	        }
        }
	
		// SP
		ArrayList<Rule> elements4 = new ArrayList<Rule>();
		// Exactly one SP is required between fields. A second space or a missing one makes this
		// block fail, and the whole rule fails with it.
		if (matched) {
        	int start7 = cxt.index;
        	int repeat3 = 0;
        	for(;repeat3 < 1;repeat3++) {
        		 boolean matcher3 = false;
            	Rule elem3 = null;

            	// 	Rule$SP
               {
	        	int start8 = cxt.index;
	
				// SP
				elem3 = Rule$SP.parse(cxt);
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
	        } else {
	            cxt.index = start7;
	            matched = false;
	        }
        }
	
		// component-id
		ArrayList<Rule> elements5 = new ArrayList<Rule>();
		if (matched) {
        	int start9 = cxt.index;
        	int repeat4 = 0;
        	for(;repeat4 < 1;repeat4++) {
        		 boolean matcher4 = false;
            	Rule elem4 = null;

            	// 	Rule$component_id
               {
	        	int start10 = cxt.index;
	
				// component-id
				elem4 = Rule$component_id.parse(cxt);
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
	        } else {
	            cxt.index = start9;
	            matched = false;
	        }
        }
	
		// SP
		ArrayList<Rule> elements6 = new ArrayList<Rule>();
		if (matched) {
        	int start11 = cxt.index;
        	int repeat5 = 0;
        	for(;repeat5 < 1;repeat5++) {
        		 boolean matcher5 = false;
            	Rule elem5 = null;

            	// 	Rule$SP
               {
	        	int start12 = cxt.index;
	
				// SP
				elem5 = Rule$SP.parse(cxt);
	        	matcher5 = elem5 != null;
				if(!matcher5)
		        	cxt.index = start12;
		}    
	            
	           if (matcher5) {
	                elements6.add(elem5);
	           } else {
	                break;
	           }
        	}

	        if (repeat5 == 1)
	        {
	            elements.addAll(elements6);
	        } else {
	            cxt.index = start11;
	            matched = false;
	        }
        }
	
		// transport
		ArrayList<Rule> elements7 = new ArrayList<Rule>();
		if (matched) {
        	int start13 = cxt.index;
        	int repeat6 = 0;
        	for(;repeat6 < 1;repeat6++) {
        		 boolean matcher6 = false;
            	Rule elem6 = null;

            	// 	Rule$transport
               {
	        	int start14 = cxt.index;
	
				// transport
				elem6 = Rule$transport.parse(cxt);
	        	matcher6 = elem6 != null;
				if(!matcher6)
		        	cxt.index = start14;
		}    
	            
	           if (matcher6) {
	                elements7.add(elem6);
	           } else {
	                break;
	           }
        	}

	        if (repeat6 == 1)
	        {
	            elements.addAll(elements7);
	        } else {
	            cxt.index = start13;
	            matched = false;
	        }
        }
	
		// SP
		ArrayList<Rule> elements8 = new ArrayList<Rule>();
		// The field order is fixed. Fields given in another order make one of these required
		// blocks fail.
		if (matched) {
        	int start15 = cxt.index;
        	int repeat7 = 0;
        	for(;repeat7 < 1;repeat7++) {
        		 boolean matcher7 = false;
            	Rule elem7 = null;

            	// 	Rule$SP
               {
	        	int start16 = cxt.index;
	
				// SP
				elem7 = Rule$SP.parse(cxt);
	        	matcher7 = elem7 != null;
				if(!matcher7)
		        	cxt.index = start16;
		}    
	            
	           if (matcher7) {
	                elements8.add(elem7);
	           } else {
	                break;
	           }
        	}

	        if (repeat7 == 1)
	        {
	            elements.addAll(elements8);
	        } else {
	            cxt.index = start15;
	            matched = false;
	        }
        }
	
		// priority
		ArrayList<Rule> elements9 = new ArrayList<Rule>();
		if (matched) {
        	int start17 = cxt.index;
        	int repeat8 = 0;
        	for(;repeat8 < 1;repeat8++) {
        		 boolean matcher8 = false;
            	Rule elem8 = null;

            	// 	Rule$priority
               {
	        	int start18 = cxt.index;
	
				// priority
				elem8 = Rule$priority.parse(cxt);
	        	matcher8 = elem8 != null;
				if(!matcher8)
		        	cxt.index = start18;
		}    
	            
	           if (matcher8) {
	                elements9.add(elem8);
	           } else {
	                break;
	           }
        	}

	        if (repeat8 == 1)
	        {
	            elements.addAll(elements9);
	        } else {
	            cxt.index = start17;
	            matched = false;
	        }
        }
	
		// SP
		ArrayList<Rule> elements10 = new ArrayList<Rule>();
		if (matched) {
        	int start19 = cxt.index;
        	int repeat9 = 0;
        	for(;repeat9 < 1;repeat9++) {
        		 boolean matcher9 = false;
            	Rule elem9 = null;

            	// 	Rule$SP
               {
	        	int start20 = cxt.index;
	
				// SP
				elem9 = Rule$SP.parse(cxt);
	        	matcher9 = elem9 != null;
				if(!matcher9)
		        	cxt.index = start20;
		}    
	            
	           if (matcher9) {
	                elements10.add(elem9);
	           } else {
	                break;
	           }
        	}

	        if (repeat9 == 1)
	        {
	            elements.addAll(elements10);
	        } else {
	            cxt.index = start19;
	            matched = false;
	        }
        }
	
		// connection-address
		ArrayList<Rule> elements11 = new ArrayList<Rule>();
		if (matched) {
        	int start21 = cxt.index;
        	int repeat10 = 0;
        	for(;repeat10 < 1;repeat10++) {
        		 boolean matcher10 = false;
            	Rule elem10 = null;

            	// 	Rule$connection_address
               {
	        	int start22 = cxt.index;
	
				// connection-address
				elem10 = Rule$connection_address.parse(cxt);
	        	matcher10 = elem10 != null;
				if(!matcher10)
		        	cxt.index = start22;
		}    
	            
	           if (matcher10) {
	                elements11.add(elem10);
	           } else {
	                break;
	           }
        	}

	        if (repeat10 == 1)
	        {
	            elements.addAll(elements11);
	        } else {
	            cxt.index = start21;
	            matched = false;
	        }
        }
	
		// SP
		ArrayList<Rule> elements12 = new ArrayList<Rule>();
		if (matched) {
        	int start23 = cxt.index;
        	int repeat11 = 0;
        	for(;repeat11 < 1;repeat11++) {
        		 boolean matcher11 = false;
            	Rule elem11 = null;

            	// 	Rule$SP
               {
	        	int start24 = cxt.index;
	
				// SP
				elem11 = Rule$SP.parse(cxt);
	        	matcher11 = elem11 != null;
				if(!matcher11)
		        	cxt.index = start24;
		}    
	            
	           if (matcher11) {
	                elements12.add(elem11);
	           } else {
	                break;
	           }
        	}

	        if (repeat11 == 1)
	        {
	            elements.addAll(elements12);
	        } else {
	            cxt.index = start23;
	            matched = false;
	        }
        }
	
		// port
		ArrayList<Rule> elements13 = new ArrayList<Rule>();
		if (matched) {
        	int start25 = cxt.index;
        	int repeat12 = 0;
        	for(;repeat12 < 1;repeat12++) {
        		 boolean matcher12 = false;
            	Rule elem12 = null;

            	// 	Rule$port
               {
	        	int start26 = cxt.index;
	
				// port
				elem12 = Rule$port.parse(cxt);
	        	matcher12 = elem12 != null;
				if(!matcher12)
		        	cxt.index = start26;
		}    
	            
	           if (matcher12) {
	                elements13.add(elem12);
	           } else {
	                break;
	           }
        	}

	        if (repeat12 == 1)
	        {
	            elements.addAll(elements13);
	        } else {
	            cxt.index = start25;
	            matched = false;
	        }
        }
	
		// SP
		ArrayList<Rule> elements14 = new ArrayList<Rule>();
		if (matched) {
        	int start27 = cxt.index;
        	int repeat13 = 0;
        	for(;repeat13 < 1;repeat13++) {
        		 boolean matcher13 = false;
            	Rule elem13 = null;

            	// 	Rule$SP
               {
	        	int start28 = cxt.index;
	
				// SP
				elem13 = Rule$SP.parse(cxt);
	        	matcher13 = elem13 != null;
				if(!matcher13)
		        	cxt.index = start28;
		}    
	            
	           if (matcher13) {
	                elements14.add(elem13);
	           } else {
	                break;
	           }
        	}

	        if (repeat13 == 1)
	        {
	            elements.addAll(elements14);
	        } else {
	            cxt.index = start27;
	            matched = false;
	        }
        }
	
		// cand-type
		ArrayList<Rule> elements15 = new ArrayList<Rule>();
		// cand-type is the last required field. Everything after it is optional and never clears
		// matched.
		if (matched) {
        	int start29 = cxt.index;
        	int repeat14 = 0;
        	for(;repeat14 < 1;repeat14++) {
        		 boolean matcher14 = false;
            	Rule elem14 = null;

            	// 	Rule$cand_type
               {
	        	int start30 = cxt.index;
	
				// cand-type
				elem14 = Rule$cand_type.parse(cxt);
	        	matcher14 = elem14 != null;
				if(!matcher14)
		        	cxt.index = start30;
		}    
	            
	           if (matcher14) {
	                elements15.add(elem14);
	           } else {
	                break;
	           }
        	}

	        if (repeat14 == 1)
	        {
	            elements.addAll(elements15);
	        } else {
	            cxt.index = start29;
	            matched = false;
	        }
        }
	
		// [SP "raddr" SP rel-addr]
		if (matched) {
        	// start31 marks the position before the optional group so that a partial match can be
        	// undone as a whole.
        	int start31 = cxt.index;
            ArrayList<Rule> elements16 = new ArrayList<Rule>();
            boolean matcher15 = true;

				// SP
				Rule elem16 = Rule$SP.parse(cxt);
				matcher15 = elem16 != null;
				if (matcher15)
					elements16.add(elem16);
	
				// "raddr"
				if (matcher15) {
					Rule elem17 = Terminal$StringValue.parse(cxt, "raddr");
					matcher15 = elem17 != null;
					if (matcher15)
						elements16.add(elem17);
				}
	
				// SP
				if (matcher15) {
					Rule elem18 = Rule$SP.parse(cxt);
					matcher15 = elem18 != null;
					if (matcher15)
						elements16.add(elem18);
				}
	
				// rel-addr
				if (matcher15) {
					Rule elem19 = Rule$rel_addr.parse(cxt);
					matcher15 = elem19 != null;
					if (matcher15)
						elements16.add(elem19);
				}
	
            // optional group: keep it whole or rewind
            if(matcher15)
            {
            	// The group's four nodes are added only when all four matched, so the tree never
            	// contains part of a group.
            	elements.addAll(elements16);
            } else {
            	// Example: " raddr " followed by something rel-addr rejects matches three parts,
            	// then fails on the fourth. The index returns to start31, nothing is kept, and
            	// matched stays true because the group is optional.
            	cxt.index = start31;
            }
		}
		
		// [SP "rport" SP rel-port]
		if (matched) {
        	// Tried whether or not the raddr group matched. The raddr group is tried only before
        	// this one, never after it.
        	int start38 = cxt.index;
            ArrayList<Rule> elements19 = new ArrayList<Rule>();
            boolean matcher18 = true;

				// SP
				Rule elem20 = Rule$SP.parse(cxt);
				matcher18 = elem20 != null;
				if (matcher18)
					elements19.add(elem20);
	
				// "rport"
				if (matcher18) {
					Rule elem21 = Terminal$StringValue.parse(cxt, "rport");
					matcher18 = elem21 != null;
					if (matcher18)
						elements19.add(elem21);
				}
	
				// SP
				if (matcher18) {
					Rule elem22 = Rule$SP.parse(cxt);
					matcher18 = elem22 != null;
					if (matcher18)
						elements19.add(elem22);
				}
	
				// rel-port
				if (matcher18) {
					Rule elem23 = Rule$rel_port.parse(cxt);
					matcher18 = elem23 != null;
					if (matcher18)
						elements19.add(elem23);
				}
	
	            // optional group: keep it whole or rewind
	            if(matcher18)
            	{
            		// Same all-or-nothing rule as the raddr group: either four nodes are added or
            		// none.
            		elements.addAll(elements19);
            	} else {
            		// A failed rport group rewinds without affecting matched, so the parse goes on
            		// to the extension loop.
            		cxt.index = start38;
            	}
		}
		
		// *(SP extension-att)
		if (matched) {
        	// advanced starts true so the loop tries at least one SP extension-att pair. Zero
        	// pairs is still a success.
        	boolean advanced = true;
    
        	// repeat for as long as each pass consumes input
        	while (advanced) {
				// Each pass saves its own start, so a failed pass undoes only that pass and keeps
				// earlier pairs.
				int start45 = cxt.index;
				ArrayList<Rule> elements21 = new ArrayList<Rule>();
				boolean matcher22 = true;
	
				// SP
				Rule elem25 = Rule$SP.parse(cxt);
				matcher22 = elem25 != null;
				if (matcher22)
					elements21.add(elem25);
	
				// extension-att
				if (matcher22) {
					Rule elem26 = Rule$extension_att.parse(cxt);
					matcher22 = elem26 != null;
					if (matcher22)
						elements21.add(elem26);
				}
	
				// A pass keeps its pair only if both SP and extension-att matched. A lone trailing
				// SP is not consumed.
				if (matcher22) {
					elements.addAll(elements21);
				} else {
				    // Example: with two pairs followed by the end of the attribute, passes one and
				    // two consume input, pass three fails and rewinds here, and the loop ends.
				    cxt.index = start45;
				}

				// The loop also stops when a pass succeeds without consuming anything, so it
				// cannot spin forever at one index.
				advanced = cxt.index > start45;
			}
		}

	  
		Rule$candidate_attribute rule = null;
		if (matched)
		{
			// The node's text is everything from start up to the index after the last element or
			// group that matched.
			rule = new Rule$candidate_attribute(cxt.text.substring(start, cxt.index), elements);
		} else {
			// Each failed block rewinds only its own part, so this resets the whole rule. Example:
			// "candidate:" followed by an invalid foundation would otherwise leave the index after
			// ":".
			cxt.index = start;
		}		
		
		// Called on both outcomes, after the index is settled, with the rule name given to push
		// and the match result.
		cxt.pop("candidate-attribute", matched);
		return rule;

	}		
}
