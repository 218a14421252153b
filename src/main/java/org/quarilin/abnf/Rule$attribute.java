/*
 * Parses an attribute as an ordered choice: first the sequence att-field ":" att-value, and only
 * if that whole sequence fails, att-field alone. The longer form is tried first because the
 * shorter one also matches the same prefix and would stop before the colon. On success the
 * children are the three sequence elements or the single att-field; on failure the index is back
 * at entry and null is returned.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$attribute extends Rule {

        private Rule$attribute(String image, ArrayList<Rule> children) {
            super(image, children);
        }

        @Override
        public Object accept(Visitor visitor) {
            return visitor.visit(this);
        }

        public static Rule$attribute parse(ParserContext context) {
context.push("attribute");
    int s0 = context.index;
    ArrayList<Rule> e0 = new ArrayList<Rule>();

    ArrayList<Rule> e1 = new ArrayList<Rule>();
    int s1 = context.index;
    boolean f1 = false;
    int c2 = 0;
    for (int r2 = 0; r2 < 1 && !f1; r2++) {
        int s2 = context.index;
        ArrayList<Rule> e2 = new ArrayList<Rule>();
        int s3 = context.index;
        int c3 = 0;
        boolean f2 = true;
    for (int r3 = 0; r3 < 1 && f2; r3++) {
        Rule$att_field x3 = Rule$att_field.parse(context);
        if (x3 != null) {
            c3++;
            e2.add(x3);
        } else {
            f2 = false;
        }
    }
    if(c3 == 1) {
        f1 = true;
    } else {
        f1 = false;
    }
        // Each later element runs only if every earlier one matched; the first null leaves f1
        // false and skips the rest.
        if (f1) {
        int c4 = 0;
    for (int r4 = 0; r4 < 1 && f1; r4++) {
        Terminal$StringValue x4 = Terminal$StringValue.parse(context, ":");
        if (x4 != null) {
            c4++;
            e2.add(x4);
        } else {
            f1 = false;
        }
    }
    if(c4 == 1) {
        f1 = true;
    } else {
        f1 = false;
    }
    }

        if (f1) {
        int c5 = 0;
    for (int r5 = 0; r5 < 1 && f1; r5++) {
        Rule$att_value x5 = Rule$att_value.parse(context);
        if (x5 != null) {
            c5++;
            e2.add(x5);
        } else {
            f1 = false;
        }
    }
    if(c5 == 1) {
        f1 = true;
    } else {
        f1 = false;
    }
    }

        if (f1) {
            e1.addAll(e2);
        } else {
            // Rewinds to the sequence start so the fallback reads the same att-field again.
            // Example: for a field with no ":" after it, the field is parsed here, discarded, and
            // parsed a second time below.
            context.index = s3;
        }

        if (f1 && context.index > s2) {
            c2++;
        }
    }
    // c2 is 1 only when the full sequence matched and moved the index forward.
    if(c2 == 1) {
        f1 = true;
    } else {
        f1 = false;
    }

    if (f1) {
        e0.addAll(e1);
    } else {
        context.index = s1;
    }
// Fallback alternative, reached only when the three-part sequence failed.
if (!f1) {
    ArrayList<Rule> e5 = new ArrayList<Rule>();
    int s6 = context.index;
    boolean f2 = false;
    int c6 = 0;
    retval: for (int r6 = 0; r6 < 1; r6++) {
        Rule$att_field x6 = Rule$att_field.parse(context);
        if (x6 != null) {
            c6++;
            e5.add(x6);
        } else {
            break retval;
        }
    }
    if(c6 == 1) {
        f2 = true;
    }

    if (f2) {
        e0.addAll(e5);
    } else {
        context.index = s6;
    }
    f1 = f2;
}
    boolean f0 = f1;
    Rule$attribute n = null;
    if (f0) {
        String image = context.text.substring(s0, context.index);
        n = new Rule$attribute(image, e0);
    } else {
        context.index = s0;
    }

    context.pop("attribute", f0);
    return n;

        }
    }
