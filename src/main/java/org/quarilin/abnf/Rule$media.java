/*
 * Parses the media rule as exactly one token, whose node becomes the sole child; the media node's
 * text is the same input slice. On failure the index is restored to its start and null is
 * returned, with ctx.push and ctx.pop around the attempt.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$media extends Rule {
	private Rule$media(String text, ArrayList<Rule> elements) {
		super(text, elements);
	}
	
	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}
	
	public static Rule$media parse(ParserContext ctx) {
		ctx.push("media");
		
		int p0 = ctx.index;
		
		ArrayList<Rule> elements = new ArrayList<Rule>();
		ArrayList<Rule> choiceElements = new ArrayList<Rule>();
		
		boolean hasMatch = false;
		
		int p1 = ctx.index;
		int count0 = 0;
		boolean matches0 = true;
		for (int i = 0; i < 1 && matches0; i++) {
			Rule parsed = Rule$token.parse(ctx);
			matches0 = parsed != null;
			if (matches0) {
				choiceElements.add(parsed);
				count0++;
			}
		}
		// hasMatch is true only when Rule$token.parse returned a node.
		hasMatch = count0 == 1;
		if (hasMatch) {
			elements.addAll(choiceElements);
		}else {
			//Rollback if not matched
			ctx.index = p1;
		}
		Rule rule = null;
		if (hasMatch) {
			rule = new Rule$media(ctx.text.substring(p0,ctx.index),elements);
		}else {
			//Rollback if not matched
			ctx.index = p0;
		}
		ctx.pop("media", hasMatch);
		return (Rule$media)rule;
	}
}
