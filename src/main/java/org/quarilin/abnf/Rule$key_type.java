/*
 * Chooses among four key type forms, trying prompt-key-type, clear-key-type, base64-key-type and
 * uri-key-type in that order and keeping the first one that matches, not the longest. The winning
 * child becomes the single element of a Rule$key_type whose text is the span that child consumed.
 * Every failed alternative rewinds context.index to the shared start, so each one begins at the
 * same position. When all four fail, parse returns null and context.pop is told the rule did not
 * match.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

/**
 * key-type              = prompt-key-type / clear-key-type /
 *                         base64-key-type / uri-key-type
 */
public final class Rule$key_type extends Rule {
	private Rule$key_type(String text, ArrayList<Rule> elements) {
		super(text, elements);
	}

	@Override
	public final Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 *    key-type              = prompt-key-type / clear-key-type /
	 *                            base64-key-type / uri-key-type
	 */
	public static Rule$key_type parse(ParserContext context) {
		// prompt-key-type / clear-key-type / base64-key-type / uri-key-type
		context.push("key-type");
		final int savedPos$ = context.index;
		final ArrayList<Rule> elements$ = new java.util.ArrayList<Rule>();
		boolean matched$ = false;
		{
			//prompt-key-type
			final int savedPos$$ = context.index;
			final ArrayList<Rule> nested$$ = new java.util.ArrayList<Rule>();
			{
				matched$ = false;
				int count$$ = 0;
				final int min$$ = 1;
				final int max$$ = 1;
				{
					boolean loop$$ = true;
					for (int i$$ = 0; i$$ < max$$ && loop$$; i$$++) {
						{
							{
								// prompt-key-type
								final Rule$prompt_key_type it$ =
									Rule$prompt_key_type.parse(context);
								// One assignment records the outcome in both matched$ and loop$.
								// With max$$ at 1 the loop body runs once either way.
								if ((loop$$ = (matched$ = it$ != null))) {
									nested$$.add(it$);
									count$$++;
								}
							}
						}
					}
					matched$ = count$$ >= min$$;
				}
			}
			// Children go straight into elements$ because only one alternative can be kept.
			if (matched$) {
				elements$.addAll(nested$$);
			} else {
				context.index = savedPos$$;
			}
		}
		// This is reached only when every earlier alternative failed and rewound, so the order
		// sets priority: input that both prompt-key-type and a later form accept always yields
		// prompt-key-type.
		if (!matched$) {
			//clear-key-type
			final int savedPos$$ = context.index;
			final ArrayList<Rule> nested$$ = new java.util.ArrayList<Rule>();
			{
				matched$ = false;
				int count$$ = 0;
				final int min$$ = 1;
				final int max$$ = 1;
				{
					boolean loop$$ = true;
					for (int i$$ = 0; i$$ < max$$ && loop$$; i$$++) {
						{
							{
								// clear-key-type
								final Rule$clear_key_type it$ =
									Rule$clear_key_type.parse(context);
								if ((loop$$ = (matched$ = it$ != null))) {
									nested$$.add(it$);
									count$$++;
								}
							}
						}
					}
					matched$ = count$$ >= min$$;
				}
			}
			if (matched$) {
				elements$.addAll(nested$$);
			} else {
				context.index = savedPos$$;
			}
		}
		if (!matched$) {
			//base64-key-type
			final int savedPos$$ = context.index;
			final ArrayList<Rule> nested$$ = new java.util.ArrayList<Rule>();
			{
				matched$ = false;
				int count$$ = 0;
				final int min$$ = 1;
				final int max$$ = 1;
				{
					boolean loop$$ = true;
					for (int i$$ = 0; i$$ < max$$ && loop$$; i$$++) {
						{
							{
								// base64-key-type
								final Rule$base64_key_type it$ =
									Rule$base64_key_type.parse(context);
								if ((loop$$ = (matched$ = it$ != null))) {
									nested$$.add(it$);
									count$$++;
								}
							}
						}
					}
					matched$ = count$$ >= min$$;
				}
			}
			if (matched$) {
				elements$.addAll(nested$$);
			} else {
				context.index = savedPos$$;
			}
		}
		// uri-key-type is the last resort. If it also fails, matched$ stays false and the block
		// below rewinds.
		if (!matched$) {
			//uri-key-type
			final int savedPos$$ = context.index;
			final ArrayList<Rule> nested$$ = new java.util.ArrayList<Rule>();
			{
				matched$ = false;
				int count$$ = 0;
				final int min$$ = 1;
				final int max$$ = 1;
				{
					boolean loop$$ = true;
					for (int i$$ = 0; i$$ < max$$ && loop$$; i$$++) {
						{
							{
								// uri-key-type
								final Rule$uri_key_type it$ =
									Rule$uri_key_type.parse(context);
								if ((loop$$ = (matched$ = it$ != null))) {
									nested$$.add(it$);
									count$$++;
								}
							}
						}
					}
					matched$ = count$$ >= min$$;
				}
			}
			if (matched$) {
				elements$.addAll(nested$$);
			} else {
				context.index = savedPos$$;
			}
		}
		Rule$key_type rule$ = null;
		if (matched$) {
			rule$ = new Rule$key_type(
				context.text.substring(savedPos$, context.index),
				elements$
			);
		} else {
			// The start index is restored even though each alternative already rewound, leaving
			// the cursor where the caller left it.
			context.index = savedPos$;
		}
		context.pop("key-type", matched$);
		return rule$;
	}
}
