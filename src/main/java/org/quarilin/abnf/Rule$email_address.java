package org.quarilin.abnf;

import java.util.ArrayList;

/**
 * Parse node for email-address: address-and-comment, dispname-and-address or addr-spec, tried in
 * that order.
 */
public final class Rule$email_address extends Rule {	
	
	private Rule$email_address(String text, ArrayList<Rule> items) {
		super(text, items);
	}
	@Override
	public Object accept(Visitor visitor)
	{
		return visitor.visit(this);
	}

	/**
	 * Keeps the first alternative that matches, not the longest one. Reordering the three can
	 * therefore change which node is built and how much input is consumed. On total failure it
	 * returns null with the index at _start.
	 */
	public static Rule$email_address parse(ParserContext parser)
	{
		Rule$email_address _node = null;
		parser.push("email-address");
		boolean _result     = false;
		int _start          = parser.index;

        ArrayList<Rule> _items = new ArrayList<Rule>();
        ArrayList<Rule> _nodes = new ArrayList<Rule>();
        int  _count_01  = 0;
        boolean _stop_01 = false;
        do {
            //Try to parse
            Rule$address_and_comment _node_01	= Rule$address_and_comment.parse( parser);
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

		// If this fails, _nodes is still empty, so later alternatives add onto a clean list.
		_result = (_count_01 == 1);

		if (_result)
		{
            //Add to list of items
            _items.addAll(_nodes);
            //If we got evertything
			_node = new Rule$email_address(parser.text.substring(_start, parser.index), _items);
		} else {
			// Rewind before the next alternative so it sees the same input the failed one did.
			parser.index = _start;
			int  _count_02  = 0;
            boolean _stop_02 = false;
            do {
                //Try to parse
                Rule$dispname_and_address _node_03	= Rule$dispname_and_address.parse( parser);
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
				_node = new Rule$email_address(parser.text.substring(_start, parser.index), _items);
			} else {
				parser.index = _start;
				int  _count_03  = 0;
                boolean _stop_03 = false;
                do {
                    //Try to parse
                    Rule$addr_spec _node_05	= Rule$addr_spec.parse( parser);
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
					_node = new Rule$email_address(parser.text.substring(_start, parser.index), _items);
				} else {
					parser.index = _start;
				}
			 }
		}

		parser.pop("email-address", _result);
		return _node;
	}

}
