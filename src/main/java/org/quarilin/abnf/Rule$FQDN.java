/*
 * Parses a run of at least four characters from the shared ParserContext, where each character is
 * an alpha_numeric match, a "-" or a ".", and wraps the matched text and its child rules in a
 * Rule$FQDN node. parse saves the start index and tries the three alternatives in order for each
 * repetition. A repetition counts only when it moves the index. On failure it restores
 * context.index to the start and returns null, and every call is bracketed by push and pop with
 * the same rule name.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final  class Rule$FQDN extends Rule {
	private Rule$FQDN(String value, ArrayList<Rule> elements) {
		super(value, elements);
	}
	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}
	public static Rule$FQDN parse(ParserContext context) {
		context.push("FQDN");
		
		final int strpos = context.index;
		ArrayList<Rule> elements = new ArrayList<Rule>();
		
		ArrayList<Rule> elements1 = new ArrayList<Rule>();
		
		boolean res1 = true;
		int cnt1 = 0;
		int s1 = context.index;
		// Fills the required minimum of up to four repetitions and stops early once one fails to
		// advance the index; res1 stays true only while every repetition so far matched.
		for (int i1 = 0; i1 < 4 && res1; i1++) {
		int start1 = context.index;
		
		ArrayList<Rule> elements2 = new ArrayList<Rule>();
		
		boolean res2 = true;
		int cnt2 = 0;
		int s2 = context.index;
		for (int i2 = 0; i2 < 1 && res2; i2++) {
		Rule elem = Rule$alpha_numeric.parse(context);
		res2 = elem != null;
		
		if (res2) {
			elements2.add(elem);
			cnt2++;
		}
		}
		
		if (cnt2 != 1) {
			res2 = false;
		}
		if (res2) {
			elements1.addAll(elements2);
		} else {
			// Rewinding to s2 makes the "-" alternative start where alpha_numeric started, so no
			// alternative sees input that an earlier one partly consumed.
			context.index = s2;
		}
		if (! res2) {
					
		ArrayList<Rule> elements3 = new ArrayList<Rule>();
		
		boolean res3 = true;
		int cnt3 = 0;
		int s3 = context.index;
		for (int i3 = 0; i3 < 1 && res3; i3++) {
		Rule elem = Terminal$StringValue.parse(context, "-");
		res3 = elem != null;
		
		if (res3) {
			elements3.add(elem);
			cnt3++;
		}
		}
		
		if (cnt3 != 1) {
			res3 = false;
		}
		if (res3) {
			elements1.addAll(elements3);
		} else {
			context.index = s3;
		}
		if (! res3) {
					
		ArrayList<Rule> elements4 = new ArrayList<Rule>();
		
		boolean res4 = true;
		int cnt4 = 0;
		int s4 = context.index;
		for (int i4 = 0; i4 < 1 && res4; i4++) {
		Rule elem = Terminal$StringValue.parse(context, ".");
		res4 = elem != null;
		
		if (res4) {
			elements4.add(elem);
			cnt4++;
		}
		}
		
		if (cnt4 != 1) {
			res4 = false;
		}
		if (res4) {
			elements1.addAll(elements4);
		} else {
			context.index = s4;
		}
		}
		}
		
		if (context.index > start1) {
			cnt1 += 1;
		}
		// For example, after a miss on the third pass, i1 is 2 and cnt1 is 2, so res1 turns false
		// and the loop ends.
		res1 = cnt1 > i1;
		}
		
		// further repetitions beyond the required four
		int i1 = 0;
		// Entered only when all four required repetitions matched, since any earlier miss leaves
		// res1 false; it uses the same three-way alternation and appends to elements1.
		while (res1) {
		int start1 = context.index;
		
		ArrayList<Rule> elements5 = new ArrayList<Rule>();
		
		boolean res5 = true;
		int cnt5 = 0;
		int s5 = context.index;
		for (int i5 = 0; i5 < 1 && res5; i5++) {
		Rule elem = Rule$alpha_numeric.parse(context);
		res5 = elem != null;
		
		if (res5) {
			elements5.add(elem);
			cnt5++;
		}
		}
		
		if (cnt5 != 1) {
			res5 = false;
		}
		if (res5) {
			elements1.addAll(elements5);
		} else {
			context.index = s5;
		}
		if (! res5) {
					
		ArrayList<Rule> elements6 = new ArrayList<Rule>();
		
		boolean res6 = true;
		int cnt6 = 0;
		int s6 = context.index;
		for (int i6 = 0; i6 < 1 && res6; i6++) {
		Rule elem = Terminal$StringValue.parse(context, "-");
		res6 = elem != null;
		
		if (res6) {
			elements6.add(elem);
			cnt6++;
		}
		}
		
		if (cnt6 != 1) {
			res6 = false;
		}
		if (res6) {
			elements1.addAll(elements6);
		} else {
			context.index = s6;
		}
		if (! res6) {
					
		ArrayList<Rule> elements7 = new ArrayList<Rule>();
		
		boolean res7 = true;
		int cnt7 = 0;
		int s7 = context.index;
		for (int i7 = 0; i7 < 1 && res7; i7++) {
		Rule elem = Terminal$StringValue.parse(context, ".");
		res7 = elem != null;
		
		if (res7) {
			elements7.add(elem);
			cnt7++;
		}
		}
		
		if (cnt7 != 1) {
			res7 = false;
		}
		if (res7) {
			elements1.addAll(elements7);
		} else {
			context.index = s7;
		}
		}
		}
		
		if (context.index > start1) {
			cnt1 += 1;
		}
		res1 = cnt1 > i1;
		i1++;
		}
		// Example: "ab.c" gives four counted repetitions and succeeds with value "ab.c", while
		// "a.b" gives three, so the rule fails and the index returns to s1.
		boolean res0 = cnt1 >= 4;
		
		if (res0) {
			elements.addAll(elements1);
		} else {
			context.index = s1;
		}
		
		Rule ret = null;
		if (res0) {
			// The node's value is exactly the input slice consumed, from strpos to the current
			// index.
			String strval = context.text.substring(strpos, context.index);
			ret = new Rule$FQDN(strval, elements);
		} else {
			context.index = strpos;
		}
		// pop is reached on both outcomes, which keeps it paired with the push at entry; it
		// receives res0 as the result.
		context.pop("FQDN", res0);
		return (Rule$FQDN) ret;
	}	
}
