/*
 * Parses a local-part by trying dot-atom, quoted-string and obs-local-part in that order and
 * keeping the first alternative that matches. The result is a Rule$local_part whose single element
 * is that child and whose text is the consumed span. Each alternative starts from the same index
 * because a failed one rewinds context.index before the next is tried. When none match, parse
 * rewinds to its start, reports the failure through context.pop and returns null.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

/**
 * local-part            = dot-atom / quoted-string / obs-local-part
 */
public final class Rule$local_part extends Rule {
	private Rule$local_part(String text, ArrayList<Rule> elements) {
		super(text, elements);
	}

	@Override
	public final Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 *    local-part            = dot-atom / quoted-string / obs-local-part
	 */
	public static Rule$local_part parse(ParserContext context) {
		// dot-atom / quoted-string / obs-local-part
		context.push("local-part");
		final int savedPos$ = context.index;
		final ArrayList<Rule> elements$ = new java.util.ArrayList<Rule>();
		boolean matched$ = false;
		{
			//dot-atom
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
								// dot-atom
								final Rule$dot_atom it$ = Rule$dot_atom.parse(context);
								// matched$ and loop$ receive the same outcome, and the single-pass
								// loop ends after this attempt either way.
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
		// Because the first match wins, text accepted by dot-atom never reaches quoted-string or
		// obs-local-part, even if one of those would consume more.
		if (!matched$) {
			//quoted-string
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
								// quoted-string
								final Rule$quoted_string it$ =
									Rule$quoted_string.parse(context);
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
		// obs-local-part is tried last, after both other forms have failed at this index.
		if (!matched$) {
			//obs-local-part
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
								// obs-local-part
								final Rule$obs_local_part it$ =
									Rule$obs_local_part.parse(context);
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
		Rule$local_part rule$ = null;
		if (matched$) {
			rule$ = new Rule$local_part(
				context.text.substring(savedPos$, context.index),
				elements$
			);
		} else {
			// Failure leaves the cursor at the caller's position, so an enclosing rule can try
			// other input.
			context.index = savedPos$;
		}
		context.pop("local-part", matched$);
		return rule$;
	}
}
