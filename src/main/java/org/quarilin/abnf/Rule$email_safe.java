/*
 * Matches one email-safe character by trying six single-character numeric ranges in order and
 * taking the first that matches. Each failing branch resets the index to _start before the next is
 * tried, so every alternative starts from the same position. The node holds the one matched
 * terminal and its one-character text, or the result is null when none match.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$email_safe extends Rule {	
	
	private Rule$email_safe(String text, ArrayList<Rule> items) {
		super(text, items);
	}
	@Override
	public Object accept(Visitor visitor)
	{
		return visitor.visit(this);
	}

	/**
	 * The ranges %x01-09, %x0B-0C, %x0E-27, %x2A-3B, %x3D and %x3F-FF do not overlap, so their
	 * order changes only how many are tried, not which one matches. Values left out of all of
	 * them, for example 0x00, 0x0A, 0x0D, 0x28, 0x29, 0x3C and 0x3E, fail every branch.
	 */
	public static Rule$email_safe parse(ParserContext parser)
	{
		Rule$email_safe _node = null;
		parser.push("email-safe");
		boolean _result     = false;
		int _start          = parser.index;

        ArrayList<Rule> _items = new ArrayList<Rule>();
        ArrayList<Rule> _nodes = new ArrayList<Rule>();
        // First alternative; a match here builds the node at once, and none of the nested else
        // branches run.
        int  _count_01  = 0;
        boolean _stop_01 = false;
        do {
            //Try to parse
            Terminal$NumericValue _node_01	= Terminal$NumericValue.parse(parser, "%x01-09", "[\\x01-\\x09]", 1);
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
			_node = new Rule$email_safe(parser.text.substring(_start, parser.index), _items);
		} else {
			// Reset before the next alternative in case the failed terminal moved the index.
			// _nodes is still empty at this point, since only a match adds to it.
			parser.index = _start;
			int  _count_02  = 0;
            boolean _stop_02 = false;
            do {
                //Try to parse
                Terminal$NumericValue _node_03	= Terminal$NumericValue.parse(parser, "%x0B-0C", "[\\x0B-\\x0C]", 1);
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
				_node = new Rule$email_safe(parser.text.substring(_start, parser.index), _items);
			} else {
				parser.index = _start;
				// Example: a character with value 0x20 fails the first two ranges and is taken
				// here by %x0E-27.
				int  _count_03  = 0;
                boolean _stop_03 = false;
                do {
                    //Try to parse
                    Terminal$NumericValue _node_05	= Terminal$NumericValue.parse(parser, "%x0E-27", "[\\x0E-\\x27]", 1);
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
					_node = new Rule$email_safe(parser.text.substring(_start, parser.index), _items);
				} else {
					parser.index = _start;
					// This range covers 0x2A to 0x3B and skips 0x28 and 0x29, which fall between
					// the third and fourth ranges.
					int  _count_04  = 0;
                    boolean _stop_04 = false;
                    do {
                        //Try to parse
                        Terminal$NumericValue _node_07	= Terminal$NumericValue.parse(parser, "%x2A-3B", "[\\x2A-\\x3B]", 1);
                        _stop_04 = (_node_07 == null);

                        //If parsed
                        if (!_stop_04)
                        {
                            //Add to items
                            _nodes.add( _node_07);
                            //Inc count
                            _count_04++;
                        }
					} while (!_stop_04 && _count_04 < 1);

					_result = (_count_04 == 1);

					if (_result)
					{
                        //Add to list of items
                        _items.addAll(_nodes);
                        //If we got evertything
						_node = new Rule$email_safe(parser.text.substring(_start, parser.index), _items);
					} else {
						parser.index = _start;
						// A single value, 0x3D, sitting between the excluded 0x3C and 0x3E.
						int  _count_05  = 0;
                        boolean _stop_05 = false;
                        do {
                            //Try to parse
                            Terminal$NumericValue _node_09	= Terminal$NumericValue.parse(parser, "%x3D", "[\\x3D]", 1);
                            _stop_05 = (_node_09 == null);

                            //If parsed
                            if (!_stop_05)
                            {
                                //Add to items
                                _nodes.add( _node_09);
                                //Inc count
                                _count_05++;
                            }
						} while (!_stop_05 && _count_05 < 1);

						_result = (_count_05 == 1);

						if (_result)
						{
                            //Add to list of items
                            _items.addAll(_nodes);
                            //If we got evertything
							_node = new Rule$email_safe(parser.text.substring(_start, parser.index), _items);
						} else {
							parser.index = _start;
							// Last alternative, covering 0x3F up to 0xFF; only if it also fails
							// does the rule fail.
							int  _count_06  = 0;
                            boolean _stop_06 = false;
                            do {
                                //Try to parse
                                Terminal$NumericValue _node_11	= Terminal$NumericValue.parse(parser, "%x3F-FF", "[\\x3F-\\xFF]", 1);
                                _stop_06 = (_node_11 == null);

                                //If parsed
                                if (!_stop_06)
                                {
                                    //Add to items
                                    _nodes.add( _node_11);
                                    //Inc count
                                    _count_06++;
                                }
							} while (!_stop_06 && _count_06 < 1);

							_result = (_count_06 == 1);

							if (_result)
							{
                                //Add to list of items
                                _items.addAll(_nodes);
                                //If we got evertything
								_node = new Rule$email_safe(parser.text.substring(_start, parser.index), _items);
							} else {
								// All six branches failed, so the index is put back at _start and
								// _node stays null.
								parser.index = _start;
							}
						 }
					}
				}
			}
		}

		// pop receives the outcome of whichever branch decided the match, whether a match or the
		// final failure.
		parser.pop("email-safe", _result);
		return _node;
	}

}
