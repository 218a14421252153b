package org.quarilin.abnf;

import java.util.ArrayList;

/** origin-field = %x6f "=" username SP 1*DIGIT SP sess-version SP nettype SP addrtype SP (IPv4address / IPv6address / FQDN / extn-addr) CRLF */
public final class Rule$origin_field extends Rule {
	private Rule$origin_field(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * The o= line (RFC 4566): username, sess-id (1*DIGIT), sess-version, nettype, addrtype and
	 * unicast-address, the first of IP4-address, IP6-address, FQDN and extn-addr that matches.
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$origin_field parse(ParserContext context) {
		context.push("origin-field");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		int s1 = context.index;
		ArrayList<Rule> l1 = new ArrayList<Rule>();
		boolean r1 = true;
		if (r1) {
			// %x6f
			Terminal$NumericValue t2 = Terminal$NumericValue.parse(context, "%x6f", "[\\x6f]", 1);
			r1 = t2 != null;
			if (r1) l1.add(t2);
		}
		if (r1) {
			// "="
			Terminal$StringValue t3 = Terminal$StringValue.parse(context, "=");
			r1 = t3 != null;
			if (r1) l1.add(t3);
		}
		if (r1) {
			// username
			Rule$username t4 = Rule$username.parse(context);
			r1 = t4 != null;
			if (r1) l1.add(t4);
		}
		if (r1) {
			// SP
			Rule$SP t5 = Rule$SP.parse(context);
			r1 = t5 != null;
			if (r1) l1.add(t5);
		}
		if (r1) {
			// 1*DIGIT
			int s6 = context.index;
			ArrayList<Rule> l6 = new ArrayList<Rule>();
			int c6 = 0;
			boolean r6 = true;
			while (r6) {
				int p6 = context.index;
				ArrayList<Rule> e6 = new ArrayList<Rule>();
				// DIGIT
				Rule$DIGIT t7 = Rule$DIGIT.parse(context);
				r6 = t7 != null;
				if (r6) e6.add(t7);
				// a pass counts only if it moved the index, so an empty match cannot loop
				r6 = r6 && context.index > p6;
				if (r6) {
					l6.addAll(e6);
					c6++;
				} else {
					context.index = p6;
				}
			}
			r1 = c6 >= 1;
			if (r1) l1.addAll(l6);
			else context.index = s6;
		}
		if (r1) {
			// SP
			Rule$SP t8 = Rule$SP.parse(context);
			r1 = t8 != null;
			if (r1) l1.add(t8);
		}
		if (r1) {
			// sess-version
			Rule$sess_version t9 = Rule$sess_version.parse(context);
			r1 = t9 != null;
			if (r1) l1.add(t9);
		}
		if (r1) {
			// SP
			Rule$SP t10 = Rule$SP.parse(context);
			r1 = t10 != null;
			if (r1) l1.add(t10);
		}
		if (r1) {
			// nettype
			Rule$nettype t11 = Rule$nettype.parse(context);
			r1 = t11 != null;
			if (r1) l1.add(t11);
		}
		if (r1) {
			// SP
			Rule$SP t12 = Rule$SP.parse(context);
			r1 = t12 != null;
			if (r1) l1.add(t12);
		}
		if (r1) {
			// addrtype
			Rule$addrtype t13 = Rule$addrtype.parse(context);
			r1 = t13 != null;
			if (r1) l1.add(t13);
		}
		if (r1) {
			// SP
			Rule$SP t14 = Rule$SP.parse(context);
			r1 = t14 != null;
			if (r1) l1.add(t14);
		}
		if (r1) {
			// IPv4address / IPv6address / FQDN / extn-addr: the first alternative that matches wins
			boolean r15 = false;
			if (!r15) {
				// IPv4address
				Rule$IPv4address t16 = Rule$IPv4address.parse(context);
				r15 = t16 != null;
				if (r15) l1.add(t16);
			}
			if (!r15) {
				// IPv6address
				Rule$IPv6address t17 = Rule$IPv6address.parse(context);
				r15 = t17 != null;
				if (r15) l1.add(t17);
			}
			if (!r15) {
				// FQDN
				Rule$FQDN t18 = Rule$FQDN.parse(context);
				r15 = t18 != null;
				if (r15) l1.add(t18);
			}
			if (!r15) {
				// extn-addr
				Rule$extn_addr t19 = Rule$extn_addr.parse(context);
				r15 = t19 != null;
				if (r15) l1.add(t19);
			}
			r1 = r15;
		}
		if (r1) {
			// CRLF
			Rule$CRLF t20 = Rule$CRLF.parse(context);
			r1 = t20 != null;
			if (r1) l1.add(t20);
		}
		// all or nothing: a part that fails gives back what the parts before it took
		if (r1) children.addAll(l1);
		else context.index = s1;
		matched = r1;
		Rule$origin_field rule = null;
		if (matched) rule = new Rule$origin_field(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("origin-field", matched);
		return rule;
	}
}
