/*
 * Recognizes the fixed-len-time-unit rule as an ordered choice among four numeric terminals, %x64,
 * %x68, %x6d and %x73, each tried in that order from the same start position. The static parse
 * method is the only way to build an instance, because the constructor is private. It brackets its
 * work with context.push and context.pop under the rule name. It returns either a node holding the
 * matched text and exactly one terminal child, or null with context.index put back. accept hands
 * the node to the Visitor overload for this class.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$fixed_len_time_unit
extends Rule
{

    /**
     * Private, so nodes come only from parse, with text equal to the consumed slice of the input
     * and elements holding the single matched terminal.
     */
    private Rule$fixed_len_time_unit(String text , ArrayList<Rule> elements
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

    /**
     * Returns null rather than throwing when nothing matches, and in that case leaves
     * context.index where it was on entry, so callers must check for null before using the result.
     */
    public static Rule$fixed_len_time_unit parse(ParserContext context) {

        context.push(
                "fixed-len-time-unit"
        );

        // index records the entry position and serves both as the start of the substring taken for
        // the node's text and as the point restored on failure; alternatives is a scratch buffer
        // reused by every branch.
        Rule$fixed_len_time_unit element      = null;
        int                      index        = context.index;
        boolean                  matched      = false;
        ArrayList<Rule>          elements     = new ArrayList<Rule>();
        ArrayList<Rule>          alternatives = new ArrayList<Rule>();
        Terminal$NumericValue    atom         = null;

        {

            int     index1     = context.index;
            int     matches    = 0;
            boolean matched1   = true;
            boolean matches1;

            // The loop runs at most once, the single-occurrence form of a repetition, so matches
            // can only end as 0 or 1.
            for(int i = 0 ; i < 1 && (matched1 ) ; ++ i) {

                atom = Terminal$NumericValue.parse(
                        context ,
                        "%x64" , "[\\x64]" ,
                        1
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

            // A branch counts as matched only with exactly one occurrence; on success its buffered
            // terminal moves into elements, otherwise the position returns to index1 so the next
            // branch starts from the same point.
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

            // Clearing keeps the shared buffer empty for the next branch whether this one matched
            // or not.
            alternatives.clear();

        }

        // Later branches run only while nothing has matched, so the first terminal that succeeds
        // wins and the rest are never tried; once %x64 matches, the %x68, %x6d and %x73 checks are
        // all skipped.
        if(!matched) {

            int     index1     = context.index;
            int     matches    = 0;
            boolean matched1   = true;
            boolean matches1;

            for(int i = 0 ; i < 1 && (matched1 ) ; ++ i) {

                atom = Terminal$NumericValue.parse(
                        context ,
                        "%x68" , "[\\x68]" ,
                        1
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

        if(!matched) {

            int     index1     = context.index;
            int     matches    = 0;
            boolean matched1   = true;
            boolean matches1;

            for(int i = 0 ; i < 1 && (matched1 ) ; ++ i) {

                atom = Terminal$NumericValue.parse(
                        context ,
                        "%x6d" , "[\\x6d]" ,
                        1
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

        // Last branch: if it also fails, matched stays false and the method returns null.
        if(!matched) {

            int     index1     = context.index;
            int     matches    = 0;
            boolean matched1   = true;

            for(int i = 0 ; i < 1 && (matched1 ) ; ++ i) {

                atom = Terminal$NumericValue.parse(
                        context ,
                        "%x73" , "[\\x73]" ,
                        1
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

        if(matched) {

            element = new Rule$fixed_len_time_unit(
                    context.text.substring(index , context.index) ,
                    elements
            );

        } else {

            // Each failing branch already rewound to its own start, which equals index here, so
            // this reset is a final guarantee that nothing is consumed on failure.
            context.index = index;

        }

        // pop is given the rule name and the outcome, and it runs on both the success and the
        // failure path, so the push above is always paired with one pop.
        context.pop(
                "fixed-len-time-unit" ,
                matched
        );

        return element;

    }

}
