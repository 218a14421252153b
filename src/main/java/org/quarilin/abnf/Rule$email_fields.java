/*
 * Parses zero or more consecutive email-field entries and collects them under one node. It never
 * fails: with no field present it still returns a node with empty text and no items, and pops with
 * true.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$email_fields extends Rule {	
	
	private Rule$email_fields(String text, ArrayList<Rule> items) {
		super(text, items);
	}
	@Override
	public Object accept(Visitor visitor)
	{
		return visitor.visit(this);
	}

	public static Rule$email_fields parse(ParserContext parser)
	{
		Rule$email_fields _node = null;
		parser.push("email-fields");
		int _start          = parser.index;

        ArrayList<Rule> _items = new ArrayList<Rule>();
        ArrayList<Rule> _nodes = new ArrayList<Rule>();
        int  _count_00  = 0;
        int  _loop_00   = 0;
        boolean _stop_00 = false;
        do {
            int _start_01  = parser.index;
            ArrayList<Rule> _tmp_00 = new ArrayList<Rule>();

            int  _count_03  = 0;
            boolean _stop_03 = false;
            do {
                //Try to parse
                Rule$email_field _node_04	= Rule$email_field.parse( parser);
                _stop_03 = (_node_04 == null);
        
                //If parsed
                if (!_stop_03)
                {
                    //Add to items
                    _tmp_00.add( _node_04);
                    //Inc count
                    _count_03++;
                }
            } while (!_stop_03 && _count_03 < 1);

            // _stop_00 is true when a field matched, and only then is the field kept; otherwise
            // the index goes back to _start_01.
            _stop_00 = (_count_03 == 1 );
            if (_stop_00)
			{
                _nodes.addAll(_tmp_00);
			} else 
                parser.index = _start_01;
        
			// The loop continues while every pass has advanced the index, keeping _loop_00 equal
			// to _count_00. The first pass that consumes nothing ends it, so a pass without
			// progress cannot repeat forever.
			if (parser.index > _start_01)
				_loop_00++;
			//Update count
			_count_00++;
		
		// 	If we should keep trying	
		} while (_loop_00 == _count_00);

        //Add to list of items
        _items.addAll(_nodes);
		_node = new Rule$email_fields(parser.text.substring(_start, parser.index), _items);

		parser.pop("email-fields", true);
		return _node;
	}

}
