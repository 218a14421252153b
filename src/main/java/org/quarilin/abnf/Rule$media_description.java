/*
 * Parses one media description as a fixed sequence: a required media field, an optional
 * information field, any number of connection fields, required bandwidth fields, an optional key
 * field and required attribute fields. Each step runs only while hasMatch is still true, so the
 * first required part that fails skips the rest. The index is then reset to p0 and null is
 * returned. Children are appended to elements in input order, and the node's text is the slice
 * from p0 to the final index.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$media_description extends Rule {
	private Rule$media_description(String text, ArrayList<Rule> elements) {
		super(text, elements);
	}
	
	@Override
	public Object accept(Visitor visitor) {
		return visitor.visit(this);
	}
	
	public static Rule$media_description parse(ParserContext ctx) {
		ctx.push("media-description");
		
		int p0 = ctx.index;
		
		ArrayList<Rule> elements = new ArrayList<Rule>();
		ArrayList<Rule> choiceElements = new ArrayList<Rule>();
		
		boolean hasMatch = false;
		
		int p1 = ctx.index;
		int count0 = 0;
		boolean matches0 = true;
		for (int i = 0; i < 1 && matches0; i++) {
			Rule parsed = Rule$media_field.parse(ctx);
			matches0 = parsed != null;
			if (matches0) {
				choiceElements.add(parsed);
				count0++;
			}
		}
		// If the media field fails, every later step is skipped and the method returns null with
		// the index at p0.
		hasMatch = count0 == 1;
		if (hasMatch) {
			elements.addAll(choiceElements);
		}else {
			//Rollback if not matched
			ctx.index = p1;
		}
		if (hasMatch) {
			// Optional information field
			ArrayList<Rule> choiceElements2 = new ArrayList<Rule>();
			int count = 0;
			boolean matches = true;
			for (int i2 = 0; i2 < 1 && matches; i2++) {
				int p3 = ctx.index;
				ArrayList<Rule> seqElements = new ArrayList<Rule>();
				int p4 = ctx.index;
				matches = true;
				int count2 = 0;
				for (int i3 = 0; i3 < 1 && matches; i3++) {
					Rule parsed = Rule$information_field.parse(ctx);
					matches = parsed != null;
					if (matches) {
						seqElements.add(parsed);
						count2++;
					}
				}
				matches = count2 == 1;
				if (matches) {
					choiceElements2.addAll(seqElements);
				}else {
					//Rollback if not matched
					ctx.index = p4;
				}
				if (ctx.index>p3) {
					count++;
				}
			}
			// Forcing hasMatch to true keeps this part optional: when no information field is
			// present, the index was already restored to p4 and no child is added.
			hasMatch = true;
			elements.addAll(choiceElements2);
		}
		if (hasMatch) {
			ArrayList<Rule> choiceElements2 = new ArrayList<Rule>();
			boolean matches = true;
			// Connection fields are collected greedily until a call returns null, so zero, one or
			// many are accepted and hasMatch stays true.
			while (matches) {
				Rule parsed = Rule$connection_field.parse(ctx);
				matches = parsed != null;
				if (matches) {
					choiceElements2.add(parsed);
				}
			}
			hasMatch = true;
			elements.addAll(choiceElements2);
		}
		if (hasMatch) {
			ArrayList<Rule> choiceElements2 = new ArrayList<Rule>();
			int p2 = ctx.index;
			int count = 0;
			boolean matches = true;
			for (int i2 = 0; i2 < 1 && matches; i2++) {
				Rule parsed = Rule$bandwidth_fields.parse(ctx);
				matches = parsed != null;
				if (matches) {
					choiceElements2.add(parsed);
					count++;
				}
			}
			// Bandwidth fields are required: a null result rolls back to p2 and sets hasMatch
			// false, which skips the key and attribute steps.
			matches = count == 1;
			if (matches) {
				elements.addAll(choiceElements2);
			}else {
				//Rollback if not matched
				ctx.index = p2;
			}
			hasMatch = matches;
		}
		if (hasMatch) {
			// Optional key field
			ArrayList<Rule> choiceElements2 = new ArrayList<Rule>();
			int count = 0;
			boolean matches = true;
			for (int i2 = 0; i2 < 1 && matches; i2++) {
				int p3 = ctx.index;
				ArrayList<Rule> seqElements = new ArrayList<Rule>();
				int p4 = ctx.index;
				matches = true;
				int count2 = 0;
				for (int i3 = 0; i3 < 1 && matches; i3++) {
					Rule parsed = Rule$key_field.parse(ctx);
					matches = parsed != null;
					if (matches) {
						seqElements.add(parsed);
						count2++;
					}
				}
				matches = count2 == 1;
				if (matches) {
					choiceElements2.addAll(seqElements);
				}else {
					//Rollback if not matched
					ctx.index = p4;
				}
				if (ctx.index>p3) {
					count++;
				}
			}
			hasMatch = true;
			elements.addAll(choiceElements2);
		}
		if (hasMatch) {
			ArrayList<Rule> choiceElements2 = new ArrayList<Rule>();
			int p2 = ctx.index;
			int count = 0;
			boolean matches = true;
			for (int i2 = 0; i2 < 1 && matches; i2++) {
				Rule parsed = Rule$attribute_fields.parse(ctx);
				matches = parsed != null;
				if (matches) {
					choiceElements2.add(parsed);
					count++;
				}
			}
			matches = count == 1;
			if (matches) {
				elements.addAll(choiceElements2);
			}else {
				//Rollback if not matched
				ctx.index = p2;
			}
			// The attribute fields are the last required part, and their outcome decides whether a
			// node is built.
			hasMatch = matches;
		}
		Rule rule = null;
		if (hasMatch) {
			rule = new Rule$media_description(ctx.text.substring(p0,ctx.index),elements);
		}else {
			//Rollback if not matched
			ctx.index = p0;
		}
		ctx.pop("media-description", hasMatch);
		return (Rule$media_description)rule;
	}
}
