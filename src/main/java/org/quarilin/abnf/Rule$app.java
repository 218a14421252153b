/*
 * Parses app as exactly one token, in the same shape as addrtype. The token's span becomes this
 * node's text and the token becomes its only child. A failed match restores context.index and
 * returns null.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$app extends Rule {
private Rule$app ( String str, ArrayList<Rule> list ) { super(str, list); }
@Override
public Object accept ( Visitor visitor ) { return visitor.visit(this); }
public static Rule$app parse ( ParserContext context ) {
	context.push("app");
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
	Rule$app rule$app = null;
	if ( parsed ) { rule$app = new Rule$app(context.text.substring(start, context.index), rules); }
	else context.index = start;
	// pop receives the same name that was passed to push, together with whether the parse
	// succeeded.
	context.pop("app", parsed);
	return rule$app;
}
}
