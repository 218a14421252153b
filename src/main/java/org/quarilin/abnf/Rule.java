package org.quarilin.abnf;

import java.util.ArrayList;

/**
 * A node of the parse tree: the text a rule matched and the nodes of its parts, in input order
 * (groups and repetitions are flattened, so a child is a rule or a terminal).
 */
public abstract class Rule {
	public final String text;
	public final ArrayList<Rule> children;

	protected Rule(String text, ArrayList<Rule> children) {
		this.text = text;
		this.children = children;
	}

	public abstract Object accept(Visitor visitor);
}
