/*
 * Parses the literal "uri", a ":" and a URI_reference in that order, and each step is attempted
 * only while s6 is still true. Success produces a node whose value is all the text matched from
 * startIndex and whose children are the three matched elements in order. Failure at any step
 * rewinds context.index to startIndex and yields null.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$uri_key_type extends Rule {
    private Rule$uri_key_type(String value, ArrayList<Rule> elements) {
        super(value, elements);
    }
    
    @Override
    public Object accept(Visitor visitor) {
        return visitor.visit(this); 
    }

    public static Rule$uri_key_type parse(ParserContext context) {
        context.push("uri-key-type");
    
        Rule$uri_key_type element = null;
        int startIndex = context.index;
        ArrayList<Rule> elements = new ArrayList<Rule>();
        boolean bit12, bit34, s6;

        // uri
        ArrayList<Rule> e7 = new ArrayList<Rule>();
        int s7 = context.index;
        int count9 = 0;
        boolean b9 = true;
        for (int i9 = 0; i9 < 1 && b9; i9++) {
            Terminal$StringValue temp = Terminal$StringValue.parse(context, "uri");
            b9 = temp!=null;
            if (b9) {
                e7.add(temp);
                count9++;
            }
        }
        bit12 = count9 == 1;
        if (bit12) elements.addAll(e7);
        else context.index=s7;
        s6 = bit12;
        
        // :
        if (s6) {
            // There is no rewind for this step alone. A missing ":" leaves s6 false, the later
            // step is skipped, and the rewind to startIndex at the end restores the position.
            int count10 = 0;
            boolean b10 = true;
            for (int i10 = 0; i10 < 1 && b10; i10++) {
                Terminal$StringValue temp = Terminal$StringValue.parse(context, ":");
                b10 = temp!=null;
                if (b10) {
                    elements.add(temp);
                    count10++;
                }
            }
            bit34 = count10 == 1;
            s6=bit34;
        }
        
        // uri_reference
        if (s6) {
            ArrayList<Rule> e13 = new ArrayList<Rule>();
            int s13 = context.index;
            int count15 = 0;
            boolean b15 = true;
            for (int i15 = 0; i15 < 1 && b15; i15++) {
                Rule$URI_reference temp = Rule$URI_reference.parse(context);
                b15 = temp!=null;
                if (b15) {
                    e13.add(temp);
                    count15++;
                }
            }
            bit12 = count15 == 1;
            if (bit12) elements.addAll(e13);
            else context.index=s13;
            s6=bit12;
        }
        

        // Example: input "uri:" followed by text that URI_reference does not match fails at the
        // last step, so the "uri" and ":" already consumed are given back.
        if (s6) {
            String nodeValue=context.text.substring(startIndex, context.index);
            element = new Rule$uri_key_type(nodeValue, elements);
        } else {
            context.index=startIndex;
        }

        context.pop("uri-key-type", s6);
        return element;
    }
}
