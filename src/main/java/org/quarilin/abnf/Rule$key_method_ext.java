/*
 * Matches a run of one or more characters, each accepted by ALPHA, DIGIT or a literal underscore,
 * tried in that order, and wraps the consumed span and its child nodes in a Rule$key_method_ext.
 * parse moves the shared cursor context.index forward and brackets its work with context.push and
 * context.pop, which receive the rule name and the outcome. On failure it rewinds the cursor to
 * where it started and returns null.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

/**
 * key-method-ext        = 1*(ALPHA / DIGIT / "_")
 */
public final class Rule$key_method_ext extends Rule {
	private Rule$key_method_ext(String text, ArrayList<Rule> elements) {
		super(text, elements);
	}

	@Override
	public final Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 *    key-method-ext        = 1*(ALPHA / DIGIT / "_")
	 */
	public static Rule$key_method_ext parse(ParserContext context) {
		// 1*(ALPHA / DIGIT / "_")
		context.push("key-method-ext");
		final int savedPos$ = context.index;
		final ArrayList<Rule> elements$ = new java.util.ArrayList<Rule>();
		final ArrayList<Rule> nested$ = new java.util.ArrayList<Rule>();
		boolean matched$ = false;
		{
			int count$ = 0;
			final int min$ = 1;
			final int max$ = Integer.MAX_VALUE;
			{
				int pos$ = context.index;
				boolean loop$ = true;
				// The loop stops when an iteration consumes nothing. Because max$ is
				// Integer.MAX_VALUE, the progress test below is the real stop.
				for (int i$ = 0; i$ < max$ && loop$; i$++) {
					{
						// ALPHA / DIGIT / "_"
						boolean matched$$ = false;
						{
							// ALPHA
							final int savedPos$$ = context.index;
							final ArrayList<Rule> nested$$ = new java.util.ArrayList<Rule>();
							Rule$ALPHA it$ = Rule$ALPHA.parse(context);
							if ((matched$$ = it$ != null)) {
								nested$$.add(it$);
							}
							if (matched$$) {
								nested$.addAll(nested$$);
							} else {
								// Rewinding after a failed alternative lets the next alternative
								// start at the same character.
								context.index = savedPos$$;
							}
						}
						if (!matched$$) {
							// DIGIT
							final int savedPos$$ = context.index;
							final ArrayList<Rule> nested$$ = new java.util.ArrayList<Rule>();
							Rule$DIGIT it$ = Rule$DIGIT.parse(context);
							if ((matched$$ = it$ != null)) {
								nested$$.add(it$);
							}
							if (matched$$) {
								nested$.addAll(nested$$);
							} else {
								context.index = savedPos$$;
							}
						}
						if (!matched$$) {
							// "_"
							final int savedPos$$ = context.index;
							final ArrayList<Rule> nested$$ = new java.util.ArrayList<Rule>();
							Terminal$StringValue it$ = Terminal$StringValue.parse(
									context,
									"_");
							if ((matched$$ = it$ != null)) {
								nested$$.add(it$);
							}
							if (matched$$) {
								nested$.addAll(nested$$);
							} else {
								context.index = savedPos$$;
							}
						}
					}
					// only iterations that consumed input are counted
					if (pos$ < context.index) {
						count$++;
					}
					// This compares the position before this iteration with the current index and
					// stores the new index in pos$ in one step. With input "ab_;", and each
					// alternative taking one character, three passes advance and the fourth stops
					// at ";", ending the loop with count$ at 3.
					loop$ = pos$ < (pos$ = context.index);
				}
				matched$ = count$ >= min$;
			}
		}
		Rule$key_method_ext rule$ = null;
		if (matched$) {
			elements$.addAll(nested$);
			rule$ = new Rule$key_method_ext(
				context.text.substring(savedPos$, context.index),
				elements$
			);
		} else {
			context.index = savedPos$;
		}
		context.pop("key-method-ext", matched$);
		return rule$;
	}
}
