/*
 * Matches one hexadecimal digit: a DIGIT match, or else one of the strings "A" through "F", tried
 * in that order. Every alternative starts from the same index because a failed one restores
 * context.index. The first success stops the chain, since each later block is guarded by !res1.
 * The result node holds the consumed text and one child element, or is null with the index back at
 * its start.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final  class Rule$HEXDIG extends Rule {
	private Rule$HEXDIG(String value, ArrayList<Rule> elements) {
		super(value, elements);
	}
	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}
	public static Rule$HEXDIG parse(ParserContext context) {
		context.push("HEXDIG");
		
		final int strpos = context.index;
		ArrayList<Rule> elements = new ArrayList<Rule>();
		
		ArrayList<Rule> elements1 = new ArrayList<Rule>();
		
		boolean res1 = true;
		int cnt1 = 0;
		int s1 = context.index;
		for (int i1 = 0; i1 < 1 && res1; i1++) {
		Rule elem = Rule$DIGIT.parse(context);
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
			elements.addAll(elements1);
		} else {
			context.index = s1;
		}
		// From here on, res1 means "some alternative matched"; each letter block overwrites it
		// with its own outcome.
		if (! res1) {
		
		ArrayList<Rule> elements2 = new ArrayList<Rule>();
		
		boolean res2 = true;
		int cnt2 = 0;
		int s2 = context.index;
		for (int i2 = 0; i2 < 1 && res2; i2++) {
		Rule elem = Terminal$StringValue.parse(context, "A");
		res2 = elem != null;
		
		if (res2) {
			elements2.add(elem);
			cnt2++;
		}
		}
		
		// For example, with input "C" the DIGIT match fails, "A" fails here and "B" fails in the
		// next block, and the "C" block then sets res1 true, so "D" through "F" are skipped.
		res1 = cnt2 == 1;
		if (res1) {
			elements.addAll(elements2);
		} else {
			context.index = s2;
		}
		}
		if (! res1) {
		
		ArrayList<Rule> elements3 = new ArrayList<Rule>();
		
		boolean res3 = true;
		int cnt3 = 0;
		int s3 = context.index;
		for (int i3 = 0; i3 < 1 && res3; i3++) {
		Rule elem = Terminal$StringValue.parse(context, "B");
		res3 = elem != null;
		
		if (res3) {
			elements3.add(elem);
			cnt3++;
		}
		}
		
		res1 = cnt3 == 1;
		if (res1) {
			elements.addAll(elements3);
		} else {
			context.index = s3;
		}
		}
		if (! res1) {
		
		ArrayList<Rule> elements4 = new ArrayList<Rule>();
		
		boolean res4 = true;
		int cnt4 = 0;
		int s4 = context.index;
		for (int i4 = 0; i4 < 1 && res4; i4++) {
		Rule elem = Terminal$StringValue.parse(context, "C");
		res4 = elem != null;
		
		if (res4) {
			elements4.add(elem);
			cnt4++;
		}
		}
		
		res1 = cnt4 == 1;
		if (res1) {
			elements.addAll(elements4);
		} else {
			context.index = s4;
		}
		}
		if (! res1) {
		
		ArrayList<Rule> elements5 = new ArrayList<Rule>();
		
		boolean res5 = true;
		int cnt5 = 0;
		int s5 = context.index;
		for (int i5 = 0; i5 < 1 && res5; i5++) {
		Rule elem = Terminal$StringValue.parse(context, "D");
		res5 = elem != null;
		
		if (res5) {
			elements5.add(elem);
			cnt5++;
		}
		}
		
		res1 = cnt5 == 1;
		if (res1) {
			elements.addAll(elements5);
		} else {
			context.index = s5;
		}
		}
		if (! res1) {
		
		ArrayList<Rule> elements6 = new ArrayList<Rule>();
		
		boolean res6 = true;
		int cnt6 = 0;
		int s6 = context.index;
		for (int i6 = 0; i6 < 1 && res6; i6++) {
		Rule elem = Terminal$StringValue.parse(context, "E");
		res6 = elem != null;
		
		if (res6) {
			elements6.add(elem);
			cnt6++;
		}
		}
		
		res1 = cnt6 == 1;
		if (res1) {
			elements.addAll(elements6);
		} else {
			context.index = s6;
		}
		}
		if (! res1) {
		
		ArrayList<Rule> elements7 = new ArrayList<Rule>();
		
		boolean res7 = true;
		int cnt7 = 0;
		int s7 = context.index;
		for (int i7 = 0; i7 < 1 && res7; i7++) {
		Rule elem = Terminal$StringValue.parse(context, "F");
		res7 = elem != null;
		
		if (res7) {
			elements7.add(elem);
			cnt7++;
		}
		}
		
		res1 = cnt7 == 1;
		if (res1) {
			elements.addAll(elements7);
		} else {
			context.index = s7;
		}
		}
		
		// On success exactly one child was added, from whichever alternative matched first.
		Rule ret = null;
		if (res1) {
			String strval = context.text.substring(strpos, context.index);
			ret = new Rule$HEXDIG(strval, elements);
		} else {
			context.index = strpos;
		}
		// pop is paired with the push at entry and is called on both outcomes.
		context.pop("HEXDIG", res1);
		return (Rule$HEXDIG) ret;
	}	
}
