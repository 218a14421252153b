/*
 * Parses alpha-numeric as a choice between ALPHA and DIGIT at the current context position. A
 * match produces a node with exactly one child; otherwise the result is null.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$alpha_numeric extends Rule {
private Rule$alpha_numeric ( String str, ArrayList<Rule> list ) { super(str, list); }
@Override
public Object accept ( Visitor visitor ) { return visitor.visit(this); }
public static Rule$alpha_numeric parse ( ParserContext context ) {
	context.push("alpha-numeric");
	boolean parsed;
	int start = context.index;
	ArrayList<Rule> rules = new ArrayList<Rule>();
	{
		ArrayList<Rule> elements = new ArrayList<Rule>();
		int elementStart = context.index;
	{
		int count = 0;
		for ( int i = 0; i < 1; i++ ) {
			Rule$ALPHA rule$ALPHA$0 = Rule$ALPHA.parse(context);
			if ( rule$ALPHA$0 != null ) { elements.add(rule$ALPHA$0); count++; }
			else break;
		}
		parsed = count == 1;
	}
		if ( parsed ) rules.addAll(elements);
		else context.index = elementStart;
	}
	// alternative: DIGIT
	if ( !parsed ) {
	{
		// This alternative runs only when ALPHA failed and elementStart has restored the index, so
		// DIGIT is tried from the same position. For input "7", ALPHA fails and DIGIT supplies the
		// single child.
		ArrayList<Rule> elements = new ArrayList<Rule>();
		int elementStart = context.index;
	{
		int count = 0;
		for ( int i = 0; i < 1; i++ ) {
			Rule$DIGIT rule$DIGIT$0 = Rule$DIGIT.parse(context);
			if ( rule$DIGIT$0 != null ) { elements.add(rule$DIGIT$0); count++; }
			else break;
		}
		parsed = count == 1;
	}
		if ( parsed ) rules.addAll(elements);
		else context.index = elementStart;
	}
	}
	Rule$alpha_numeric rule$alpha_numeric = null;
	// When both alternatives fail, parsed is false and the index returns to start.
	if ( parsed ) { rule$alpha_numeric = new Rule$alpha_numeric(context.text.substring(start, context.index), rules); }
	else context.index = start;
	context.pop("alpha-numeric", parsed);
	return rule$alpha_numeric;
}
}
