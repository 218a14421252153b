package org.quarilin.abnf;

import java.util.ArrayList;

/** hash-func = "sha-1" / "sha-224" / "sha-256" / "sha-384" / "sha-512" / "md5" / "md2" / token */
public final class Rule$hash_func extends Rule {
	private Rule$hash_func(String text, ArrayList<Rule> children) {
		super(text, children);
	}

	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 * The fingerprint's hash function (RFC 4572), any case, or another token.
	 * On no match it returns null with the index back where it was.
	 */
	public static Rule$hash_func parse(ParserContext context) {
		context.push("hash-func");
		int start = context.index;
		ArrayList<Rule> children = new ArrayList<Rule>();
		boolean matched;
		// "sha-1" / "sha-224" / "sha-256" / "sha-384" / "sha-512" / "md5" / "md2" / token: the first alternative that matches wins
		boolean r1 = false;
		if (!r1) {
			// "sha-1"
			Terminal$StringValue t2 = Terminal$StringValue.parse(context, "sha-1");
			r1 = t2 != null;
			if (r1) children.add(t2);
		}
		if (!r1) {
			// "sha-224"
			Terminal$StringValue t3 = Terminal$StringValue.parse(context, "sha-224");
			r1 = t3 != null;
			if (r1) children.add(t3);
		}
		if (!r1) {
			// "sha-256"
			Terminal$StringValue t4 = Terminal$StringValue.parse(context, "sha-256");
			r1 = t4 != null;
			if (r1) children.add(t4);
		}
		if (!r1) {
			// "sha-384"
			Terminal$StringValue t5 = Terminal$StringValue.parse(context, "sha-384");
			r1 = t5 != null;
			if (r1) children.add(t5);
		}
		if (!r1) {
			// "sha-512"
			Terminal$StringValue t6 = Terminal$StringValue.parse(context, "sha-512");
			r1 = t6 != null;
			if (r1) children.add(t6);
		}
		if (!r1) {
			// "md5"
			Terminal$StringValue t7 = Terminal$StringValue.parse(context, "md5");
			r1 = t7 != null;
			if (r1) children.add(t7);
		}
		if (!r1) {
			// "md2"
			Terminal$StringValue t8 = Terminal$StringValue.parse(context, "md2");
			r1 = t8 != null;
			if (r1) children.add(t8);
		}
		if (!r1) {
			// token
			Rule$token t9 = Rule$token.parse(context);
			r1 = t9 != null;
			if (r1) children.add(t9);
		}
		matched = r1;
		Rule$hash_func rule = null;
		if (matched) rule = new Rule$hash_func(context.text.substring(start, context.index), children);
		else context.index = start;
		context.pop("hash-func", matched);
		return rule;
	}
}
