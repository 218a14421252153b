package org.quarilin.abnf;

import java.util.ArrayList;

/**
 * Parse node for dtext: one character from NO-WS-CTL, %d33-90 or %d94-126, tried in that order.
 */
public final class Rule$dtext extends Rule {	
	
	private Rule$dtext(String text, ArrayList<Rule> items) {
		super(text, items);
	}
	@Override
	public Object accept(Visitor visitor)
	{
		return visitor.visit(this);
	}

	/**
	 * Ordered choice: the first alternative that matches is kept, and later ones are not tried.
	 */
	public static Rule$dtext parse(ParserContext parser)
	{
		Rule$dtext _node = null;
		parser.push("dtext");
		boolean _result     = false;
		int _start          = parser.index;

        ArrayList<Rule> _items = new ArrayList<Rule>();
        ArrayList<Rule> _nodes = new ArrayList<Rule>();
        int  _count_01  = 0;
        boolean _stop_01 = false;
        do {
            //Try to parse
            Rule$NO_WS_CTL _node_01	= Rule$NO_WS_CTL.parse( parser);
			_stop_01 = (_node_01 == null);
	
			//If parsed
			if (!_stop_01)
			{
                //Add to items
                _nodes.add( _node_01);
                //Inc count
				_count_01++;
			}
		} while (!_stop_01 && _count_01 < 1);

		_result = (_count_01 == 1);

		if (_result)
		{
            //Add to list of items
            _items.addAll(_nodes);
            //If we got evertything
			_node = new Rule$dtext(parser.text.substring(_start, parser.index), _items);
		} else {
			// Each alternative starts again from _start. _nodes can be shared because a failed
			// attempt never adds to it.
			parser.index = _start;
			int  _count_02  = 0;
            boolean _stop_02 = false;
            // Decimal 33-90 is 0x21-0x5A, matching the pattern. Together with 94-126 below, codes
            // 91-93 are left out.
            do {
                //Try to parse
                Terminal$NumericValue _node_03	= Terminal$NumericValue.parse(parser, "%d33-90", "[\\x21-\\x5a]", 1);
                _stop_02 = (_node_03 == null);

                //If parsed
                if (!_stop_02)
                {
                    //Add to items
                    _nodes.add( _node_03);
                    //Inc count
                    _count_02++;
                }
			} while (!_stop_02 && _count_02 < 1);

			_result = (_count_02 == 1);

			if (_result)
			{
                //Add to list of items
                _items.addAll(_nodes);
                //If we got evertything
				_node = new Rule$dtext(parser.text.substring(_start, parser.index), _items);
			} else {
				parser.index = _start;
				int  _count_03  = 0;
                boolean _stop_03 = false;
                do {
                    //Try to parse
                    Terminal$NumericValue _node_05	= Terminal$NumericValue.parse(parser, "%d94-126", "[\\x5e-\\x7e]", 1);
                    _stop_03 = (_node_05 == null);

                    //If parsed
                    if (!_stop_03)
                    {
                        //Add to items
                        _nodes.add( _node_05);
                        //Inc count
                        _count_03++;
                    }
				} while (!_stop_03 && _count_03 < 1);

				_result = (_count_03 == 1);

				if (_result)
				{
                    //Add to list of items
                    _items.addAll(_nodes);
                    //If we got evertything
					_node = new Rule$dtext(parser.text.substring(_start, parser.index), _items);
				} else {
					// No alternative matched: the index is back at _start and null is returned.
					parser.index = _start;
				}
			 }
		}

		parser.pop("dtext", _result);
		return _node;
	}

}
