/*
 * Parses a sequence of four parts: the single character given by %x75, a literal "=", a
 * URI_reference and a CRLF. Each part is tried only if every earlier part matched. The flag s6
 * carries success through the steps, and bit12 and bit34 hold one step's result before it is
 * copied into s6. When any step fails, the final branch moves context.index back to startIndex and
 * null is returned, so a partial match consumes nothing.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$uri_field extends Rule {
    private Rule$uri_field(String value, ArrayList<Rule> elements) {
        super(value, elements);
    }
    
    @Override
    public Object accept(Visitor visitor) {
        return visitor.visit(this); 
    }

    public static Rule$uri_field parse(ParserContext context) {
        context.push("uri-field");
    
        Rule$uri_field element = null;
        int startIndex = context.index;
        ArrayList<Rule> elements = new ArrayList<Rule>();
        boolean bit12, bit34, s6;

        // %x75
        ArrayList<Rule> e7 = new ArrayList<Rule>();
        int s7 = context.index;
        int count9 = 0;
        boolean b9 = true;
        for (int i9 = 0; i9 < 1 && b9; i9++) {
            Terminal$NumericValue temp = Terminal$NumericValue.parse(context, "%x75", "[\\x75]", 1);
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
        
        // =
        if (s6) {
            // Unlike the first and third steps, the "=" result is added straight to elements, and
            // a failure does not rewind here. The rewind to startIndex at the end covers it, and
            // the partly filled elements list is dropped along with the null result.
            int count10 = 0;
            boolean b10 = true;
            for (int i10 = 0; i10 < 1 && b10; i10++) {
                Terminal$StringValue temp = Terminal$StringValue.parse(context, "=");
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
        
        // CRLF
        if (s6) {
            int count16 = 0;
            boolean b16 = true;
            for (int i16 = 0; i16 < 1 && b16; i16++) {
                Rule$CRLF temp = Rule$CRLF.parse(context);
                b16 = temp!=null;
                if (b16) {
                    elements.add(temp);
                    count16++;
                }
            }
            bit34 = count16 == 1;
            s6=bit34;
        }
        

        // Example: if the URI_reference matches but no CRLF follows, s6 is false, the index
        // returns to startIndex and the caller sees null.
        if (s6) {
            String nodeValue=context.text.substring(startIndex, context.index);
            element = new Rule$uri_field(nodeValue, elements);
        } else {
            context.index=startIndex;
        }

        context.pop("uri-field", s6);
        return element;
    }
}
