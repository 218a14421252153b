/*
 * Matches folding white space in one of two ways. The first is an optional group of any number of
 * WSP followed by CRLF, then one or more WSP. If that fails, a single obs_FWS match is tried
 * instead. The first alternative starts from the saved index, and on failure the index returns
 * there before obs_FWS is tried; a total failure returns null with the index restored.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final  class Rule$FWS extends Rule {
	private Rule$FWS(String value, ArrayList<Rule> elements) {
		super(value, elements);
	}
	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}
	public static Rule$FWS parse(ParserContext context) {
		context.push("FWS");
		
		final int strpos = context.index;
		ArrayList<Rule> elements = new ArrayList<Rule>();
		
		ArrayList<Rule> elements1 = new ArrayList<Rule>();
		
		boolean res1 = true;
		int cnt1 = 0;
		int s1 = context.index;
		for (int i1 = 0; i1 < 1 && res1; i1++) {
		int start1 = context.index;
		
		ArrayList<Rule> elements2 = new ArrayList<Rule>();
		
		int s2 = context.index;
		boolean res2 = true;
		int cnt2 = 0;
		for (int i2 = 0; i2 < 1 && res2; i2++) {
		int start2 = context.index;
		
		ArrayList<Rule> elements3 = new ArrayList<Rule>();
		
		int s3 = context.index;
		boolean res3 = true;
		// Consumes WSP greedily; they are kept only if a CRLF follows.
		while (res3) {
		Rule elem = Rule$WSP.parse(context);
		res3 = elem != null;
		
		if (res3) {
			elements3.add(elem);
		}
		}
		
		boolean res4 = true;
		int cnt4 = 0;
		for (int i4 = 0; i4 < 1 && res4; i4++) {
		Rule elem = Rule$CRLF.parse(context);
		res4 = elem != null;
		
		if (res4) {
			elements3.add(elem);
			cnt4++;
		}
		}
		
		if (cnt4 == 1) {
			elements2.addAll(elements3);
		} else {
			// Without a CRLF the leading WSP are given back, so the optional group matches nothing
			// and the 1*WSP loop below reads them again.
			context.index = s3;
		}
		
		if (context.index > start2) {
			cnt2 += 1;
		}
		res2 = cnt2 > i2;
		}
		
		boolean res5 = true;
		int cnt5 = 0;
		while (res5) {
		Rule elem = Rule$WSP.parse(context);
		res5 = elem != null;
		
		if (res5) {
			elements2.add(elem);
			cnt5++;
		}
		}
		// At least one WSP is required after the optional line break; for example, "\r\n" alone
		// fails here and rewinds to s2, which undoes the CRLF as well.
		res5 = cnt5 > 0;
		
		if (res5) {
			elements1.addAll(elements2);
		} else {
			context.index = s2;
		}
		
		if (context.index > start1) {
			cnt1 += 1;
		}
		res1 = cnt1 > i1;
		}
		boolean res0 = cnt1 == 1;
		
		if (res0) {
			elements.addAll(elements1);
		} else {
			context.index = s1;
		}
		// The obsolete form is tried only when the first alternative failed, starting again from
		// s1.
		if (! res0) {
					
		ArrayList<Rule> elements6 = new ArrayList<Rule>();
		
		boolean res6 = true;
		int cnt6 = 0;
		int s6 = context.index;
		for (int i6 = 0; i6 < 1 && res6; i6++) {
		Rule elem = Rule$obs_FWS.parse(context);
		res6 = elem != null;
		
		if (res6) {
			elements6.add(elem);
			cnt6++;
		}
		}
		
		if (cnt6 != 1) {
			res6 = false;
		}
		res0 = res6;
		if (res6) {
			elements.addAll(elements6);
		} else {
			context.index = s6;
		}
		}
		
		Rule ret = null;
		if (res0) {
			String strval = context.text.substring(strpos, context.index);
			ret = new Rule$FWS(strval, elements);
		} else {
			context.index = strpos;
		}
		context.pop("FWS", res0);
		return (Rule$FWS) ret;
	}	
}
