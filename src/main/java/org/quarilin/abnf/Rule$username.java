/*
 * Wraps a single non_ws_string match in a username node. The node's value is the same text the
 * child consumed, and that match is its only child. If non_ws_string fails, context.index is
 * restored to startIndex and null is returned, with pop told that the attempt failed.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$username extends Rule {
    private Rule$username(String value, ArrayList<Rule> elements) {
        super(value, elements);
    }
    
    @Override
    public Object accept(Visitor visitor) {
        return visitor.visit(this); 
    }

    public static Rule$username parse(ParserContext context) {
        context.push("username");
    
        Rule$username element = null;
        int startIndex = context.index;
        ArrayList<Rule> elements = new ArrayList<Rule>();
        boolean s1, s6;

        // non_ws_string
        ArrayList<Rule> e7 = new ArrayList<Rule>();
        int s7 = context.index;
        int count9 = 0;
        boolean b9 = true;
        for (int i9 = 0; i9 < 1 && b9; i9++) {
            Rule$non_ws_string temp = Rule$non_ws_string.parse(context);
            b9 = temp!=null;
            if (b9) {
                e7.add(temp);
                count9++;
            }
        }
        s6 = count9 == 1;
        if (s6) elements.addAll(e7);
        else context.index=s7;
        
        // s1 only mirrors s6, so the result is decided entirely by the one non_ws_string attempt.
        s1=s6;
        

        if (s1) {
            String nodeValue=context.text.substring(startIndex, context.index);
            element = new Rule$username(nodeValue, elements);
        } else {
            context.index=startIndex;
        }

        context.pop("username", s1);
        return element;
    }
}
