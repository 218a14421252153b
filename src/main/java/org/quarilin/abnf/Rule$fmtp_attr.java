/*
 * Recognizes fmtp-attr as a fixed sequence of four parts: the string "fmtp:", then fmt, then SP,
 * then param-list, each parsed by its own rule class in that order. Every step after the first
 * runs only if all earlier steps matched. Each successful step appends its one child to elements,
 * so a success yields four children in input order. A failure at any step abandons the whole
 * sequence: the position returns to the entry index and null is returned, so a partial match
 * consumes nothing.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$fmtp_attr
extends Rule
{

    private Rule$fmtp_attr(String text , ArrayList<Rule> elements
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

    public static Rule$fmtp_attr parse(ParserContext context) {

        context.push(
                "fmtp-attr"
        );

        // atom holds the literal prefix, and element1, element2 and element3 hold the results of
        // fmt, SP and param-list.
        Rule$fmtp_attr         element      = null;
        int                    index        = context.index;
        boolean                matched      = false;
        ArrayList<Rule>        elements     = new ArrayList<Rule>();
        ArrayList<Rule>        alternatives = new ArrayList<Rule>();
        Terminal$StringValue   atom         = null;
        Rule$fmt               element1     = null;
        Rule$SP                element2     = null;
        Rule$param_list        element3     = null;

        {

            int     index1   = context.index;
            int     matches  = 0;
            boolean matched1 = true;
            boolean matches1;

            for(int i = 0 ; i < 1 && (matched1 ) ; ++ i) {

                atom = Terminal$StringValue.parse(
                        context ,
                        "fmtp:"
                );

                if(atom != null) {


                    matched1 = true;
                } else {
                    matched1 = false;
                }

                if(matched1) {

                    alternatives.add(
                            atom
                    );

                    ++ matches;

                }

            }

            if(matches == 1) {

                matches1 = true;
            } else {
                matches1 = false;
            }

            if(matches1) {

                elements.addAll(
                        alternatives
                );

            } else {

                context.index = index1;

            }

            matched = matches1;

            alternatives.clear();

        }

        // From here on, each step is guarded by matched, which carries the result of the previous
        // step, and its loop also tests matched; since matched is true on entry and the body never
        // changes it, the sub-parser is called exactly once.
        if(matched) {

            int     index1  = context.index;
            int     matches = 0;
            boolean matched1;
            boolean matches1;

            for(int i = 0 ; i < 1 && (matched ) ; ++ i) {

                element1 = Rule$fmt.parse(
                        context
                );

                if(element1 != null) {

                    alternatives.add(
                            element1
                    );

                    matched1 = true;
                } else {
                    matched1 = false;
                }

                if(matched1) {

                    ++ matches;

                }

            }

            // Same exactly-once test as the prefix step; on failure only this step's position is
            // restored here, and the whole sequence is rewound further below.
            if(matches == 1) {

                matches1 = true;
            } else {
                matches1 = false;
            }

            if(matches1) {

                elements.addAll(
                        alternatives
                );

            } else {

                context.index = index1;

            }

            // Overwriting matched with this step's outcome is what makes the next step's guard
            // skip it after a failure.
            matched = matches1;

            alternatives.clear();

        }

        if(matched) {

            int     index1  = context.index;
            int     matches = 0;
            boolean matched1;
            boolean matches1;

            for(int i = 0 ; i < 1 && (matched ) ; ++ i) {

                element2 = Rule$SP.parse(
                        context
                );

                if(element2 != null) {

                    alternatives.add(
                            element2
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

                matches1 = true;
            } else {
                matches1 = false;
            }

            if(matches1) {

                elements.addAll(
                        alternatives
                );

            } else {

                context.index = index1;

            }

            matched = matches1;

            alternatives.clear();

        }

        // param-list is the final part; if it fails, the three children already in elements are
        // dropped with it, because the node is not built and the list is local to this call.
        if(matched) {

            int     index1  = context.index;
            int     matches = 0;
            boolean matched1;
            boolean matches1;

            for(int i = 0 ; i < 1 && (matched ) ; ++ i) {

                element3 = Rule$param_list.parse(
                        context
                );

                if(element3 != null) {

                    alternatives.add(
                            element3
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

                matches1 = true;
            } else {
                matches1 = false;
            }

            if(matches1) {

                elements.addAll(
                        alternatives
                );

            } else {

                context.index = index1;

            }

            matched = matches1;

            alternatives.clear();

        }

        // Trace: for input beginning "fmtp:" where fmt and SP match but param-list fails, matched
        // is false here, context.index goes back to index, and the method returns null.
        if(matched) {

            element = new Rule$fmtp_attr(
                    context.text.substring(index , context.index) ,
                    elements
            );

        } else {

            context.index = index;

        }

        // Called with the outcome on both paths, pairing the push at entry.
        context.pop(
                "fmtp-attr" ,
                matched
        );

        return element;

    }

}
