/*
 * Recognizes the fmt rule as a single token: parse delegates to Rule$token.parse and, on success,
 * wraps that token as the only child of a new node whose text is the consumed slice. On failure it
 * returns null with context.index back at its entry value.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$fmt
extends Rule
{

    private Rule$fmt(String text , ArrayList<Rule> elements
) {

        super(
                text ,
                elements
        );

    }

    public Object accept(Visitor visitor) {

        return visitor.visit(
                this
        );

    }

    public static Rule$fmt parse(ParserContext context) {

        context.push(
                "fmt"
        );

        Rule$fmt        element    = null;
        int             index      = context.index;
        boolean         matched    = false;
        ArrayList<Rule> elements   = new ArrayList<Rule>();
        Rule$token      atom       = null;

        {

            int     index1   = context.index;
            int     matches  = 0;
            boolean matched1 = true;

            // Runs once; the token goes straight into elements with no scratch buffer, since on
            // failure nothing was added and the node is never built.
            for(int i = 0 ; i < 1 && (matched1 ) ; ++ i) {

                atom = Rule$token.parse(
                        context
                );

                if(atom != null) {

                    elements.add(
                            atom
                    );

                    matched1 = true;
                } else {
                    matched1 = false;
                }

                if(matched1) {

                    ++ matches;

                }

            }

            if(matches == 1) {

                matched1 = true;
            } else {
                matched1 = false;
            }

            if(!matched1) {

                context.index = index1;

            }

            matched = matched1;

        }

        // Builds the node only on success; pop is called on both paths to pair with the push
        // above.
        if(matched) {

            element = new Rule$fmt(
                    context.text.substring(index , context.index) ,
                    elements
            );

        } else {

            context.index = index;

        }

        context.pop(
                "fmt" ,
                matched
        );

        return element;

    }

}
