/*
 * Parses, in order, the character given by %x7a, a literal "=", any number of adjustment items and
 * a closing CRLF. Each item is SP, time, SP, an optional "-" and typed_time. An item's children go
 * into a scratch list e45 and reach elements only when the whole item matches, so a half-parsed
 * item leaves neither children nor consumed input behind. The repetition itself cannot fail, so
 * the outcome rests on the leading character, the "=" and the CRLF. Any failure among those
 * rewinds context.index to startIndex and returns null.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$zone_adjustments extends Rule {
    private Rule$zone_adjustments(String value, ArrayList<Rule> elements) {
        super(value, elements);
    }
    
    @Override
    public Object accept(Visitor visitor) {
        return visitor.visit(this); 
    }

    public static Rule$zone_adjustments parse(ParserContext context) {
        context.push("zone-adjustments");
    
        Rule$zone_adjustments element = null;
        int startIndex = context.index;
        ArrayList<Rule> elements = new ArrayList<Rule>();
        // s1 tracks the rule as a whole, while s2 tracks only the item currently being parsed and
        // is reset to true at the start of each iteration.
        boolean s1, s2;

        // %x7a
        ArrayList<Rule> e33 = new ArrayList<Rule>();
        int s33 = context.index;
        int count35 = 0;
        boolean b35 = true;
        for (int i35 = 0; i35 < 1 && b35; i35++) {
            Terminal$NumericValue temp = Terminal$NumericValue.parse(context, "%x7a", "[\\x7a]", 1);
            b35 = temp!=null;
            if (b35) {
                e33.add(temp);
                count35++;
            }
        }
        s1 = count35 == 1;
        if (s1) elements.addAll(e33);
        else context.index=s33;
        
        // =
        if (s1) {
            ArrayList<Rule> e37 = new ArrayList<Rule>();
            int s37 = context.index;
            int count39 = 0;
            boolean b39 = true;
            for (int i39 = 0; i39 < 1 && b39; i39++) {
                Terminal$StringValue temp = Terminal$StringValue.parse(context, "=");
                b39 = temp!=null;
                if (b39) {
                    e37.add(temp);
                    count39++;
                }
            }
            s1 = count39 == 1;
            if (s1) elements.addAll(e37);
            else context.index=s37;
        }
        
        // zone adjustments, zero or more; a failed item is rolled back
        if (s1) {
            int count43 = 0;
            boolean b43 = true;
            // The loop ends after the first iteration that consumes nothing. A failed item rewinds
            // to s45, which equals start44, so it counts as no progress.
            for (int i43 = 0; b43; i43++) {
                int start44 = context.index;
            
                // Item
                {
                    ArrayList<Rule> e45 = new ArrayList<Rule>();
                    int s45 = context.index;
                    // Starting at true lets the first SP run. Each later step runs only if every
                    // step before it in the item matched.
                    s2=true;
                    
                    // SP
                    if (s2) {
                        // SP, time and the second SP add straight to e45 without their own rewind,
                        // because the item-level rewind to s45 undoes whatever they consumed.
                        int count46 = 0;
                        boolean b46 = true;
                        for (int i46 = 0; i46 < 1 && b46; i46++) {
                            Rule$SP temp = Rule$SP.parse(context);
                            b46 = temp!=null;
                            if (b46) {
                                e45.add(temp);
                                count46++;
                            }
                        }
                        s2 = count46 == 1;
                    }
                    
                    // time
                    if (s2) {
                        int count48 = 0;
                        boolean b48 = true;
                        for (int i48 = 0; i48 < 1 && b48; i48++) {
                            Rule$time temp = Rule$time.parse(context);
                            b48 = temp!=null;
                            if (b48) {
                                e45.add(temp);
                                count48++;
                            }
                        }
                        s2 = count48 == 1;
                    }
                    
                    // SP
                    if (s2) {
                        int count50 = 0;
                        boolean b50 = true;
                        for (int i50 = 0; i50 < 1 && b50; i50++) {
                            Rule$SP temp = Rule$SP.parse(context);
                            b50 = temp!=null;
                            if (b50) {
                                e45.add(temp);
                                count50++;
                            }
                        }
                        s2 = count50 == 1;
                    }
                    
                    // optional "-"
                    if (s2) {
                        // The loop runs at most once. Whether or not "-" is present, s2 is set
                        // back to true, so the dash never decides the item's success.
                        int count51 = 0;
                        boolean b51 = true;
                        for (int i51 = 0; i51 < 1 && b51; i51++) {
                            int start52 = context.index;
                            ArrayList<Rule> e53 = new ArrayList<Rule>();
                            int s53 = context.index;
                            int count55 = 0;
                            boolean b55 = true;
                            for (int i55 = 0; i55 < 1 && b55; i55++) {
                                Terminal$StringValue temp = Terminal$StringValue.parse(context, "-");
                                b55 = temp!=null;
                                if (b55) {
                                    e53.add(temp);
                                    count55++;
                                }
                            }
                            if (count55 == 1) e45.addAll(e53);
                            else context.index=s53;
                            if (context.index > start52)  count51++;
                            b51 = count51 > i51;
                        }
                        s2=true;
                    }
                    
                    // typed_time
                    if (s2) {
                        int count58 = 0;
                        boolean b58 = true;
                        for (int i58 = 0; i58 < 1 && b58; i58++) {
                            Rule$typed_time temp = Rule$typed_time.parse(context);
                            b58 = temp!=null;
                            if (b58) {
                                e45.add(temp);
                                count58++;
                            }
                        }
                        s2 = count58 == 1;
                    }
                    
                    // Example: an item whose SP and time match but whose second SP is missing
                    // leaves s2 false, so e45 is discarded and the index returns to the item's
                    // start.
                    if (s2) elements.addAll(e45);
                    else context.index=s45;
                }
                
                if (context.index > start44)  count43++;
                b43 = count43 > i43;
            }
            // Zero items is a valid match, so the rule goes on to CRLF whatever the loop found.
            s1=true;
        }
        
        // CRLF
        if (s1) {
            // CRLF is tried where the last complete item ended. Any text left there by a
            // rolled-back item must itself match CRLF, or the whole rule fails.
            int count59 = 0;
            boolean b59 = true;
            for (int i59 = 0; i59 < 1 && b59; i59++) {
                Rule$CRLF temp = Rule$CRLF.parse(context);
                b59 = temp!=null;
                if (b59) {
                    elements.add(temp);
                    count59++;
                }
            }
            s1 = count59 == 1;
        }
        

        // The value spans from the leading character through the CRLF, so it includes every
        // matched item and the line ending.
        if (s1) {
            String nodeValue=context.text.substring(startIndex, context.index);
            element = new Rule$zone_adjustments(nodeValue, elements);
        } else {
            context.index=startIndex;
        }

        context.pop("zone-adjustments", s1);
        return element;
    }
}
