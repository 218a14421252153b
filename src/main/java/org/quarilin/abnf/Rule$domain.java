package org.quarilin.abnf;

import java.util.ArrayList;

/**
 * Parse node holding exactly one child: a dot_atom, a domain_literal or an obs_domain.
 */
public final class Rule$domain extends Rule
{
	private Rule$domain(String text,ArrayList<Rule> children)
	{
		// Call super
		super(text,children);
	}

	@Override
	public Object accept(Visitor visitor)
	{
		// Call visitor
		return visitor.visit(this);
	}
	
	/**
	 * Ordered choice: the first alternative that parses wins, and later ones are tried only when
	 * earlier ones return null. Reordering them changes which node is built.
	 */
	static public Rule$domain parse(ParserContext context)
	{
		// Push rule
		context.push("domain");
		
		// Push current index
		int start = context.index;
	
		Rule$domain rule = null;
		// The children
		ArrayList<Rule> children = new ArrayList<Rule>();
		// Save current index
		int tmpIndex = context.index;
		
		// Try dot_atom
		Rule$dot_atom a = Rule$dot_atom.parse(context);
		// Our parse result
		boolean result = a != null;
		// On failure the index is rewound, so the next alternative starts at the domain's first
		// character.
		if (result)
			children.add(a);
		else
			// Revert index
			context.index = tmpIndex;
		
		// Try domain_literal
		if (!result)
		{
			Rule$domain_literal b = Rule$domain_literal.parse(context);
			result = b != null;
			if (result)
				children.add(b);
			else
				// Revert index
				context.index = tmpIndex;
		}
		
		// Try obs_domain
		if (!result)
		{
			Rule$obs_domain c = Rule$obs_domain.parse(context);
			result = c != null;
			if (result)
				children.add(c);
			else
				// Revert index
				context.index = tmpIndex;
		}
	
		// If we have a match
		if (result)
			// New rule
			rule = new Rule$domain(context.text.substring(start,context.index),children);
		else
			// Revert index
			context.index = start;
			
		// Pop rule
		context.pop("domain",result);
		
		// Return rule
		return rule;
	}


}
