/*
 * Matches a single horizontal tab character (hex 09) through Terminal$NumericValue, passing both
 * its ABNF spelling and a matching regular expression. It wraps the match in a Rule$HTAB node, or
 * returns null with the index unchanged.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final  class Rule$HTAB extends Rule {
	private Rule$HTAB(String value, ArrayList<Rule> elements) {
		super(value, elements);
	}
	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}
	public static Rule$HTAB parse(ParserContext context) {
		context.push("HTAB");
		
		final int strpos = context.index;
		ArrayList<Rule> elements = new ArrayList<Rule>();
		
		ArrayList<Rule> elements1 = new ArrayList<Rule>();
		
		boolean res1 = true;
		int cnt1 = 0;
		int s1 = context.index;
		for (int i1 = 0; i1 < 1 && res1; i1++) {
		Rule elem = Terminal$NumericValue.parse(context, "%x09", "[\\x09]", 1);
		res1 = elem != null;
		
		if (res1) {
			elements1.add(elem);
			cnt1++;
		}
		}
		
		// cnt1 is 1 only when the terminal matched, so this check fails exactly when nothing was
		// consumed.
		if (cnt1 != 1) {
			res1 = false;
		}
		if (res1) {
			elements.addAll(elements1);
		} else {
			context.index = s1;
		}
		
		Rule ret = null;
		if (res1) {
			String strval = context.text.substring(strpos, context.index);
			ret = new Rule$HTAB(strval, elements);
		} else {
			context.index = strpos;
		}
		context.pop("HTAB", res1);
		return (Rule$HTAB) ret;
	}	
}
