/*
 * Parses the host production as an ordered choice of IP-literal, IPv4address and reg-name against
 * a shared ParserContext, whose index is the cursor into context.text. Each alternative is tried
 * from the same position, and the first one that returns non-null wins. On success the node keeps
 * the matched substring plus the winning child; on failure the cursor is put back and null is
 * returned. Calls to push and pop bracket each parse with the rule name.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$host extends Rule {
	private Rule$host(final String text, final ArrayList<Rule> children) {
		super(text, children);
	}
	
	public Object accept(Visitor v){
		return v.visit(this);
	}
	
	// host = IP-literal / IPv4address / reg-name
	public static Rule$host parse(ParserContext context) {
		context.push("host");
		final int original = context.index;
		Rule$host element = null;
		boolean success;
		final ArrayList<Rule> e = new ArrayList<Rule>();
		{
			final ArrayList<Rule$IP_literal> items = new ArrayList<Rule$IP_literal>();
			final int start = context.index;
			for (int n = 0; n < 1; n++) {
				final Rule$IP_literal item = Rule$IP_literal.parse(context);
				if (item!=null) items.add(item);
				else break;
			}
			success = items.size()==1;
			if (success) {
				e.addAll(items);
			} else {
				context.index = start;
			}
		}
		// Runs only when IP-literal failed. Because the choice is ordered, a success here means
		// reg-name below is never tried, even where it could have matched more input.
		if (!success) {
			final ArrayList<Rule$IPv4address> items = new ArrayList<Rule$IPv4address>();
			final int start = context.index;
			for (int n = 0; n < 1; n++) {
				final Rule$IPv4address item = Rule$IPv4address.parse(context);
				if (item!=null) items.add(item);
				else break;
			}
			success = items.size()==1;
			if (success) {
				e.addAll(items);
			} else {
				context.index = start;
			}
		}
		if (!success) {
			final ArrayList<Rule$reg_name> items = new ArrayList<Rule$reg_name>();
			final int start = context.index;
			for (int n = 0; n < 1; n++) {
				final Rule$reg_name item = Rule$reg_name.parse(context);
				if (item!=null) items.add(item);
				else break;
			}
			success = items.size()==1;
			if (success) {
				e.addAll(items);
			} else {
				context.index = start;
			}
		}
		if (success) {
			element = new Rule$host(context.text.substring(original, context.index), e);
		} else {
			context.index = original;
		}
		context.pop("host", success);
		return element;
	}
}
