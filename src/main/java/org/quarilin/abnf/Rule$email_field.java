/*
 * Parses one email-field line: the character given by %x65, an equals sign, an email-address, then
 * a CRLF, in that fixed order. Each step runs only while _result is still true, so the first part
 * that fails skips all later ones. A full match yields a node whose text spans all four parts; any
 * failure returns null with the index back at the start.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$email_field extends Rule {	
	
	private Rule$email_field(String text, ArrayList<Rule> items) {
		super(text, items);
	}
	@Override
	public Object accept(Visitor visitor)
	{
		return visitor.visit(this);
	}

	public static Rule$email_field parse(ParserContext parser)
	{
		Rule$email_field _node = null;
		parser.push("email-field");
		boolean _result     = false;
		int _start          = parser.index;

        ArrayList<Rule> _items = new ArrayList<Rule>();
        ArrayList<Rule> _nodes = new ArrayList<Rule>();
        // Each part uses a do-while that stops after one match, so every part is required exactly
        // once.
        int  _count_01  = 0;
        boolean _stop_01 = false;
        do {
            //Try to parse
            Terminal$NumericValue _node_01	= Terminal$NumericValue.parse(parser, "%x65", "[\\x65]", 1);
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
            int  _count_03  = 0;
            boolean _stop_03 = false;
            do {
                //Try to parse
                Terminal$StringValue _node_04	= Terminal$StringValue.parse(parser, "=");
                _stop_03 = (_node_04 == null);
        
                //If parsed
                if (!_stop_03)
                {
                    //Add to items
                    _nodes.add( _node_04);
                    //Inc count
                    _count_03++;
                }
            } while (!_stop_03 && _count_03 < 1);

            _result = (_count_03 == 1);
           
		}

		// The address may take any form that email-address tries. When it fails, email-address has
		// already restored the index to where it was before the call.
		if (_result)
		{
            int  _count_05  = 0;
            boolean _stop_05 = false;
            do {
                //Try to parse
                Rule$email_address _node_06	= Rule$email_address.parse( parser);
                _stop_05 = (_node_06 == null);
        
                //If parsed
                if (!_stop_05)
                {
                    //Add to items
                    _nodes.add( _node_06);
                    //Inc count
                    _count_05++;
                }
            } while (!_stop_05 && _count_05 < 1);

            _result = (_count_05 == 1);
           
		}

		// The field must end with CRLF, so text whose address parses but has no line ending is
		// rejected here as a whole.
		if (_result)
		{
            int  _count_07  = 0;
            boolean _stop_07 = false;
            do {
                //Try to parse
                Rule$CRLF _node_08	= Rule$CRLF.parse( parser);
                _stop_07 = (_node_08 == null);
        
                //If parsed
                if (!_stop_07)
                {
                    //Add to items
                    _nodes.add( _node_08);
                    //Inc count
                    _count_07++;
                }
            } while (!_stop_07 && _count_07 < 1);

            _result = (_count_07 == 1);
           
		}

		if (_result)
		{
            //Add to list of items
            _items.addAll(_nodes);
            //If we got evertything
			_node = new Rule$email_field(parser.text.substring(_start, parser.index), _items);
		} else {
			// Nodes already gathered from the parts that did match are discarded along with
			// _nodes, and the index returns to _start.
			parser.index = _start;
		}

		parser.pop("email-field", _result);
		return _node;
	}

}
