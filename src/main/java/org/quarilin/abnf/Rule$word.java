/*
 * Matches either an atom or a quoted_string as an ordered choice, where quoted_string is tried
 * only if atom fails. The resulting node holds the chosen element as its one child and the
 * consumed text as its value. When neither matches, the parse returns null with context.index back
 * at startIndex.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$word extends Rule {
    private Rule$word(String value, ArrayList<Rule> elements) {
        super(value, elements);
    }
    
    @Override
    public Object accept(Visitor visitor) {
        return visitor.visit(this); 
    }

    public static Rule$word parse(ParserContext context) {
        context.push("word");
    
        Rule$word element = null;
        int startIndex = context.index;
        ArrayList<Rule> elements = new ArrayList<Rule>();
        boolean s1, s6;

        // atom
        ArrayList<Rule> e7 = new ArrayList<Rule>();
        int s7 = context.index;
        int count9 = 0;
        boolean b9 = true;
        for (int i9 = 0; i9 < 1 && b9; i9++) {
            Rule$atom temp = Rule$atom.parse(context);
            b9 = temp!=null;
            if (b9) {
                e7.add(temp);
                count9++;
            }
        }
        // s6 is the overall result, and the second alternative copies its own result s1 into it.
        s6 = count9 == 1;
        if (s6) elements.addAll(e7);
        else context.index=s7;
        
        // quoted_string
        if (!s6) {
            // Because the choice stops at the first success, text that atom accepts is never
            // offered to quoted_string, even if quoted_string could consume more of it.
            ArrayList<Rule> e11 = new ArrayList<Rule>();
            int s11 = context.index;
            int count13 = 0;
            boolean b13 = true;
            for (int i13 = 0; i13 < 1 && b13; i13++) {
                Rule$quoted_string temp = Rule$quoted_string.parse(context);
                b13 = temp!=null;
                if (b13) {
                    e11.add(temp);
                    count13++;
                }
            }
            s1 = count13 == 1;
            if (s1) elements.addAll(e11);
            else context.index=s11;
            s6=s1;
        }
        

        if (s6) {
            String nodeValue=context.text.substring(startIndex, context.index);
            element = new Rule$word(nodeValue, elements);
        } else {
            context.index=startIndex;
        }

        context.pop("word", s6);
        return element;
    }
}
