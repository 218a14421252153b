/*
 * Matches zero or more items and collects each matched item as a child. Each item is one of
 * unreserved, pct_encoded, sub_delims or the literal ":", tried in that order. This parse never
 * returns null: the repetition may match nothing, so a node is always built, possibly with an
 * empty value and no children, and pop is always told it succeeded. The loop ends at the first
 * iteration that moves context.index no further, which also keeps it from spinning when nothing is
 * consumed.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$userinfo extends Rule {
    private Rule$userinfo(String value, ArrayList<Rule> elements) {
        super(value, elements);
    }
    
    @Override
    public Object accept(Visitor visitor) {
        return visitor.visit(this); 
    }

    public static Rule$userinfo parse(ParserContext context) {
        context.push("userinfo");
    
        Rule$userinfo element = null;
        int startIndex = context.index;
        ArrayList<Rule> elements = new ArrayList<Rule>();
        boolean bit12, bit34;

        // zero or more items; stops once an iteration consumes nothing
        int count7 = 0;
        boolean b7 = true;
        // Trace: when i7=0 consumes a character, count7 becomes 1 and 1 > 0 keeps the loop going.
        // The first iteration that consumes nothing leaves count7 equal to i7 and ends the loop.
        for (int i7 = 0; b7; i7++) {
            int start8 = context.index;
        
            // Item
            {
                ArrayList<Rule> e9 = new ArrayList<Rule>();
                int s9 = context.index;
                int count11 = 0;
                boolean b11 = true;
                for (int i11 = 0; i11 < 1 && b11; i11++) {
                    Rule$unreserved temp = Rule$unreserved.parse(context);
                    b11 = temp!=null;
                    if (b11) {
                        e9.add(temp);
                        count11++;
                    }
                }
                bit12 = count11 == 1;
                if (bit12) elements.addAll(e9);
                else context.index=s9;
                // bit34 records whether an alternative has matched, so the later alternatives run
                // only while it is false.
                bit34=bit12;
                
                
                if (!bit34) {
                    ArrayList<Rule> e13 = new ArrayList<Rule>();
                    int s13 = context.index;
                    int count15 = 0;
                    boolean b15 = true;
                    for (int i15 = 0; i15 < 1 && b15; i15++) {
                        Rule$pct_encoded temp = Rule$pct_encoded.parse(context);
                        b15 = temp!=null;
                        if (b15) {
                            e13.add(temp);
                            count15++;
                        }
                    }
                    bit12 = count15 == 1;
                    if (bit12) elements.addAll(e13);
                    else context.index=s13;
                    bit34=bit12;
                    
                    
                    if (!bit34) {
                        ArrayList<Rule> e17 = new ArrayList<Rule>();
                        int s17 = context.index;
                        int count19 = 0;
                        boolean b19 = true;
                        for (int i19 = 0; i19 < 1 && b19; i19++) {
                            Rule$sub_delims temp = Rule$sub_delims.parse(context);
                            b19 = temp!=null;
                            if (b19) {
                                e17.add(temp);
                                count19++;
                            }
                        }
                        bit12 = count19 == 1;
                        if (bit12) elements.addAll(e17);
                        else context.index=s17;
                        bit34=bit12;
                        
                        
                        // The ":" alternative does not update bit34, and nothing reads it
                        // afterwards. The loop's progress test works from the index alone.
                        if (!bit34) {
                            ArrayList<Rule> e21 = new ArrayList<Rule>();
                            int s21 = context.index;
                            int count23 = 0;
                            boolean b23 = true;
                            for (int i23 = 0; i23 < 1 && b23; i23++) {
                                Terminal$StringValue temp = Terminal$StringValue.parse(context, ":");
                                b23 = temp!=null;
                                if (b23) {
                                    e21.add(temp);
                                    count23++;
                                }
                            }
                            bit12 = count23 == 1;
                            if (bit12) elements.addAll(e21);
                            else context.index=s21;
                        }
                    }
                }
            }
            

            // Progress is judged from the index alone, so any iteration that leaves the index
            // where it started ends the loop.
            if (context.index > start8)  count7++;
            b7 = count7 > i7;
        }

        // No success check is needed here. Example: at text whose first character none of the
        // alternatives accept, the value is the empty string and elements is empty.
        String nodeValue=context.text.substring(startIndex, context.index);
        element = new Rule$userinfo(nodeValue, elements);

        context.pop("userinfo", true);
        return element;
    }
}
