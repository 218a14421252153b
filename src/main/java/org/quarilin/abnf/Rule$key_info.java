/*
 * Parses key-info as one or more characters, each in the range %x21-3A or %x3C-7E, into a node
 * holding one child per match. Each pass of the while loop tries the first range, then the second
 * from the same spot. A pass where neither matches leaves the cursor unchanged, which ends the
 * loop. Unless at least one pass counted, the cursor rewinds and null is returned.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$key_info extends Rule {
	private Rule$key_info(final String text, final ArrayList<Rule> children) {
		super(text, children);
	}
	
	public Object accept(Visitor v){
		return v.visit(this);
	}
	
	// key-info = 1*(%x21-3A / %x3C-7E)
	public static Rule$key_info parse(ParserContext context) {
		context.push("key-info");
		final int original = context.index;
		Rule$key_info element = null;
		boolean success;
		final ArrayList<Rule> e = new ArrayList<Rule>();
		{
			final ArrayList<Rule> seq = new ArrayList<Rule>();
			final int start = context.index;
			int count = 0;
			boolean matched = true;
			while (matched) {
				final int repStart = context.index;
				boolean alt;
				{
					final ArrayList<Terminal$NumericValue> items = new ArrayList<Terminal$NumericValue>();
					final int altStart = context.index;
					for (int n = 0; n < 1; n++) {
						final Terminal$NumericValue item = Terminal$NumericValue.parse(context, "%x21-3A", "[\\x21-\\x3A]", 1);
						if (item!=null) items.add(item);
						else break;
					}
					alt = items.size()==1;
					if (alt) {
						seq.addAll(items);
					} else {
						context.index = altStart;
					}
				}
				if (!alt) {
					final ArrayList<Terminal$NumericValue> items = new ArrayList<Terminal$NumericValue>();
					final int altStart = context.index;
					for (int n = 0; n < 1; n++) {
						final Terminal$NumericValue item = Terminal$NumericValue.parse(context, "%x3C-7E", "[\\x3C-\\x7E]", 1);
						if (item!=null) items.add(item);
						else break;
					}
					// The second range's outcome is not stored in alt; the consumed-input check
					// below alone decides whether the pass matched.
					if (items.size()==1) {
						seq.addAll(items);
					} else {
						context.index = altStart;
					}
				}
				// a repetition counts only if it consumed input
				matched = context.index > repStart;
				if (matched) count++;
			}
			// Example, assuming each range match takes one unit: for code units 0x41, 0x42, 0x3B
			// the first two match, and 0x3B falls in neither range. So count is 2 and the text
			// spans two units.
			success = count >= 1;
			if (success) {
				e.addAll(seq);
			} else {
				context.index = start;
			}
		}
		if (success) {
			element = new Rule$key_info(context.text.substring(original, context.index), e);
		} else {
			context.index = original;
		}
		context.pop("key-info", success);
		return element;
	}
}
