/*
 * Parses the sequence key-method, a literal colon, then key-info, each required exactly once, into
 * a Rule$key_param whose elements list those three children in order. Each step runs only if every
 * earlier step matched. A failure at any step rewinds context.index to the start and returns null,
 * so the children already collected are dropped.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

/**
 * key-param             = key-method ":" key-info
 */
public final class Rule$key_param extends Rule {
	private Rule$key_param(String text, ArrayList<Rule> elements) {
		super(text, elements);
	}

	@Override
	public final Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 *    key-param             = key-method ":" key-info
	 */
	public static Rule$key_param parse(ParserContext context) {
		// key-method ":" key-info
		context.push("key-param");
		final int savedPos$ = context.index;
		final ArrayList<Rule> elements$ = new java.util.ArrayList<Rule>();
		final ArrayList<Rule> nested$ = new java.util.ArrayList<Rule>();
		boolean matched$ = false;
		{
			// key-method
			int count$ = 0;
			final int min$ = 1;
			final int max$ = 1;
			{
				int pos$ = context.index;
				boolean loop$ = true;
				for (int i$ = 0; i$ < max$ && loop$; i$++) {
					{
						Rule$key_method it$ = Rule$key_method.parse(context);
						if ((matched$ = it$ != null)) {
							nested$.add(it$);
							count$++;
						}
					}
					// The loop continues only on a match that advanced the index. With max$ at 1
					// the loop runs once regardless, so this matters only if the bounds change.
					loop$ = matched$ && (pos$ < (pos$ = context.index));
					// The count test after the loop overwrites this reset, so the result rests on
					// count$ alone.
					matched$ = true;
				}
				matched$ = count$ >= min$;
			}
		}
		if (matched$) {
			// ":"
			int count$ = 0;
			final int min$ = 1;
			final int max$ = 1;
			{
				int pos$ = context.index;
				boolean loop$ = true;
				for (int i$ = 0; i$ < max$ && loop$; i$++) {
					{
						Terminal$StringValue it$ = Terminal$StringValue.parse(
								context,
								":");
						if ((matched$ = it$ != null)) {
							nested$.add(it$);
							count$++;
						}
					}
					loop$ = matched$ && (pos$ < (pos$ = context.index));
					matched$ = true;
				}
				matched$ = count$ >= min$;
			}
		}
		if (matched$) {
			// key-info
			int count$ = 0;
			final int min$ = 1;
			final int max$ = 1;
			{
				int pos$ = context.index;
				boolean loop$ = true;
				for (int i$ = 0; i$ < max$ && loop$; i$++) {
					{
						Rule$key_info it$ = Rule$key_info.parse(context);
						if ((matched$ = it$ != null)) {
							nested$.add(it$);
							count$++;
						}
					}
					loop$ = matched$ && (pos$ < (pos$ = context.index));
					matched$ = true;
				}
				matched$ = count$ >= min$;
			}
		}
		Rule$key_param rule$ = null;
		if (matched$) {
			elements$.addAll(nested$);
			rule$ = new Rule$key_param(
				context.text.substring(savedPos$, context.index),
				elements$
			);
		} else {
			// Rewinding here undoes whatever key-method and the colon consumed before a later step
			// failed.
			context.index = savedPos$;
		}
		context.pop("key-param", matched$);
		return rule$;
	}
}
