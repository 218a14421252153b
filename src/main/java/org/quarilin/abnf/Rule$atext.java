/*
 * Parses one atext at context.index as an ordered choice: ALPHA first, then DIGIT, then a fixed
 * list of single punctuation literals. The first alternative that returns a node wins, and the
 * shared flag f1 makes every later alternative skip itself. Each alternative records the index
 * before it tries and rewinds there on failure, so the next one starts from the same place. On
 * success the node's image is the text between the start and the new index and its single child is
 * the winning match. On failure the index goes back to the start and null is returned.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

/**
 * Parse-tree node for one atext match; its children list holds exactly the one node of the
 * alternative that matched.
 */
public final class Rule$atext extends Rule {

        /**
         * Private, so within this class only parse creates nodes, and only after a match, passing
         * the consumed text as image and the matched element as children.
         */
        private Rule$atext(String image, ArrayList<Rule> children) {
            super(image, children);
        }

        /**
         * Double dispatch: selects the visitor overload for this node type and passes back
         * whatever that overload returns.
         */
        @Override
        public Object accept(Visitor visitor) {
            return visitor.visit(this);
        }

        /**
         * Returns the node on a match or null when no alternative matches at context.index; after
         * a null, context.index equals its value at entry, so the caller can try something else
         * from the same position.
         */
        public static Rule$atext parse(ParserContext context) {
// Paired with context.pop at the end; there is no return in between, so pop is reached on both
// success and failure unless a called parser throws.
context.push("atext");
    // s0 marks where the whole match starts, used both to cut the image and to rewind on failure.
    int s0 = context.index;
    // e0 receives the children of the finished node; because only one alternative can succeed, it
    // ends with exactly one element on success and stays empty on failure.
    ArrayList<Rule> e0 = new ArrayList<Rule>();

    // e1, s1 and c2 belong to the first alternative only; f1 is also the running "already matched"
    // flag that every later block tests and then overwrites.
    ArrayList<Rule> e1 = new ArrayList<Rule>();
    int s1 = context.index;
    boolean f1 = false;
    int c2 = 0;
    // The labelled one-pass loop tries the element exactly once; a null result breaks out with the
    // counter still 0.
    retval: for (int r2 = 0; r2 < 1; r2++) {
        Rule$ALPHA x2 = Rule$ALPHA.parse(context);
        if (x2 != null) {
            c2++;
            e1.add(x2);
        } else {
            break retval;
        }
    }
    // The counter can only be 0 or 1 here, so this marks success exactly when the single attempt
    // returned a node.
    if(c2 == 1) {
        f1 = true;
    }

    // Children are copied into e0 only on success; on failure the index goes back to s1 so the
    // next alternative reads the same input.
    if (f1) {
        e0.addAll(e1);
    } else {
        context.index = s1;
    }
// Runs only when nothing has matched yet, so the order of the blocks is the priority of the
// alternatives: DIGIT is tried only after ALPHA returned null.
if (!f1) {
    ArrayList<Rule> e2 = new ArrayList<Rule>();
    int s2 = context.index;
    boolean f2 = false;
    int c3 = 0;
    retval: for (int r3 = 0; r3 < 1; r3++) {
        Rule$DIGIT x3 = Rule$DIGIT.parse(context);
        if (x3 != null) {
            c3++;
            e2.add(x3);
        } else {
            break retval;
        }
    }
    if(c3 == 1) {
        f2 = true;
    }

    if (f2) {
        e0.addAll(e2);
    } else {
        context.index = s2;
    }
    // Copies this alternative's outcome into f1, which makes every following block skip when it
    // matched and run when it did not.
    f1 = f2;
}
if (!f1) {
    ArrayList<Rule> e3 = new ArrayList<Rule>();
    int s3 = context.index;
    boolean f3 = false;
    int c4 = 0;
    retval: for (int r4 = 0; r4 < 1; r4++) {
        // A null return means the literal did not match at the current index; c4 then stays 0 and
        // the rewind below restores s3.
        Terminal$StringValue x4 = Terminal$StringValue.parse(context, "!");
        if (x4 != null) {
            c4++;
            e3.add(x4);
        } else {
            break retval;
        }
    }
    if(c4 == 1) {
        f3 = true;
    }

    if (f3) {
        e0.addAll(e3);
    } else {
        context.index = s3;
    }
    f1 = f3;
}
// Example: if ALPHA, DIGIT and "!" all return null, each rewinds, this block then matches "#", f1
// becomes true, and every block after it is skipped, so the node holds that one literal as its
// only child.
if (!f1) {
    ArrayList<Rule> e4 = new ArrayList<Rule>();
    int s4 = context.index;
    boolean f4 = false;
    int c5 = 0;
    retval: for (int r5 = 0; r5 < 1; r5++) {
        Terminal$StringValue x5 = Terminal$StringValue.parse(context, "#");
        if (x5 != null) {
            c5++;
            e4.add(x5);
        } else {
            break retval;
        }
    }
    if(c5 == 1) {
        f4 = true;
    }

    if (f4) {
        e0.addAll(e4);
    } else {
        context.index = s4;
    }
    f1 = f4;
}
if (!f1) {
    ArrayList<Rule> e5 = new ArrayList<Rule>();
    int s5 = context.index;
    boolean f5 = false;
    int c6 = 0;
    retval: for (int r6 = 0; r6 < 1; r6++) {
        Terminal$StringValue x6 = Terminal$StringValue.parse(context, "$");
        if (x6 != null) {
            c6++;
            e5.add(x6);
        } else {
            break retval;
        }
    }
    if(c6 == 1) {
        f5 = true;
    }

    if (f5) {
        e0.addAll(e5);
    } else {
        context.index = s5;
    }
    f1 = f5;
}
if (!f1) {
    ArrayList<Rule> e6 = new ArrayList<Rule>();
    int s6 = context.index;
    boolean f6 = false;
    int c7 = 0;
    retval: for (int r7 = 0; r7 < 1; r7++) {
        Terminal$StringValue x7 = Terminal$StringValue.parse(context, "%");
        if (x7 != null) {
            c7++;
            e6.add(x7);
        } else {
            break retval;
        }
    }
    if(c7 == 1) {
        f6 = true;
    }

    if (f6) {
        e0.addAll(e6);
    } else {
        context.index = s6;
    }
    f1 = f6;
}
if (!f1) {
    ArrayList<Rule> e7 = new ArrayList<Rule>();
    int s7 = context.index;
    boolean f7 = false;
    int c8 = 0;
    retval: for (int r8 = 0; r8 < 1; r8++) {
        Terminal$StringValue x8 = Terminal$StringValue.parse(context, "&");
        if (x8 != null) {
            c8++;
            e7.add(x8);
        } else {
            break retval;
        }
    }
    if(c8 == 1) {
        f7 = true;
    }

    if (f7) {
        e0.addAll(e7);
    } else {
        context.index = s7;
    }
    f1 = f7;
}
if (!f1) {
    ArrayList<Rule> e8 = new ArrayList<Rule>();
    int s8 = context.index;
    boolean f8 = false;
    int c9 = 0;
    retval: for (int r9 = 0; r9 < 1; r9++) {
        Terminal$StringValue x9 = Terminal$StringValue.parse(context, "'");
        if (x9 != null) {
            c9++;
            e8.add(x9);
        } else {
            break retval;
        }
    }
    if(c9 == 1) {
        f8 = true;
    }

    if (f8) {
        e0.addAll(e8);
    } else {
        context.index = s8;
    }
    f1 = f8;
}
if (!f1) {
    ArrayList<Rule> e9 = new ArrayList<Rule>();
    int s9 = context.index;
    boolean f9 = false;
    int c10 = 0;
    retval: for (int r10 = 0; r10 < 1; r10++) {
        Terminal$StringValue x10 = Terminal$StringValue.parse(context, "*");
        if (x10 != null) {
            c10++;
            e9.add(x10);
        } else {
            break retval;
        }
    }
    if(c10 == 1) {
        f9 = true;
    }

    if (f9) {
        e0.addAll(e9);
    } else {
        context.index = s9;
    }
    f1 = f9;
}
if (!f1) {
    ArrayList<Rule> e10 = new ArrayList<Rule>();
    int s10 = context.index;
    boolean f10 = false;
    int c11 = 0;
    retval: for (int r11 = 0; r11 < 1; r11++) {
        Terminal$StringValue x11 = Terminal$StringValue.parse(context, "+");
        if (x11 != null) {
            c11++;
            e10.add(x11);
        } else {
            break retval;
        }
    }
    if(c11 == 1) {
        f10 = true;
    }

    if (f10) {
        e0.addAll(e10);
    } else {
        context.index = s10;
    }
    f1 = f10;
}
if (!f1) {
    ArrayList<Rule> e11 = new ArrayList<Rule>();
    int s11 = context.index;
    boolean f11 = false;
    int c12 = 0;
    retval: for (int r12 = 0; r12 < 1; r12++) {
        Terminal$StringValue x12 = Terminal$StringValue.parse(context, "-");
        if (x12 != null) {
            c12++;
            e11.add(x12);
        } else {
            break retval;
        }
    }
    if(c12 == 1) {
        f11 = true;
    }

    if (f11) {
        e0.addAll(e11);
    } else {
        context.index = s11;
    }
    f1 = f11;
}
if (!f1) {
    ArrayList<Rule> e12 = new ArrayList<Rule>();
    int s12 = context.index;
    boolean f12 = false;
    int c13 = 0;
    retval: for (int r13 = 0; r13 < 1; r13++) {
        Terminal$StringValue x13 = Terminal$StringValue.parse(context, "/");
        if (x13 != null) {
            c13++;
            e12.add(x13);
        } else {
            break retval;
        }
    }
    if(c13 == 1) {
        f12 = true;
    }

    if (f12) {
        e0.addAll(e12);
    } else {
        context.index = s12;
    }
    f1 = f12;
}
if (!f1) {
    ArrayList<Rule> e13 = new ArrayList<Rule>();
    int s13 = context.index;
    boolean f13 = false;
    int c14 = 0;
    retval: for (int r14 = 0; r14 < 1; r14++) {
        Terminal$StringValue x14 = Terminal$StringValue.parse(context, "=");
        if (x14 != null) {
            c14++;
            e13.add(x14);
        } else {
            break retval;
        }
    }
    if(c14 == 1) {
        f13 = true;
    }

    if (f13) {
        e0.addAll(e13);
    } else {
        context.index = s13;
    }
    f1 = f13;
}
if (!f1) {
    ArrayList<Rule> e14 = new ArrayList<Rule>();
    int s14 = context.index;
    boolean f14 = false;
    int c15 = 0;
    retval: for (int r15 = 0; r15 < 1; r15++) {
        Terminal$StringValue x15 = Terminal$StringValue.parse(context, "?");
        if (x15 != null) {
            c15++;
            e14.add(x15);
        } else {
            break retval;
        }
    }
    if(c15 == 1) {
        f14 = true;
    }

    if (f14) {
        e0.addAll(e14);
    } else {
        context.index = s14;
    }
    f1 = f14;
}
if (!f1) {
    ArrayList<Rule> e15 = new ArrayList<Rule>();
    int s15 = context.index;
    boolean f15 = false;
    int c16 = 0;
    retval: for (int r16 = 0; r16 < 1; r16++) {
        Terminal$StringValue x16 = Terminal$StringValue.parse(context, "^");
        if (x16 != null) {
            c16++;
            e15.add(x16);
        } else {
            break retval;
        }
    }
    if(c16 == 1) {
        f15 = true;
    }

    if (f15) {
        e0.addAll(e15);
    } else {
        context.index = s15;
    }
    f1 = f15;
}
if (!f1) {
    ArrayList<Rule> e16 = new ArrayList<Rule>();
    int s16 = context.index;
    boolean f16 = false;
    int c17 = 0;
    retval: for (int r17 = 0; r17 < 1; r17++) {
        Terminal$StringValue x17 = Terminal$StringValue.parse(context, "_");
        if (x17 != null) {
            c17++;
            e16.add(x17);
        } else {
            break retval;
        }
    }
    if(c17 == 1) {
        f16 = true;
    }

    if (f16) {
        e0.addAll(e16);
    } else {
        context.index = s16;
    }
    f1 = f16;
}
if (!f1) {
    ArrayList<Rule> e17 = new ArrayList<Rule>();
    int s17 = context.index;
    boolean f17 = false;
    int c18 = 0;
    retval: for (int r18 = 0; r18 < 1; r18++) {
        Terminal$StringValue x18 = Terminal$StringValue.parse(context, "`");
        if (x18 != null) {
            c18++;
            e17.add(x18);
        } else {
            break retval;
        }
    }
    if(c18 == 1) {
        f17 = true;
    }

    if (f17) {
        e0.addAll(e17);
    } else {
        context.index = s17;
    }
    f1 = f17;
}
if (!f1) {
    ArrayList<Rule> e18 = new ArrayList<Rule>();
    int s18 = context.index;
    boolean f18 = false;
    int c19 = 0;
    retval: for (int r19 = 0; r19 < 1; r19++) {
        Terminal$StringValue x19 = Terminal$StringValue.parse(context, "{");
        if (x19 != null) {
            c19++;
            e18.add(x19);
        } else {
            break retval;
        }
    }
    if(c19 == 1) {
        f18 = true;
    }

    if (f18) {
        e0.addAll(e18);
    } else {
        context.index = s18;
    }
    f1 = f18;
}
if (!f1) {
    ArrayList<Rule> e19 = new ArrayList<Rule>();
    int s19 = context.index;
    boolean f19 = false;
    int c20 = 0;
    retval: for (int r20 = 0; r20 < 1; r20++) {
        Terminal$StringValue x20 = Terminal$StringValue.parse(context, "|");
        if (x20 != null) {
            c20++;
            e19.add(x20);
        } else {
            break retval;
        }
    }
    if(c20 == 1) {
        f19 = true;
    }

    if (f19) {
        e0.addAll(e19);
    } else {
        context.index = s19;
    }
    f1 = f19;
}
if (!f1) {
    ArrayList<Rule> e20 = new ArrayList<Rule>();
    int s20 = context.index;
    boolean f20 = false;
    int c21 = 0;
    retval: for (int r21 = 0; r21 < 1; r21++) {
        Terminal$StringValue x21 = Terminal$StringValue.parse(context, "}");
        if (x21 != null) {
            c21++;
            e20.add(x21);
        } else {
            break retval;
        }
    }
    if(c21 == 1) {
        f20 = true;
    }

    if (f20) {
        e0.addAll(e20);
    } else {
        context.index = s20;
    }
    f1 = f20;
}
// Last alternative; if it also fails, f1 is still false and the whole parse fails.
if (!f1) {
    ArrayList<Rule> e21 = new ArrayList<Rule>();
    int s21 = context.index;
    boolean f21 = false;
    int c22 = 0;
    retval: for (int r22 = 0; r22 < 1; r22++) {
        Terminal$StringValue x22 = Terminal$StringValue.parse(context, "~");
        if (x22 != null) {
            c22++;
            e21.add(x22);
        } else {
            break retval;
        }
    }
    if(c22 == 1) {
        f21 = true;
    }

    if (f21) {
        e0.addAll(e21);
    } else {
        context.index = s21;
    }
    f1 = f21;
}
    // f0 is the result of the whole choice and is the value passed to pop.
    boolean f0 = f1;
    Rule$atext n = null;
    if (f0) {
        // context.index now sits just after the winning alternative, so the image is exactly the
        // text that alternative consumed.
        String image = context.text.substring(s0, context.index);
        n = new Rule$atext(image, e0);
    } else {
        // Each failed alternative has already rewound, so this leaves the index at its entry value
        // for the caller.
        context.index = s0;
    }

    // Pop gets the same rule name as the earlier push, together with whether the parse succeeded.
    context.pop("atext", f0);
    return n;

        }
    }
