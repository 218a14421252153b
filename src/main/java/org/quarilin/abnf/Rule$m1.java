/*
 * Recognizes the m1 rule as a choice of two sequences tried in order: the string terminal "22"
 * followed by one of "4" through "9", or "23" followed by a DIGIT. Each alternative gathers its
 * children in a scratch list and copies them into elements only when the whole sequence succeeds.
 * When a sequence fails, ctx.index is restored so the next alternative starts from the same spot.
 * On success the node's text is the input slice consumed; on failure the index returns to its
 * start and null is returned, with ctx.push and ctx.pop around the attempt.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$m1 extends Rule {
	private Rule$m1(String text, ArrayList<Rule> elements) {
		super(text, elements);
	}
	
	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}
	
	/**
	 * Returns null rather than throwing when neither alternative matches, so callers test for
	 * null; ctx.index is then left where it was on entry.
	 */
	public static Rule$m1 parse(ParserContext ctx) {
		ctx.push("m1");
		
		// p0 is the start of the whole rule; it bounds the node's text and is the final rollback
		// point.
		int p0 = ctx.index;
		
		ArrayList<Rule> elements = new ArrayList<Rule>();
		ArrayList<Rule> choiceElements = new ArrayList<Rule>();
		
		boolean hasMatch = false;
		
		int p1 = ctx.index;
		int count0 = 0;
		boolean matches0 = true;
		// Runs at most once: the single required occurrence of the first alternative, counted only
		// if ctx.index moved past p2, so a match that consumed nothing would not count.
		for (int i = 0; i < 1 && matches0; i++) {
			int p2 = ctx.index;
			ArrayList<Rule> seqElements = new ArrayList<Rule>();
			int p3 = ctx.index;
			boolean matches = true;
			int count = 0;
			for (int i2 = 0; i2 < 1 && matches; i2++) {
				Rule parsed = Terminal$StringValue.parse(ctx, "22");
				matches = parsed != null;
				if (matches) {
					seqElements.add(parsed);
					count++;
				}
			}
			// If "22" is absent, the digit choice below is skipped and matches stays false, which
			// leads to the rollback to p3.
			matches = count == 1;
			if (matches) {
				int count2 = 0;
				boolean matches2 = true;
				// Each digit option is tried only while the earlier ones failed, and each failure
				// restores the index first; for input "227", options "4", "5" and "6" fail before
				// "7" matches, ending three characters past p2.
				for (int i2 = 0; i2 < 1 && matches2; i2++) {
					int p4 = ctx.index;
					ArrayList<Rule> seqElements2 = new ArrayList<Rule>();
					int p5 = ctx.index;
					matches2 = true;
					int count3 = 0;
					for (int i3 = 0; i3 < 1 && matches2; i3++) {
						Rule parsed = Terminal$StringValue.parse(ctx, "4");
						matches2 = parsed != null;
						if (matches2) {
							seqElements2.add(parsed);
							count3++;
						}
					}
					matches2 = count3 == 1;
					if (matches2) {
						seqElements.addAll(seqElements2);
					}else {
						//Rollback if not matched
						ctx.index = p5;
					}
					if (!matches2) {
						ArrayList<Rule> seqElements3 = new ArrayList<Rule>();
						int p6 = ctx.index;
						matches2 = true;
						int count4 = 0;
						for (int i3 = 0; i3 < 1 && matches2; i3++) {
							Rule parsed = Terminal$StringValue.parse(ctx, "5");
							matches2 = parsed != null;
							if (matches2) {
								seqElements3.add(parsed);
								count4++;
							}
						}
						matches2 = count4 == 1;
						if (matches2) {
							seqElements.addAll(seqElements3);
						}else {
							//Rollback if not matched
							ctx.index = p6;
						}
					}
					if (!matches2) {
						ArrayList<Rule> seqElements3 = new ArrayList<Rule>();
						int p6 = ctx.index;
						matches2 = true;
						int count4 = 0;
						for (int i3 = 0; i3 < 1 && matches2; i3++) {
							Rule parsed = Terminal$StringValue.parse(ctx, "6");
							matches2 = parsed != null;
							if (matches2) {
								seqElements3.add(parsed);
								count4++;
							}
						}
						matches2 = count4 == 1;
						if (matches2) {
							seqElements.addAll(seqElements3);
						}else {
							//Rollback if not matched
							ctx.index = p6;
						}
					}
					if (!matches2) {
						ArrayList<Rule> seqElements3 = new ArrayList<Rule>();
						int p6 = ctx.index;
						matches2 = true;
						int count4 = 0;
						for (int i3 = 0; i3 < 1 && matches2; i3++) {
							Rule parsed = Terminal$StringValue.parse(ctx, "7");
							matches2 = parsed != null;
							if (matches2) {
								seqElements3.add(parsed);
								count4++;
							}
						}
						matches2 = count4 == 1;
						if (matches2) {
							seqElements.addAll(seqElements3);
						}else {
							//Rollback if not matched
							ctx.index = p6;
						}
					}
					if (!matches2) {
						ArrayList<Rule> seqElements3 = new ArrayList<Rule>();
						int p6 = ctx.index;
						matches2 = true;
						int count4 = 0;
						for (int i3 = 0; i3 < 1 && matches2; i3++) {
							Rule parsed = Terminal$StringValue.parse(ctx, "8");
							matches2 = parsed != null;
							if (matches2) {
								seqElements3.add(parsed);
								count4++;
							}
						}
						matches2 = count4 == 1;
						if (matches2) {
							seqElements.addAll(seqElements3);
						}else {
							//Rollback if not matched
							ctx.index = p6;
						}
					}
					if (!matches2) {
						ArrayList<Rule> seqElements3 = new ArrayList<Rule>();
						int p6 = ctx.index;
						matches2 = true;
						int count4 = 0;
						for (int i3 = 0; i3 < 1 && matches2; i3++) {
							Rule parsed = Terminal$StringValue.parse(ctx, "9");
							matches2 = parsed != null;
							if (matches2) {
								seqElements3.add(parsed);
								count4++;
							}
						}
						matches2 = count4 == 1;
						if (matches2) {
							seqElements.addAll(seqElements3);
						}else {
							//Rollback if not matched
							ctx.index = p6;
						}
					}
					// The choice counts as matched only when the index advanced beyond p4, meaning
					// one digit option consumed input.
					matches2 = ctx.index >p4;
					if (matches2) {
						count2++;
					}
				}
				matches = count2 == 1;
			}
			// A partial match such as "22" with no digit from "4" to "9" after it is discarded
			// here, so the second alternative retries from the original position.
			if (matches) {
				choiceElements.addAll(seqElements);
			}else {
				//Rollback if not matched
				ctx.index = p3;
			}
			if (ctx.index>p2) {
				count0++;
			}
		}
		hasMatch = count0 == 1;
		if (hasMatch) {
			elements.addAll(choiceElements);
		}else {
			//Rollback if not matched
			ctx.index = p1;
		}
		// Reached only when the first alternative failed; for input "235" the "22" attempt fails,
		// then "23" and the DIGIT "5" match, giving text "235" with two children.
		if (!hasMatch) {
			ArrayList<Rule> choiceElements2 = new ArrayList<Rule>();
			int p7 = ctx.index;
			int count5 = 0;
			boolean matches3 = true;
			for (int i2 = 0; i2 < 1 && matches3; i2++) {
				int p8 = ctx.index;
				ArrayList<Rule> seqElements4 = new ArrayList<Rule>();
				int p9 = ctx.index;
				matches3 = true;
				int count6 = 0;
				for (int i3 = 0; i3 < 1 && matches3; i3++) {
					Rule parsed = Terminal$StringValue.parse(ctx, "23");
					matches3 = parsed != null;
					if (matches3) {
						seqElements4.add(parsed);
						count6++;
					}
				}
				// The DIGIT is required once "23" has matched; without it the whole alternative
				// rolls back to p9.
				matches3 = count6 == 1;
				if (matches3) {
					matches3 = true;
					int count7 = 0;
					for (int i3 = 0; i3 < 1 && matches3; i3++) {
						Rule parsed = Rule$DIGIT.parse(ctx);
						matches3 = parsed != null;
						if (matches3) {
							seqElements4.add(parsed);
							count7++;
						}
					}
					matches3 = count7 == 1;
				}
				if (matches3) {
					choiceElements2.addAll(seqElements4);
				}else {
					//Rollback if not matched
					ctx.index = p9;
				}
				if (ctx.index>p8) {
					count5++;
				}
			}
			hasMatch = count5 == 1;
			if (hasMatch) {
				elements.addAll(choiceElements2);
			}else {
				//Rollback if not matched
				ctx.index = p7;
			}
		}
		Rule rule = null;
		if (hasMatch) {
			rule = new Rule$m1(ctx.text.substring(p0,ctx.index),elements);
		}else {
			//Rollback if not matched
			ctx.index = p0;
		}
		// pop runs on both paths with the outcome, after the index has already been restored on
		// failure.
		ctx.pop("m1", hasMatch);
		return (Rule$m1)rule;
	}
}
