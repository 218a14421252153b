/*
 * Parses a connection line as a strict sequence: the character %x63, "=", nettype, SP, addrtype,
 * SP, connection-address, then CRLF. Each step is tried only if all earlier steps matched, and the
 * children are kept in that order. If any step fails, every child gathered so far is discarded,
 * the cursor returns to the start and null is returned.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$connection_field extends Rule {

	private Rule$connection_field(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor v) {
		return v.visit(this);
	}
	public static Rule$connection_field parse(ParserContext ctx) {
		ctx.push("connection-field");
		int s0 = ctx.index;
		boolean x0 = false;
		ArrayList<Rule> e0 = new ArrayList<Rule>();
		ArrayList<Rule> l0 = new ArrayList<Rule>();
		int s1 = ctx.index;
		boolean x1;
		// %x63
		boolean f3 = true;
		int c3 = 0;
		int c4 = 1;
		while (c3 < c4 && f3) {
			// The numeric terminal receives the ABNF notation, an equivalent regex character class
			// and a length of 1, so it matches the single character with code 0x63.
			Terminal$NumericValue x3 = Terminal$NumericValue.parse(ctx, "%x63", "[\\x63]", 1);
			f3 = x3 != null;
			if (f3) {
				l0.add(x3);
				c3++;
			}
		}
		x1 = c3 == 1;
		if (x1) {
			// "="
			boolean f5 = true;
			int c5 = 0;
			int c6 = 1;
			while (c5 < c6 && f5) {
				Terminal$StringValue x5 = Terminal$StringValue.parse(ctx, "=");
				f5 = x5 != null;
				if (f5) {
					l0.add(x5);
					c5++;
				}
			}
			x1 = c5 == 1;
		}
		if (x1) {
			// nettype
			boolean f7 = true;
			int c7 = 0;
			int c8 = 1;
			while (c7 < c8 && f7) {
				Rule$nettype x7 = Rule$nettype.parse(ctx);
				f7 = x7 != null;
				if (f7) {
					l0.add(x7);
					c7++;
				}
			}
			x1 = c7 == 1;
		}
		// Exactly one SP is accepted between fields; a second space makes the following addrtype
		// attempt start on a space.
		if (x1) {
			// SP
			boolean f9 = true;
			int c9 = 0;
			int c10 = 1;
			while (c9 < c10 && f9) {
				Rule$SP x9 = Rule$SP.parse(ctx);
				f9 = x9 != null;
				if (f9) {
					l0.add(x9);
					c9++;
				}
			}
			x1 = c9 == 1;
		}
		if (x1) {
			// addrtype
			boolean f11 = true;
			int c11 = 0;
			int c12 = 1;
			while (c11 < c12 && f11) {
				Rule$addrtype x11 = Rule$addrtype.parse(ctx);
				f11 = x11 != null;
				if (f11) {
					l0.add(x11);
					c11++;
				}
			}
			x1 = c11 == 1;
		}
		if (x1) {
			// SP
			boolean f13 = true;
			int c13 = 0;
			int c14 = 1;
			while (c13 < c14 && f13) {
				Rule$SP x13 = Rule$SP.parse(ctx);
				f13 = x13 != null;
				if (f13) {
					l0.add(x13);
					c13++;
				}
			}
			x1 = c13 == 1;
		}
		if (x1) {
			// connection-address
			boolean f15 = true;
			int c15 = 0;
			int c16 = 1;
			while (c15 < c16 && f15) {
				// The address is an ordered choice, so whichever alternative matches first decides
				// how much of the line it takes. Because CRLF must follow immediately and no other
				// alternative is retried, an alternative that stops short causes the whole field
				// to fail.
				Rule$connection_address x15 = Rule$connection_address.parse(ctx);
				f15 = x15 != null;
				if (f15) {
					l0.add(x15);
					c15++;
				}
			}
			x1 = c15 == 1;
		}
		if (x1) {
			// CRLF
			boolean f17 = true;
			int c17 = 0;
			int c18 = 1;
			while (c17 < c18 && f17) {
				Rule$CRLF x17 = Rule$CRLF.parse(ctx);
				f17 = x17 != null;
				if (f17) {
					l0.add(x17);
					c17++;
				}
			}
			// A line ending is required, so a field at the very end of the input without CRLF does
			// not match.
			x1 = c17 == 1;
		}
		x0 = x1;
		if (x0) {
			e0.addAll(l0);
		} else {
			ctx.index = s1;
		}
		Rule$connection_field leaf0 = null;
		if (x0) {
			// The node's text runs from the start position through the CRLF.
			leaf0 = new Rule$connection_field(ctx.text.substring(s0, ctx.index), e0);
		} else {
			ctx.index = s0;
		}
ctx.pop("connection-field", x0);
		return leaf0;
	}
}
