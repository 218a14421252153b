/*
 * Parses a run of zero or more media descriptions and always returns a node, never null. The loop
 * stops at the first pass that leaves the index where it began. An empty run therefore yields a
 * node with empty text and no children.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$media_descriptions extends Rule {
	private Rule$media_descriptions(String text, ArrayList<Rule> elements) {
		super(text, elements);
	}
	
	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}
	
	public static Rule$media_descriptions parse(ParserContext ctx) {
		ctx.push("media-descriptions");
		
		int p0 = ctx.index;
		
		ArrayList<Rule> elements = new ArrayList<Rule>();
		ArrayList<Rule> choiceElements = new ArrayList<Rule>();
		
		boolean hasMatch = false;
		
		// Repeat while each pass consumes input
		boolean matches0 = true;
		for (int i = 0; matches0; i++) {
			int p3 = ctx.index;
			ArrayList<Rule> seqElements = new ArrayList<Rule>();
			int p4 = ctx.index;
			boolean matches = true;
			int count = 0;
			for (int i3 = 0; i3 < 1 && matches; i3++) {
				Rule parsed = Rule$media_description.parse(ctx);
				matches = parsed != null;
				if (matches) {
					seqElements.add(parsed);
					count++;
				}
			}
			matches = count == 1;
			if (matches) {
				choiceElements.addAll(seqElements);
			}else {
				//Rollback if not matched
				ctx.index = p4;
			}
			// A failed description has already reset the index to p4, so ctx.index equals p3 and
			// the loop ends; it also ends after a description that matched without consuming
			// input, though that node is still kept.
			matches0 = ctx.index>p3;
		}
		hasMatch = true;
		elements.addAll(choiceElements);
		Rule rule = new Rule$media_descriptions(ctx.text.substring(p0,ctx.index),elements);
		ctx.pop("media-descriptions", hasMatch);
		return (Rule$media_descriptions)rule;
	}
}
