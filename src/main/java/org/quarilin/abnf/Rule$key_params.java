/*
 * Parses one required key-param followed by any number of groups, each a literal semicolon and
 * another key-param, into a Rule$key_params. Its elements are a flat list: the first key-param,
 * then each semicolon and key-param in order. Only a failure of the first key-param makes parse
 * fail, rewind context.index and return null. The repeated part cannot fail because its minimum is
 * zero.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

/**
 * key-params            = key-param *(";" key-param)
 */
public final class Rule$key_params extends Rule {
	private Rule$key_params(String text, ArrayList<Rule> elements) {
		super(text, elements);
	}

	@Override
	public final Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 *    key-params            = key-param *(";" key-param)
	 */
	public static Rule$key_params parse(ParserContext context) {
		// key-param *(";" key-param)
		context.push("key-params");
		final int savedPos$ = context.index;
		final ArrayList<Rule> elements$ = new java.util.ArrayList<Rule>();
		final ArrayList<Rule> nested$ = new java.util.ArrayList<Rule>();
		boolean matched$ = false;
		{
			// key-param
			int count$ = 0;
			final int min$ = 1;
			final int max$ = 1;
			{
				int pos$ = context.index;
				boolean loop$ = true;
				for (int i$ = 0; i$ < max$ && loop$; i$++) {
					{
						Rule$key_param it$ = Rule$key_param.parse(context);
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
			// *(";" key-param)
			{
				int count$ = 0;
				final int min$ = 0;
				final int max$ = Integer.MAX_VALUE;
				{
					int pos$ = context.index;
					boolean loop$ = true;
					// Each pass tries one semicolon-plus-key-param group. The loop ends on the
					// first pass that leaves the index where it began, which is what a failed
					// group does after its rewind.
					for (int i$ = 0; i$ < max$ && loop$; i$++) {
						{
							// ";" key-param
							final int savedPos$$ = context.index;
							final ArrayList<Rule> nested$$ = new java.util.ArrayList<Rule>();
							boolean matched$$ = false;
							{
								// ";"
								int count$$ = 0;
								final int min$$ = 1;
								final int max$$ = 1;
								{
									int pos$$ = context.index;
									boolean loop$$ = true;
									for (int i$$ = 0; i$$ < max$$ && loop$$; i$$++) {
										{
											Terminal$StringValue it$ =
												Terminal$StringValue.parse(
														context,
														";");
											if ((matched$$ = it$ != null)) {
												nested$$.add(it$);
												count$$++;
											}
										}
										loop$$ = matched$$ && (pos$$ < (pos$$ =
												context.index));
										matched$$ = true;
									}
									matched$$ = count$$ >= min$$;
								}
							}
							if (matched$$) {
								// key-param
								int count$$ = 0;
								final int min$$ = 1;
								final int max$$ = 1;
								{
									int pos$$ = context.index;
									boolean loop$$ = true;
									for (int i$$ = 0; i$$ < max$$ && loop$$; i$$++) {
										{
											final Rule$key_param it$ =
												Rule$key_param.parse(context);
											if ((matched$$ = it$ != null)) {
												nested$$.add(it$);
												count$$++;
											}
										}
										loop$$ = matched$$ && (pos$$ < (pos$$ =
												context.index));
										matched$$ = true;
									}
									matched$$ = count$$ >= min$$;
								}
							}
							if (matched$$) {
								nested$.addAll(nested$$);
							} else {
								// A semicolon with no valid key-param after it is given back. For
								// text P1;P2; where P1 and P2 are key-params, the third pass
								// matches the last semicolon, fails on key-param and rewinds. The
								// result text is P1;P2 and the trailing semicolon is left for the
								// caller.
								context.index = savedPos$$;
							}
						}
						// matched$ is still true from entering this branch, so only progress
						// decides whether to loop again.
						loop$ = matched$ && (pos$ < (pos$ = context.index));
						matched$ = true;
					}
					matched$ = count$ >= min$;
				}
			}
		}
		Rule$key_params rule$ = null;
		if (matched$) {
			elements$.addAll(nested$);
			rule$ = new Rule$key_params(
				context.text.substring(savedPos$, context.index),
				elements$
			);
		} else {
			context.index = savedPos$;
		}
		context.pop("key-params", matched$);
		return rule$;
	}
}
