/*
 * Parses ls32 either as two h16 values joined by a colon or, if that group does not match, as an
 * IPv4address, and wraps the result in a Rule$ls32. The group's children are collected in a
 * scratch list and copied onward only once all three have matched. A partial group is discarded
 * and the cursor rewound before IPv4address is tried, so the group is preferred and IPv4address
 * runs only when the group fails at the starting index. On total failure parse rewinds and returns
 * null.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

/**
 * ls32                  = ( h16 ":" h16 ) / IPv4address
 */
public final class Rule$ls32 extends Rule {
	private Rule$ls32(String text, ArrayList<Rule> elements) {
		super(text, elements);
	}

	@Override
	public final Object accept(Visitor visitor) {
		return visitor.visit(this);
	}

	/**
	 *    ls32                  = ( h16 ":" h16 ) / IPv4address
	 */
	public static Rule$ls32 parse(ParserContext context) {
		// ( h16 ":" h16 ) / IPv4address
		context.push("ls32");
		final int savedPos$ = context.index;
		final ArrayList<Rule> elements$ = new java.util.ArrayList<Rule>();
		final ArrayList<Rule> nested$ = new java.util.ArrayList<Rule>();
		boolean matched$ = false;
		{
			int count$ = 0;
			final int min$ = 1;
			final int max$ = 1;
			{
				int pos$ = context.index;
				boolean loop$ = true;
				for (int i$ = 0; i$ < max$ && loop$; i$++) {
					{
						//(h16 ":" h16)
						final int savedPos$$ = context.index;
						final ArrayList<Rule> nested$$ = new java.util.ArrayList<Rule>();
						matched$ = true;
						{
							// h16
							int count$$ = 0;
							final int min$$ = 1;
							final int max$$ = 1;
							{
								int pos$$ = context.index;
								boolean loop$$ = true;
								for (int i$$ = 0; i$$ < max$$ && loop$$; i$$++) {
									{
										Rule$h16 it$ = Rule$h16.parse(context);
										if ((matched$ = it$ != null)) {
											nested$$.add(it$);
											count$$++;
										}
									}
									loop$$ = matched$ && (pos$$ < (pos$$ =
											context.index));
									matched$ = true;
								}
								matched$ = count$$ >= min$$;
							}
						}
						// If the first h16 matched but no colon follows, the steps below are
						// skipped and the group fails as a whole.
						if (matched$) {
							// ":"
							int count$$ = 0;
							final int min$$ = 1;
							final int max$$ = 1;
							{
								int pos$$ = context.index;
								boolean loop$$ = true;
								for (int i$$ = 0; i$$ < max$$ && loop$$; i$$++) {
									{
										Terminal$StringValue it$ = Terminal$StringValue
												.parse(context, ":");
										if ((matched$ = it$ != null)) {
											nested$$.add(it$);
											count$$++;
										}
									}
									loop$$ = matched$ && (pos$$ < (pos$$ =
											context.index));
									matched$ = true;
								}
								matched$ = count$$ >= min$$;
							}
						}
						if (matched$) {
							// h16
							int count$$ = 0;
							final int min$$ = 1;
							final int max$$ = 1;
							{
								int pos$$ = context.index;
								boolean loop$$ = true;
								for (int i$$ = 0; i$$ < max$$ && loop$$; i$$++) {
									{
										Rule$h16 it$ = Rule$h16.parse(context);
										if ((matched$ = it$ != null)) {
											nested$$.add(it$);
											count$$++;
										}
									}
									loop$$ = matched$ && (pos$$ < (pos$$ =
											context.index));
									matched$ = true;
								}
								matched$ = count$$ >= min$$;
							}
						}
						if (matched$) {
							nested$.addAll(nested$$);
						} else {
							// Rewinding undoes a first h16 that matched before the colon or the
							// second h16 failed, so IPv4address is tried from the group's start.
							context.index = savedPos$$;
						}
					}
					// only iterations that consumed input are counted
					if (pos$ < context.index) {
						count$++;
					}
					loop$ = matched$ && (pos$ < (pos$ = context.index));
					matched$ = true;
				}
				matched$ = count$ >= min$;
			}
		}
		if (matched$) {
			elements$.addAll(nested$);
		} else {
			context.index = savedPos$;
			// Clearing nested$ discards the children of a group that matched without consuming
			// input, so they cannot leak into the IPv4address result.
			nested$.clear();
		}
		// IPv4address starts at the index this ls32 call began with, since the block above rewound
		// it.
		if (!matched$) {
			//IPv4address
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
								// IPv4address
								final Rule$IPv4address it$ =
									Rule$IPv4address.parse(context);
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
		Rule$ls32 rule$ = null;
		if (matched$) {
			rule$ = new Rule$ls32(
				context.text.substring(savedPos$, context.index),
				elements$
			);
		} else {
			// Both alternatives failed, so the cursor goes back to the caller's position and null
			// is returned.
			context.index = savedPos$;
		}
		context.pop("ls32", matched$);
		return rule$;
	}
}
