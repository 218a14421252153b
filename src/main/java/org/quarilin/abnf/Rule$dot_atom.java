/*
 * Parses a dot-atom as an optional CFWS, a required dot-atom-text, then another optional CFWS, all
 * through the shared ParserContext whose index moves forward as input is consumed. The result is a
 * node whose text is the whole consumed span, with any surrounding CFWS included; on failure it
 * returns null and puts the index back where the call began.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$dot_atom extends Rule {	
	
	private Rule$dot_atom(String text, ArrayList<Rule> items) {
		super(text, items);
	}
	@Override
	public Object accept(Visitor visitor)
	{
		return visitor.visit(this);
	}

	/**
	 * Calls to push and pop bracket the whole attempt, and pop receives the final outcome at the
	 * single return.
	 */
	public static Rule$dot_atom parse(ParserContext parser)
	{
		Rule$dot_atom _node = null;
		parser.push("dot-atom");
		boolean _result     = false;
		int _start          = parser.index;

        ArrayList<Rule> _items = new ArrayList<Rule>();
        ArrayList<Rule> _nodes = new ArrayList<Rule>();

		// This loop runs exactly once: after one pass _loop_00 is at most 1 and _count_00 is 1, so
		// _loop_00 > _count_00 is false. This makes the leading CFWS optional rather than
		// repeated.
		int  _count_00  = 0;
		int  _loop_00   = 0; 
		do {
            int _start_01  = parser.index;
            ArrayList<Rule> _tmp_00 = new ArrayList<Rule>();

            int _start_02  = parser.index;

			boolean _stop_02 = false;
			int  _count_02  = 0;
			do {
				//Try to parse
                Rule$CFWS _node_01 = Rule$CFWS.parse( parser);
                _stop_02 = (_node_01 == null);

                //If parsed
                if (!_stop_02){
                    //Add to items
                    _tmp_00.add(_node_01);
                    //Inc count
				    _count_02++;
                }
			} while (!_stop_02 && _count_02 < 1);
			
			// A CFWS that did not match leaves the index reset to where this attempt began, so
			// nothing is consumed and _nodes is untouched.
			if (_count_02 == 1)
			{
                _nodes.addAll(_tmp_00);
			} else 
                parser.index = _start_02;
          
			if (parser.index > _start_01)
				_loop_00++;
			//Update count
			_count_00++;
		
		// 	If we should keep trying 	
		} while (_loop_00 > _count_00);

		int  _count_01  = 0;
        boolean _stop_01 = false;
        do {
            //Try to parse
            Rule$dot_atom_text _node_00	= Rule$dot_atom_text.parse( parser);
			_stop_01 = (_node_00 == null);
	
			//If parsed
			if (!_stop_01)
			{
                //Add to items
                _nodes.add( _node_00);
                //Inc count
				_count_01++;
			}
		} while (!_stop_01 && _count_01 < 1);

		// The trailing CFWS is tried only after a dot-atom-text matched, and it uses the same
		// run-once loop as the leading one.
		if (_count_01 == 1)
		{
			int  _count_03  = 0;
			int  _loop_03   = 0;
			do {
	            int _start_03  = parser.index;
	            ArrayList<Rule> _tmp_01 = new ArrayList<Rule>();

	            int _start_04  = parser.index;

				boolean _stop_04 = false;
				int  _count_04  = 0;
				do {
					//Try to parse
	                Rule$CFWS _node_03 = Rule$CFWS.parse( parser);
	                _stop_04 = (_node_03 == null);

	                //If parsed
	                if (!_stop_04){
	                    //Add to items
	                    _tmp_01.add(_node_03);
	                    //Inc count
					    _count_04++;
	                }
				} while (!_stop_04 && _count_04 < 1);
				
				if (_count_04 == 1)
				{
	                _nodes.addAll(_tmp_01);
				} else 
	                parser.index = _start_04;
	          
				if (parser.index > _start_03)
					_loop_03++;
				//Update count
				_count_03++;
			
			// 	If we should keep trying 	
			} while (_loop_03 > _count_03);
		}

		_result = (_count_01 == 1);

		if (_result)
		{
            //Add to list of items
            _items.addAll(_nodes);
            //If we got evertything
			_node = new Rule$dot_atom(parser.text.substring(_start, parser.index), _items);
		} else {
			// On failure any leading CFWS already added to _nodes is dropped with the list, and
			// the input position is left as it was before the call.
			parser.index = _start;
		}

		parser.pop("dot-atom", _result);
		return _node;
	}

}
