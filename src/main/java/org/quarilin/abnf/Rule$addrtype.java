/*
 * Parses addrtype as exactly one token. It delegates to Rule$token.parse and wraps the token as
 * its only child. When no token is found, it rewinds context.index and returns null, and the
 * outcome is reported to context.pop.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$addrtype extends Rule {
private Rule$addrtype ( String str, ArrayList<Rule> list ) { super(str, list); }
@Override
public Object accept ( Visitor visitor ) { return visitor.visit(this); }
public static Rule$addrtype parse ( ParserContext context ) {
	context.push("addrtype");
	boolean parsed;
	int start = context.index;
	ArrayList<Rule> rules = new ArrayList<Rule>();
	{
		ArrayList<Rule> elements = new ArrayList<Rule>();
		int elementStart = context.index;
	{
		int count = 0;
		for ( int i = 0; i < 1; i++ ) {
			Rule$token rule$token$0 = Rule$token.parse(context);
			if ( rule$token$0 != null ) { elements.add(rule$token$0); count++; }
			else break;
		}
		parsed = count == 1;
	}
		if ( parsed ) rules.addAll(elements);
		else context.index = elementStart;
	}
	Rule$addrtype rule$addrtype = null;
	// Nothing is consumed before the token, so this text is the same span as the token's own text.
	if ( parsed ) { rule$addrtype = new Rule$addrtype(context.text.substring(start, context.index), rules); }
	else context.index = start;
	context.pop("addrtype", parsed);
	return rule$addrtype;
}
}
