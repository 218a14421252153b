package org.quarilin.abnf;

import java.util.ArrayDeque;

/**
 * The input and the position of a parse. Every rule pushes its name when it starts and pops it
 * when it ends; the rules open at the furthest position where a terminal failed are kept, so a
 * caller can tell where and in which rule a text stopped matching.
 */
public class ParserContext {
	public final String text;
	public int index;
	public int errorIndex;
	public String errorStack = "";
	private final ArrayDeque<String> stack = new ArrayDeque<String>();

	public ParserContext(String text) {
		this.text = text;
	}

	public void push(String rule) {
		stack.push(rule);
	}

	public void pop(String rule, boolean matched) {
		stack.pop();
	}

	/** Called by the terminals when they do not match at index. */
	void fail() {
		if (index >= errorIndex) {
			errorIndex = index;
			errorStack = String.join(" < ", stack);
		}
	}
}
