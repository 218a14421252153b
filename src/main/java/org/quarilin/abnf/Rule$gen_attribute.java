/*
 * Recognizes gen-attribute as an ordered choice among fourteen rules: Rule$mid_attr,
 * Rule$group_attr, Rule$ssrc_attr, Rule$ssrc_group_attr, Rule$cname_attr, Rule$previous_ssrc_attr,
 * Rule$rtpmap_attr, Rule$fmtp_attr, Rule$crypto_attribute, Rule$candidate_attribute,
 * Rule$extmap_attribute, Rule$fingerprint_attribute, Rule$sctpmap_attr and finally Rule$attribute.
 * parse calls each one's static parse from the same start position in that order and stops at the
 * first that returns non-null. A success therefore yields a node with exactly one child. When all
 * fourteen fail, it returns null with context.index at its entry value. Order is the only
 * tie-breaker: no longest-match comparison is made.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$gen_attribute
extends Rule
{

    /**
     * Private, so a node exists only as the result of a successful parse, holding the consumed
     * text and the one matched alternative.
     */
    private Rule$gen_attribute(String text , ArrayList<Rule> elements
) {

        super(
                text ,
                elements
        );

    }

    /**
     * Dispatches on the static type of this, so the Visitor overload taking Rule$gen_attribute is
     * the one called; its return value is passed back unchanged.
     */
    public Object accept(Visitor visitor) {

        return visitor.visit(
                this
        );

    }

    public static Rule$gen_attribute parse(ParserContext context) {

        context.push(
                "gen-attribute"
        );

        // One local per alternative keeps each result under its own static type until it enters
        // the shared buffer; branches that were skipped or failed leave theirs at null.
        Rule$gen_attribute        element      = null;
        int                       index        = context.index;
        boolean                   matched      = false;
        ArrayList<Rule>           elements     = new ArrayList<Rule>();
        ArrayList<Rule>           alternatives = new ArrayList<Rule>();
        Rule$mid_attr             atom         = null;
        Rule$group_attr           element1     = null;
        Rule$ssrc_attr            element2     = null;
        Rule$ssrc_group_attr      element3     = null;
        Rule$cname_attr           element4     = null;
        Rule$previous_ssrc_attr   element5     = null;
        Rule$rtpmap_attr          element6     = null;
        Rule$fmtp_attr            element7     = null;
        Rule$crypto_attribute     element8     = null;
        Rule$candidate_attribute  element9     = null;
        Rule$extmap_attribute     element10    = null;
        Rule$fingerprint_attribute element11    = null;
        Rule$sctpmap_attr         element12    = null;
        Rule$attribute            element13    = null;

        {

            // Every branch follows the same pattern: save the position in index1, run the
            // sub-parser once, accept only exactly one match, then either move the buffered child
            // into elements or restore index1, and finally clear the buffer.
            int     index1     = context.index;
            int     matches    = 0;
            boolean matched1   = true;
            boolean matches1;

            for(int i = 0 ; i < 1 && (matched1 ) ; ++ i) {

                // Rule$mid_attr is tried first, so whenever it returns non-null every later
                // alternative is skipped, even one that might consume more of the input.
                atom = Rule$mid_attr.parse(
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

                // Restoring index1, which equals the entry position, means each later alternative
                // sees exactly the input this one saw.
                context.index = index1;

            }

            matched = matches1;

            alternatives.clear();

        }

        // Each following branch is guarded by !matched, so at most one child is ever added to
        // elements.
        if(!matched) {

            int     index1     = context.index;
            int     matches    = 0;
            boolean matched1   = true;
            boolean matches1;

            for(int i = 0 ; i < 1 && (matched1 ) ; ++ i) {

                element1 = Rule$group_attr.parse(
                        context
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
            boolean matches1;

            for(int i = 0 ; i < 1 && (matched1 ) ; ++ i) {

                // Rule$ssrc_attr is tried before Rule$ssrc_group_attr; when input could satisfy
                // both, the one earlier in this sequence is kept, so reordering these blocks
                // changes the parse result.
                element2 = Rule$ssrc_attr.parse(
                        context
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

                // Like every branch, this one starts from the entry position, not from where
                // Rule$ssrc_attr stopped, because the failed branch above restored context.index.
                element3 = Rule$ssrc_group_attr.parse(
                        context
                );

                if(element3 != null) {


                    matched1 = true;
                } else {
                    matched1 = false;
                }

                if(matched1) {

                    alternatives.add(
                            element3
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

                element4 = Rule$cname_attr.parse(
                        context
                );

                if(element4 != null) {


                    matched1 = true;
                } else {
                    matched1 = false;
                }

                if(matched1) {

                    alternatives.add(
                            element4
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

                // Each of the middle branches, this one included, runs only when every block above
                // it has left matched false.
                element5 = Rule$previous_ssrc_attr.parse(
                        context
                );

                if(element5 != null) {


                    matched1 = true;
                } else {
                    matched1 = false;
                }

                if(matched1) {

                    alternatives.add(
                            element5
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

                element6 = Rule$rtpmap_attr.parse(
                        context
                );

                if(element6 != null) {


                    matched1 = true;
                } else {
                    matched1 = false;
                }

                if(matched1) {

                    alternatives.add(
                            element6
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

                // Rule$fmtp_attr treats its prefix, fmt, SP and param-list as one unit and
                // restores the position when any part fails, so a partial match here falls through
                // to the next alternative with nothing consumed.
                element7 = Rule$fmtp_attr.parse(
                        context
                );

                if(element7 != null) {


                    matched1 = true;
                } else {
                    matched1 = false;
                }

                if(matched1) {

                    alternatives.add(
                            element7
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

                // The loop condition reads this branch's own matched1, which starts true, so the
                // sub-parser is called exactly once for each branch that is reached.
                element8 = Rule$crypto_attribute.parse(
                        context
                );

                if(element8 != null) {


                    matched1 = true;
                } else {
                    matched1 = false;
                }

                if(matched1) {

                    alternatives.add(
                            element8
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

                // A branch skipped because an earlier one matched never assigns its local, so
                // element9 stays null in that case.
                element9 = Rule$candidate_attribute.parse(
                        context
                );

                if(element9 != null) {


                    matched1 = true;
                } else {
                    matched1 = false;
                }

                if(matched1) {

                    alternatives.add(
                            element9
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

                // Appending through the alternatives buffer rather than straight into elements
                // keeps a child out of elements unless the exactly-once check below accepts it.
                element10 = Rule$extmap_attribute.parse(
                        context
                );

                if(element10 != null) {


                    matched1 = true;
                } else {
                    matched1 = false;
                }

                if(matched1) {

                    alternatives.add(
                            element10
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

                // matches can only be 0 or 1 here, so the matches == 1 test below is equivalent to
                // the sub-parser having returned non-null.
                element11 = Rule$fingerprint_attribute.parse(
                        context
                );

                if(element11 != null) {


                    matched1 = true;
                } else {
                    matched1 = false;
                }

                if(matched1) {

                    alternatives.add(
                            element11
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

                // Rule$sctpmap_attr is the last named alternative before the general
                // Rule$attribute.
                element12 = Rule$sctpmap_attr.parse(
                        context
                );

                if(element12 != null) {


                    matched1 = true;
                } else {
                    matched1 = false;
                }

                if(matched1) {

                    alternatives.add(
                            element12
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

        // Rule$attribute is the final alternative and is reached only after all thirteen rules
        // before it return null; if it were placed earlier, any later alternative would be skipped
        // whenever it matched first.
        if(!matched) {

            int     index1     = context.index;
            int     matches    = 0;
            boolean matched1   = true;

            for(int i = 0 ; i < 1 && (matched1 ) ; ++ i) {

                element13 = Rule$attribute.parse(
                        context
                );

                if(element13 != null) {


                    matched1 = true;
                } else {
                    matched1 = false;
                }

                if(matched1) {

                    alternatives.add(
                            element13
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

        // On success elements holds a single child from whichever branch matched, and the node's
        // text runs from the entry position to where that child left context.index.
        if(matched) {

            element = new Rule$gen_attribute(
                    context.text.substring(index , context.index) ,
                    elements
            );

        } else {

            // Every failed branch already rewound to index, so this reset only confirms that a
            // null result consumes nothing.
            context.index = index;

        }

        // pop receives the outcome on both paths, pairing the push at entry.
        context.pop(
                "gen-attribute" ,
                matched
        );

        // A null return means none of the fourteen alternatives matched at this position, so
        // callers must check for it before calling accept on the result.
        return element;

    }

}
