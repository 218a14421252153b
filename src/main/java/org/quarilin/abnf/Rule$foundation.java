/*
 * Recognizes foundation as one to thirty-two consecutive ice-char matches, taken greedily. parse
 * keeps calling Rule$ice_char.parse until it fails or 32 have been read, then builds a node whose
 * children are those matches and whose text is the consumed slice. With no first match it returns
 * null and leaves context.index unchanged.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$foundation
extends Rule
{

    private Rule$foundation(String text , ArrayList<Rule> elements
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

    public static Rule$foundation parse(ParserContext context) {

        context.push(
                "foundation"
        );

        Rule$foundation element    = null;
        int             index      = context.index;
        boolean         matched    = false;
        ArrayList<Rule> elements   = new ArrayList<Rule>();
        Rule$ice_char   atom       = null;

        {

            int     index1   = context.index;
            int     matches  = 0;
            boolean matched1 = true;
            boolean matches1;

            // The first occurrence is mandatory; if it fails, matched1 becomes false and the
            // optional loop below never runs.
            for(int i = 0 ; i < 1 && (matched1 ) ; ++ i) {

                atom = Rule$ice_char.parse(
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

            // Up to 31 more occurrences, stopping at the first failure, which gives the upper
            // bound of 32; with 40 ice-char characters in a row, 32 are consumed and the remaining
            // 8 are left for the caller, since nothing here checks what follows.
            for(int i = 1 ; i < 32 && (matched1 ) ; ++ i) {

                atom = Rule$ice_char.parse(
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

            // Any count from 1 to 32 succeeds; 0 is the only failing case.
            if(matches >= 1) {

                matches1 = true;
            } else {
                matches1 = false;
            }

            if(!matches1) {

                context.index = index1;

            }

            matched = matches1;

        }

        if(matched) {

            element = new Rule$foundation(
                    context.text.substring(index , context.index) ,
                    elements
            );

        } else {

            context.index = index;

        }

        context.pop(
                "foundation" ,
                matched
        );

        return element;

    }

}
