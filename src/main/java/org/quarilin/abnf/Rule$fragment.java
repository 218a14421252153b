/*
 * Recognizes fragment as zero or more repetitions of an ordered choice among pchar, "/" and "?",
 * so parse always succeeds and never returns null; the result may have empty text and no children.
 * Each pass of the outer loop tries the three alternatives in order from the current position and
 * appends the one that matched to elements. The loop continues only while every pass so far has
 * moved the position forward. pop is always told the rule matched.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$fragment
extends Rule
{

    private Rule$fragment(String text , ArrayList<Rule> elements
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

    public static Rule$fragment parse(ParserContext context) {

        context.push(
                "fragment"
        );

        Rule$fragment                                                  element      = null;
        int                                                            index        = context.index;
        boolean                                                        matched      = false;
        ArrayList<Rule>                                                elements     = new ArrayList<Rule>();
        ArrayList<Rule>                                                alternatives = new ArrayList<Rule>();
        Rule$pchar                                                     atom         = null;
        Terminal$StringValue                                           element1     = null;
        Terminal$StringValue                                           element2     = null;
        int                                                            break1       = 0;
        // break1 counts passes that consumed input and count counts passes run; the two stay equal
        // only while every pass has advanced.
        boolean                                                        more         = true;

        // repeat the alternation for as long as every pass consumes input
        for(int count = 0 ; more ; ++ count) {

            // start marks where this pass begins so the check after the alternatives can tell
            // whether anything was consumed.
            int start = context.index;

            {

                int     index1     = context.index;
                int     matches    = 0;
                boolean matched1   = true;
                boolean matches1;

                for(int i = 0 ; i < 1 && (matched1 ) ; ++ i) {

                    // pchar is tried first, then "/", then "?"; within one pass the first
                    // alternative that returns non-null is used and the others are skipped.
                    atom = Rule$pchar.parse(
                            context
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

                // matched only steers the alternatives within this pass; the first block of every
                // pass overwrites it, and it has no bearing on whether fragment as a whole
                // succeeds.
                matched = matches1;

                alternatives.clear();

            }

            if(!matched) {

                int     index1     = context.index;
                int     matches    = 0;
                boolean matched1   = true;
                boolean matches1;

                for(int i = 0 ; i < 1 && (matched1 ) ; ++ i) {

                    element1 = Terminal$StringValue.parse(
                            context ,
                            "/"
                    );

                    if(element1 != null) {


                        matched1 = true;
                    } else {
                        matched1 = false;
                    }

                    if(matched1) {

                        alternatives.add(
                                element1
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

            if(!matched) {

                int     index1     = context.index;
                int     matches    = 0;
                boolean matched1   = true;

                for(int i = 0 ; i < 1 && (matched1 ) ; ++ i) {

                    element2 = Terminal$StringValue.parse(
                            context ,
                            "?"
                    );

                    if(element2 != null) {


                        matched1 = true;
                    } else {
                        matched1 = false;
                    }

                    if(matched1) {

                        alternatives.add(
                                element2
                        );

                        ++ matches;

                    }

                }

                if(matches == 1) {

                    matched1 = true;
                } else {
                    matched1 = false;
                }

                if(matched1) {

                    elements.addAll(
                            alternatives
                    );

                } else {

                    context.index = index1;

                }

                matched = matched1;

                alternatives.clear();

            }

            // Progress is judged by position rather than by matched, so an alternative that
            // succeeds without consuming anything also ends the loop, which prevents endless
            // repetition.
            if(context.index > start) {

                ++ break1;

            }

            // Trace: if passes 0 and 1 each consume input and pass 2 matches nothing, break1 goes
            // 1, 2, 2 while count is 0, 1, 2, so more is true, true, then false, and the loop
            // stops after three passes.
            more = break1 > count;

        }

        // Built unconditionally because zero repetitions is a valid match; a failing final pass
        // rewinds to its start, so the text runs from the entry position to the end of the last
        // advancing pass.
        element = new Rule$fragment(
                context.text.substring(index , context.index) ,
                elements
        );

        context.pop(
                "fragment" ,
                true
        );

        return element;

    }

}
