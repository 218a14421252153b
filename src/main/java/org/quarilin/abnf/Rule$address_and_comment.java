/*
 * Matches an address followed by a parenthesised comment: addr-spec, one or more SP, "(", one or
 * more email-safe, then ")". The five elements run in order inside nested if ( parsed ) blocks, so
 * the first failure skips the rest. A failure anywhere undoes the whole match by resetting
 * context.index to start and returning null. The rules list gets one child for addr-spec, one for
 * each SP, one for each parenthesis and one for each email-safe match.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$address_and_comment extends Rule {
private Rule$address_and_comment ( String str, ArrayList<Rule> list ) { super(str, list); }
@Override
public Object accept ( Visitor visitor ) { return visitor.visit(this); }
public static Rule$address_and_comment parse ( ParserContext context ) {
	context.push("address-and-comment");
	boolean parsed;
	int start = context.index;
	ArrayList<Rule> rules = new ArrayList<Rule>();
	{
		ArrayList<Rule> elements = new ArrayList<Rule>();
		int elementStart = context.index;
	{
		int count = 0;
		for ( int i = 0; i < 1; i++ ) {
			Rule$addr_spec rule$addr_spec$0 = Rule$addr_spec.parse(context);
			if ( rule$addr_spec$0 != null ) { elements.add(rule$addr_spec$0); count++; }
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
		// one or more SP
		int count = 0;
		// found stops both the first pass and the while loop at the first SP that fails. Each
		// space becomes its own child, so three spaces leave count at 3.
		boolean found = true;
		for ( int i = 0; i < 1 && found; i++ ) {
			Rule$SP rule$SP$0 = Rule$SP.parse(context);
			if ( rule$SP$0 != null ) { elements.add(rule$SP$0); count++; }
			else found = false;
		}
		while ( found ) {
			Rule$SP rule$SP$2 = Rule$SP.parse(context);
			if ( rule$SP$2 != null ) { elements.add(rule$SP$2); count++; }
			else found = false;
		}
		// Zero spaces fails the sequence, so an address followed directly by "(" is rejected.
		parsed = count >= 1;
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
			Terminal$StringValue terminal$StringValue$0 = Terminal$StringValue.parse(context, "(");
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
		// one or more email-safe
		int count = 0;
		boolean found = true;
		for ( int i = 0; i < 1 && found; i++ ) {
			Rule$email_safe rule$email_safe$0 = Rule$email_safe.parse(context);
			if ( rule$email_safe$0 != null ) { elements.add(rule$email_safe$0); count++; }
			else found = false;
		}
		// email-safe is consumed greedily with no backtracking. If email-safe could also match
		// ")", the closing parenthesis would be swallowed here and the last element would then
		// fail.
		while ( found ) {
			Rule$email_safe rule$email_safe$2 = Rule$email_safe.parse(context);
			if ( rule$email_safe$2 != null ) { elements.add(rule$email_safe$2); count++; }
			else found = false;
		}
		parsed = count >= 1;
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
			Terminal$StringValue terminal$StringValue$2 = Terminal$StringValue.parse(context, ")");
			if ( terminal$StringValue$2 != null ) { elements.add(terminal$StringValue$2); count++; }
			else break;
		}
		parsed = count == 1;
	}
		if ( parsed ) rules.addAll(elements);
		else context.index = elementStart;
	}
	}
	}
	}
	}
	Rule$address_and_comment rule$address_and_comment = null;
	// On success the node's text spans from the start of the address through the closing
	// parenthesis.
	if ( parsed ) { rule$address_and_comment = new Rule$address_and_comment(context.text.substring(start, context.index), rules); }
	else context.index = start;
	context.pop("address-and-comment", parsed);
	return rule$address_and_comment;
}
}
