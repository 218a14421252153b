/*
 * Parses a connection address as an ordered choice among six alternatives: IP4-multicast,
 * IP6-multicast, IPv4address, IPv6address, FQDN and extn-addr. They are tried in that order and
 * the first to match wins; there is no search for the longest match. The resulting node holds
 * exactly one child, the winning alternative. If all six fail, the cursor is restored and null is
 * returned.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$connection_address extends Rule {

	private Rule$connection_address(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor v) {
		return v.visit(this);
	}
	public static Rule$connection_address parse(ParserContext ctx) {
		ctx.push("connection-address");
		int s0 = ctx.index;
		boolean x0 = false;
		ArrayList<Rule> e0 = new ArrayList<Rule>();
		// IP4-multicast
		ArrayList<Rule> l3 = new ArrayList<Rule>();
		// Each alternative has its own scratch list and start position. A failed alternative
		// therefore adds no children and leaves the cursor where the choice began.
		int s3 = ctx.index;
		boolean f3 = true;
		int c3 = 0;
		int c4 = 1;
		while (c3 < c4 && f3) {
			Rule$IP4_multicast x3 = Rule$IP4_multicast.parse(ctx);
			f3 = x3 != null;
			if (f3) {
				l3.add(x3);
				c3++;
			}
		}
		x0 = c3 == 1;
		if (x0) {
			e0.addAll(l3);
		} else {
			ctx.index = s3;
		}
		// Later alternatives run only while no earlier one has matched. If an earlier alternative
		// matches just a prefix of input that a later one would match in full, the earlier one
		// still wins and the rest is left unconsumed, so reordering these blocks changes results.
		if (!x0) {
			// IP6-multicast
			ArrayList<Rule> l7 = new ArrayList<Rule>();
			int s7 = ctx.index;
			boolean f7 = true;
			int c7 = 0;
			int c8 = 1;
			while (c7 < c8 && f7) {
				Rule$IP6_multicast x7 = Rule$IP6_multicast.parse(ctx);
				f7 = x7 != null;
				if (f7) {
					l7.add(x7);
					c7++;
				}
			}
			x0 = c7 == 1;
			if (x0) {
				e0.addAll(l7);
			} else {
				ctx.index = s7;
			}
		}
		if (!x0) {
			// IPv4address
			ArrayList<Rule> l11 = new ArrayList<Rule>();
			int s11 = ctx.index;
			boolean f11 = true;
			int c11 = 0;
			int c12 = 1;
			while (c11 < c12 && f11) {
				Rule$IPv4address x11 = Rule$IPv4address.parse(ctx);
				f11 = x11 != null;
				if (f11) {
					l11.add(x11);
					c11++;
				}
			}
			x0 = c11 == 1;
			if (x0) {
				e0.addAll(l11);
			} else {
				ctx.index = s11;
			}
		}
		if (!x0) {
			// IPv6address
			ArrayList<Rule> l15 = new ArrayList<Rule>();
			int s15 = ctx.index;
			boolean f15 = true;
			int c15 = 0;
			int c16 = 1;
			while (c15 < c16 && f15) {
				Rule$IPv6address x15 = Rule$IPv6address.parse(ctx);
				f15 = x15 != null;
				if (f15) {
					l15.add(x15);
					c15++;
				}
			}
			x0 = c15 == 1;
			if (x0) {
				e0.addAll(l15);
			} else {
				ctx.index = s15;
			}
		}
		if (!x0) {
			// FQDN
			ArrayList<Rule> l19 = new ArrayList<Rule>();
			int s19 = ctx.index;
			boolean f19 = true;
			int c19 = 0;
			int c20 = 1;
			while (c19 < c20 && f19) {
				Rule$FQDN x19 = Rule$FQDN.parse(ctx);
				f19 = x19 != null;
				if (f19) {
					l19.add(x19);
					c19++;
				}
			}
			x0 = c19 == 1;
			if (x0) {
				e0.addAll(l19);
			} else {
				ctx.index = s19;
			}
		}
		// extn-addr is the last resort, tried only after all five other alternatives failed.
		if (!x0) {
			// extn-addr
			ArrayList<Rule> l23 = new ArrayList<Rule>();
			int s23 = ctx.index;
			boolean f23 = true;
			int c23 = 0;
			int c24 = 1;
			while (c23 < c24 && f23) {
				Rule$extn_addr x23 = Rule$extn_addr.parse(ctx);
				f23 = x23 != null;
				if (f23) {
					l23.add(x23);
					c23++;
				}
			}
			x0 = c23 == 1;
			if (x0) {
				e0.addAll(l23);
			} else {
				ctx.index = s23;
			}
		}
		Rule$connection_address leaf0 = null;
		if (x0) {
			// The text covers only what the winning alternative consumed.
			leaf0 = new Rule$connection_address(ctx.text.substring(s0, ctx.index), e0);
		} else {
			// Reached only when every alternative failed; each failure has already rewound to the
			// same start, so this reset is a final guard.
			ctx.index = s0;
		}
ctx.pop("connection-address", x0);
		return leaf0;
	}
}
