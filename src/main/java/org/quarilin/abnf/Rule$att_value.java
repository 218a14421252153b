/*
 * Parses an att-value as exactly one byte_string, giving a node whose only child is that
 * byte_string and whose image is the text it consumed; otherwise it restores the index and returns
 * null.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$att_value extends Rule {

        private Rule$att_value(String image, ArrayList<Rule> children) {
            super(image, children);
        }

        @Override
        public Object accept(Visitor visitor) {
            return visitor.visit(this);
        }

        public static Rule$att_value parse(ParserContext context) {
context.push("att-value");
    int s0 = context.index;
    ArrayList<Rule> e0 = new ArrayList<Rule>();

    ArrayList<Rule> e1 = new ArrayList<Rule>();
    int s1 = context.index;
    boolean f1 = false;
    int c2 = 0;
    // One-pass loop: the byte_string is tried once, and a null result leaves c2 at 0.
    retval: for (int r2 = 0; r2 < 1; r2++) {
        Rule$byte_string x2 = Rule$byte_string.parse(context);
        if (x2 != null) {
            c2++;
            e1.add(x2);
        } else {
            break retval;
        }
    }
    if(c2 == 1) {
        f1 = true;
    }

    if (f1) {
        e0.addAll(e1);
    } else {
        // Rewinds to where the attempt began, so a failed byte_string leaves no consumed input
        // behind.
        context.index = s1;
    }
    boolean f0 = f1;
    Rule$att_value n = null;
    if (f0) {
        String image = context.text.substring(s0, context.index);
        n = new Rule$att_value(image, e0);
    } else {
        context.index = s0;
    }

    // Reports the outcome under the same name that was pushed at entry.
    context.pop("att-value", f0);
    return n;

        }
    }
