/*
 * Matches one character of the unreserved set by trying ALPHA, DIGIT and then the literals "-",
 * ".", "_" and "~" in that order, and it keeps the first one that succeeds. Each alternative runs
 * only while none has matched yet. A failed alternative rewinds context.index so that the next one
 * starts at the same position. On success the node's value is the text consumed from startIndex
 * and its one child is the matching element. On failure the index is restored and null is
 * returned, and pop is told whether the attempt succeeded.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$unreserved extends Rule {
    /**
     * Private, so nodes are only built by parse after a successful match.
     */
    private Rule$unreserved(String value, ArrayList<Rule> elements) {
        super(value, elements);
    }
    
    @Override
    public Object accept(Visitor visitor) {
        // Passes this node's exact type to the visitor, so the overload of visit chosen is the one
        // for this rule.
        return visitor.visit(this); 
    }

    public static Rule$unreserved parse(ParserContext context) {
        context.push("unreserved");
    
        Rule$unreserved element = null;
        int startIndex = context.index;
        ArrayList<Rule> elements = new ArrayList<Rule>();
        // s1 carries the choice's outcome from one alternative to the next. bit34 only holds the
        // last alternative's result before it is copied into s1.
        boolean bit34, s1;

        // ALPHA
        ArrayList<Rule> e7 = new ArrayList<Rule>();
        int s7 = context.index;
        int count9 = 0;
        boolean b9 = true;
        // The loop runs at most once, giving exactly one occurrence, and count9 reaching 1 is the
        // success test.
        for (int i9 = 0; i9 < 1 && b9; i9++) {
            Rule$ALPHA temp = Rule$ALPHA.parse(context);
            b9 = temp!=null;
            if (b9) {
                e7.add(temp);
                count9++;
            }
        }
        // e7 is merged into elements only on success, so a failed alternative leaves no stray
        // children.
        s1 = count9 == 1;
        if (s1) elements.addAll(e7);
        else context.index=s7;
        
        // DIGIT
        if (!s1) {
            // Reached only when ALPHA failed. Because the choice is ordered, a letter is never
            // offered to this or any later alternative.
            ArrayList<Rule> e11 = new ArrayList<Rule>();
            int s11 = context.index;
            int count13 = 0;
            boolean b13 = true;
            for (int i13 = 0; i13 < 1 && b13; i13++) {
                Rule$DIGIT temp = Rule$DIGIT.parse(context);
                b13 = temp!=null;
                if (b13) {
                    e11.add(temp);
                    count13++;
                }
            }
            s1 = count13 == 1;
            if (s1) elements.addAll(e11);
            else context.index=s11;
        }
        
        // -
        if (!s1) {
            ArrayList<Rule> e15 = new ArrayList<Rule>();
            int s15 = context.index;
            int count17 = 0;
            boolean b17 = true;
            for (int i17 = 0; i17 < 1 && b17; i17++) {
                Terminal$StringValue temp = Terminal$StringValue.parse(context, "-");
                b17 = temp!=null;
                if (b17) {
                    e15.add(temp);
                    count17++;
                }
            }
            s1 = count17 == 1;
            if (s1) elements.addAll(e15);
            else context.index=s15;
        }
        
        // .
        if (!s1) {
            ArrayList<Rule> e19 = new ArrayList<Rule>();
            int s19 = context.index;
            int count21 = 0;
            boolean b21 = true;
            for (int i21 = 0; i21 < 1 && b21; i21++) {
                Terminal$StringValue temp = Terminal$StringValue.parse(context, ".");
                b21 = temp!=null;
                if (b21) {
                    e19.add(temp);
                    count21++;
                }
            }
            s1 = count21 == 1;
            if (s1) elements.addAll(e19);
            else context.index=s19;
        }
        
        // _
        if (!s1) {
            ArrayList<Rule> e23 = new ArrayList<Rule>();
            int s23 = context.index;
            int count25 = 0;
            boolean b25 = true;
            for (int i25 = 0; i25 < 1 && b25; i25++) {
                Terminal$StringValue temp = Terminal$StringValue.parse(context, "_");
                b25 = temp!=null;
                if (b25) {
                    e23.add(temp);
                    count25++;
                }
            }
            s1 = count25 == 1;
            if (s1) elements.addAll(e23);
            else context.index=s23;
        }
        
        // ~
        if (!s1) {
            ArrayList<Rule> e27 = new ArrayList<Rule>();
            int s27 = context.index;
            int count29 = 0;
            boolean b29 = true;
            for (int i29 = 0; i29 < 1 && b29; i29++) {
                Terminal$StringValue temp = Terminal$StringValue.parse(context, "~");
                b29 = temp!=null;
                if (b29) {
                    e27.add(temp);
                    count29++;
                }
            }
            bit34 = count29 == 1;
            if (bit34) elements.addAll(e27);
            else context.index=s27;
            s1=bit34;
        }
        

        if (s1) {
            // The value is the raw substring from startIndex to the current index. For example, it
            // is the single character "-" when the "-" alternative matched at that position.
            String nodeValue=context.text.substring(startIndex, context.index);
            element = new Rule$unreserved(nodeValue, elements);
        } else {
            context.index=startIndex;
        }

        context.pop("unreserved", s1);
        return element;
    }
}
