/*
 * Parses an atom as a sequence of an optional CFWS, one or more atext and another optional CFWS,
 * with all matched nodes kept in order as children. The optional parts rewind when they fail and
 * never affect success; only the number of atext matches decides it. When no atext matches, the
 * index returns to the entry point, which also undoes any leading CFWS already consumed, and null
 * is returned.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$atom extends Rule {

        private Rule$atom(String image, ArrayList<Rule> children) {
            super(image, children);
        }

        @Override
        public Object accept(Visitor visitor) {
            return visitor.visit(this);
        }

        public static Rule$atom parse(ParserContext context) {
context.push("atom");
    int s0 = context.index;
    ArrayList<Rule> e0 = new ArrayList<Rule>();

    ArrayList<Rule> e1 = new ArrayList<Rule>();
    int s1 = context.index;
    boolean f1 = true;
    // optional leading CFWS
    int c2 = 0;
    // One-pass loop: c2 only records whether the leading CFWS advanced the index, and a failure
    // here leaves f1 true.
    for (int r2 = 0; r2 < 1 && c2 == r2; r2++) {
        int s2 = context.index;
        ArrayList<Rule> e2 = new ArrayList<Rule>();
        int s3 = context.index;
        int c3 = 0;
        boolean f2 = true;
    for (int r3 = 0; r3 < 1 && f2; r3++) {
        Rule$CFWS x3 = Rule$CFWS.parse(context);
        if (x3 != null) {
            c3++;
            e2.add(x3);
        } else {
            f2 = false;
        }
    }
    if(c3 == 1) {
        f2 = true;
    } else {
        f2 = false;
    }
        if (f2) {
            e1.addAll(e2);
        } else {
            // Rewinds a failed CFWS attempt so atext starts exactly where it would without it.
            context.index = s3;
        }

        if (context.index > s2) {
            c2++;
        }
    }

    // one or more atext
    int c4 = 0;
    boolean f4 = true;
    for (int r4 = 0; r4 < 1 && f4; r4++) {
        Rule$atext x4 = Rule$atext.parse(context);
        if (x4 != null) {
            c4++;
            e1.add(x4);
        } else {
            f4 = false;
        }
    }
    // Keeps taking atext until one returns null; a failed atext already restores the index itself,
    // so no rewind is needed. Example: "ab" followed by a character no atext alternative accepts
    // gives c4 = 2.
    while (f4) {
        Rule$atext x5 = Rule$atext.parse(context);
        if (x5 != null) {
            c4++;
            e1.add(x5);
        } else {
            f4 = false;
        }
    }
    // At least one atext is required; with zero, the trailing CFWS is not tried at all.
    f1 = c4 >= 1;
    if (f1) {
    // optional trailing CFWS
    int c8 = 0;
    for (int r8 = 0; r8 < 1 && c8 == r8; r8++) {
        int s8 = context.index;
        ArrayList<Rule> e8 = new ArrayList<Rule>();
        int s9 = context.index;
        int c9 = 0;
        boolean f7 = true;
    for (int r9 = 0; r9 < 1 && f7; r9++) {
        Rule$CFWS x6 = Rule$CFWS.parse(context);
        if (x6 != null) {
            c9++;
            e8.add(x6);
        } else {
            f7 = false;
        }
    }
    if(c9 == 1) {
        f7 = true;
    } else {
        f7 = false;
    }
        if (f7) {
            e1.addAll(e8);
        } else {
            context.index = s9;
        }

        if (context.index > s8) {
            c8++;
        }
    }
}

    if (f1) {
        e0.addAll(e1);
    } else {
        // Undoes whatever the leading CFWS consumed before the atext failure.
        context.index = s1;
    }
    boolean f0 = f1;
    Rule$atom n = null;
    if (f0) {
        String image = context.text.substring(s0, context.index);
        n = new Rule$atom(image, e0);
    } else {
        context.index = s0;
    }

    context.pop("atom", f0);
    return n;

        }
    }
