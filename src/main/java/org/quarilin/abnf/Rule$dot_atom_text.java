package org.quarilin.abnf;

import java.util.ArrayList;

/**
 * Parse node for dot-atom-text: one or more atext, then any number of "." each with its own run
 * of atext.
 */
public final class Rule$dot_atom_text extends Rule {	
	
	private Rule$dot_atom_text(String text, ArrayList<Rule> items) {
		super(text, items);
	}
	@Override
	public Object accept(Visitor visitor)
	{
		return visitor.visit(this);
	}

	public static Rule$dot_atom_text parse(ParserContext parser)
	{
		Rule$dot_atom_text _node = null;
		parser.push("dot-atom-text");
		boolean _result     = false;
		int _start          = parser.index;

        ArrayList<Rule> _items = new ArrayList<Rule>();
        ArrayList<Rule> _nodes = new ArrayList<Rule>();
        int  _count_01  = 0;
        boolean _stop_01 = false;
        // Greedy: keeps taking atext until one fails. A failed attempt adds nothing, so _nodes
        // holds only matches.
        do {
            //Try to parse
            Rule$atext _node_01	= Rule$atext.parse( parser);
			_stop_01 = (_node_01 == null);
	
			//If parsed
			if (!_stop_01)
			{
                //Add to items
                _nodes.add( _node_01);
                //Inc count
				_count_01++;
			}
		} while (!_stop_01);

		if (_count_01 >= 1)
		{
			int  _count_00  = 0;
			int  _loop_00   = 0;
			do {
	            int _start_00  = parser.index;
	            // The dot and its atext nodes are collected here first, so a dangling dot is
	            // dropped from the tree together with the index rewind.
	            ArrayList<Rule> _tmp_00 = new ArrayList<Rule>();

	            int _start_02  = parser.index;

				boolean _stop_02 = false;
				int  _count_02  = 0;
				do {
					//Try to parse
	                Terminal$StringValue _node_03 = Terminal$StringValue.parse(parser, ".");
	                _stop_02 = (_node_03 == null);

	                //If parsed
	                if (!_stop_02){
	                    //Add to items
	                    _tmp_00.add(_node_03);
	                    //Inc count
					    _count_02++;
	                }
				} while (!_stop_02 && _count_02 < 1);
				
				if (_count_02 == 1)
				{
	                int  _count_04  = 0;
	                boolean _stop_04 = false;
	                do {
	                    //Try to parse
	                    Rule$atext _node_07	= Rule$atext.parse( parser);
	                    _stop_04 = (_node_07 == null);
	            
	                    //If parsed
	                    if (!_stop_04)
	                    {
	                        //Add to items
	                        _tmp_00.add( _node_07);
	                        //Inc count
	                        _count_04++;
	                    }
	                } while (!_stop_04);
	    
	                // A dot with no atext after it counts as no match. For example, "abc." parses
	                // as "abc" and leaves the index before the dot.
	                _count_02 = (_count_04 >= 1) ? 1 : 0;
	            }
	            if (_count_02 == 1)
				{
	                _nodes.addAll(_tmp_00);
				} else 
	                parser.index = _start_02;
	          
				if (parser.index > _start_00)
					_loop_00++;
				//Update count
				_count_00++;
			
			// 	If we should keep trying 	
			} while (_loop_00 == _count_00);
		}

		// Success depends only on the leading atext run; the dotted part can never make the rule
		// fail.
		_result = (_count_01 >= 1);

		if (_result)
		{
            //Add to list of items
            _items.addAll(_nodes);
            //If we got evertything
			_node = new Rule$dot_atom_text(parser.text.substring(_start, parser.index), _items);
		} else {
			parser.index = _start;
		}

		parser.pop("dot-atom-text", _result);
		return _node;
	}

}
