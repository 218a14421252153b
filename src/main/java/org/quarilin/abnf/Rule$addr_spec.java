/*
 * Recognizes local-part, then "@", then domain at the current position of a ParserContext, and
 * returns a Rule$addr_spec whose text is the matched span and whose children are the three parsed
 * elements. Each element is tried only if every earlier one succeeded. Any failure rewinds
 * context.index to where parsing began and yields null. push and pop bracket the attempt with the
 * rule name and its outcome.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$addr_spec extends Rule {
private Rule$addr_spec ( String str, ArrayList<Rule> list ) { super(str, list); }
@Override
public Object accept ( Visitor visitor ) { return visitor.visit(this); }
public static Rule$addr_spec parse ( ParserContext context ) {
	context.push("addr-spec");
	boolean parsed;
	int start = context.index;
	ArrayList<Rule> rules = new ArrayList<Rule>();
	{
		ArrayList<Rule> elements = new ArrayList<Rule>();
		int elementStart = context.index;
	{
		int count = 0;
		// The loop runs at most once and encodes an exactly-one repetition, so count ends at 1 on
		// a match and at 0 otherwise.
		for ( int i = 0; i < 1; i++ ) {
			Rule$local_part rule$local_part$0 = Rule$local_part.parse(context);
			if ( rule$local_part$0 != null ) { elements.add(rule$local_part$0); count++; }
			else break;
		}
		parsed = count == 1;
	}
		if ( parsed ) rules.addAll(elements);
		else context.index = elementStart;
	}
	if ( parsed ) {
	{
		ArrayList<Rule> elements = new ArrayList<Rule>();
		int elementStart = context.index;
	{
		int count = 0;
		for ( int i = 0; i < 1; i++ ) {
			Terminal$StringValue terminal$StringValue$0 = Terminal$StringValue.parse(context, "@");
			if ( terminal$StringValue$0 != null ) { elements.add(terminal$StringValue$0); count++; }
			else break;
		}
		parsed = count == 1;
	}
		if ( parsed ) rules.addAll(elements);
		else context.index = elementStart;
	}
	if ( parsed ) {
	{
		ArrayList<Rule> elements = new ArrayList<Rule>();
		int elementStart = context.index;
	{
		int count = 0;
		for ( int i = 0; i < 1; i++ ) {
			Rule$domain rule$domain$0 = Rule$domain.parse(context);
			if ( rule$domain$0 != null ) { elements.add(rule$domain$0); count++; }
			else break;
		}
		parsed = count == 1;
	}
		if ( parsed ) rules.addAll(elements);
		else context.index = elementStart;
	}
	}
	}
	Rule$addr_spec rule$addr_spec = null;
	if ( parsed ) { rule$addr_spec = new Rule$addr_spec(context.text.substring(start, context.index), rules); }
	else context.index = start;
	context.pop("addr-spec", parsed);
	return rule$addr_spec;
}
}
