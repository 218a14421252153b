/*
 * Parses a fixed sequence: an m1 match, exactly three groups of "." followed by decimal_uchar, a
 * "/", a ttl match, and then an optional "/" followed by an integer. Each required step runs only
 * if all earlier ones succeeded, and each appends its children to elements1. If any required step
 * fails, the index returns to the start and null is returned. The rule name pushed and popped is
 * "IP4-multicast".
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final  class Rule$IP4_multicast extends Rule {
	private Rule$IP4_multicast(String value, ArrayList<Rule> elements) {
		super(value, elements);
	}
	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}
	public static Rule$IP4_multicast parse(ParserContext context) {
		context.push("IP4-multicast");
		
		final int strpos = context.index;
		ArrayList<Rule> elements = new ArrayList<Rule>();
		
		ArrayList<Rule> elements1 = new ArrayList<Rule>();
		
		boolean res1 = true;
		int cnt1 = 0;
		int s1 = context.index;
		for (int i1 = 0; i1 < 1 && res1; i1++) {
		Rule elem = Rule$m1.parse(context);
		res1 = elem != null;
		
		if (res1) {
			elements1.add(elem);
			cnt1++;
		}
		}
		
		if (cnt1 != 1) {
			res1 = false;
		}
		if (res1) {
		
		boolean res2 = true;
		int cnt2 = 0;
		// Each group must consume both "." and decimal_uchar; a dot with no value after it is
		// rewound to s2 and stays unconsumed, which also stops the loop.
		for (int i2 = 0; i2 < 3 && res2; i2++) {
		int start2 = context.index;
		
		ArrayList<Rule> elements2 = new ArrayList<Rule>();
		
		int s2 = context.index;
		boolean res3 = true;
		int cnt3 = 0;
		for (int i3 = 0; i3 < 1 && res3; i3++) {
		Rule elem = Terminal$StringValue.parse(context, ".");
		res3 = elem != null;
		
		if (res3) {
			elements2.add(elem);
			cnt3++;
		}
		}
		
		if (cnt3 != 1) {
			res3 = false;
		}
		if (res3) {
		
		boolean res4 = true;
		int cnt4 = 0;
		for (int i4 = 0; i4 < 1 && res4; i4++) {
		Rule elem = Rule$decimal_uchar.parse(context);
		res4 = elem != null;
		
		if (res4) {
			elements2.add(elem);
			cnt4++;
		}
		}
		
		res3 = cnt4 == 1;
		}
		
		if (res3) {
			elements1.addAll(elements2);
		} else {
			context.index = s2;
		}
		
		if (context.index > start2) {
			cnt2 += 1;
		}
		res2 = cnt2 > i2;
		}
		// For example, with only two dotted groups cnt2 ends at 2, res1 becomes false, and none of
		// the later steps is tried.
		res1 = cnt2 == 3;
		}
		if (res1) {
		
		boolean res5 = true;
		int cnt5 = 0;
		for (int i5 = 0; i5 < 1 && res5; i5++) {
		Rule elem = Terminal$StringValue.parse(context, "/");
		res5 = elem != null;
		
		if (res5) {
			elements1.add(elem);
			cnt5++;
		}
		}
		
		res1 = cnt5 == 1;
		}
		if (res1) {
		
		boolean res6 = true;
		int cnt6 = 0;
		for (int i6 = 0; i6 < 1 && res6; i6++) {
		Rule elem = Rule$ttl.parse(context);
		res6 = elem != null;
		
		if (res6) {
			elements1.add(elem);
			cnt6++;
		}
		}
		
		res1 = cnt6 == 1;
		}
		if (res1) {
		
		// optional trailing "/" integer
		boolean res7 = true;
		int cnt7 = 0;
		for (int i7 = 0; i7 < 1 && res7; i7++) {
		int start7 = context.index;
		
		ArrayList<Rule> elements7 = new ArrayList<Rule>();
		
		int s7 = context.index;
		boolean res8 = true;
		int cnt8 = 0;
		for (int i8 = 0; i8 < 1 && res8; i8++) {
		Rule elem = Terminal$StringValue.parse(context, "/");
		res8 = elem != null;
		
		if (res8) {
			elements7.add(elem);
			cnt8++;
		}
		}
		
		if (cnt8 != 1) {
			res8 = false;
		}
		if (res8) {
		
		boolean res9 = true;
		int cnt9 = 0;
		for (int i9 = 0; i9 < 1 && res9; i9++) {
		Rule elem = Rule$integer.parse(context);
		res9 = elem != null;
		
		if (res9) {
			elements7.add(elem);
			cnt9++;
		}
		}
		
		res8 = cnt9 == 1;
		}
		
		if (res8) {
			elements1.addAll(elements7);
		} else {
			// If "/" matched but integer failed, the slash is given back and res1 is untouched, so
			// the rule still succeeds and ends just before that slash.
			context.index = s7;
		}
		
		if (context.index > start7) {
			cnt7 += 1;
		}
		res7 = cnt7 > i7;
		}
		}
		
		if (res1) {
			elements.addAll(elements1);
		} else {
			context.index = s1;
		}
		
		Rule ret = null;
		if (res1) {
			// The value runs from strpos to the end of the last consumed step, and includes the
			// optional tail only when that tail matched.
			String strval = context.text.substring(strpos, context.index);
			ret = new Rule$IP4_multicast(strval, elements);
		} else {
			context.index = strpos;
		}
		context.pop("IP4-multicast", res1);
		return (Rule$IP4_multicast) ret;
	}	
}
