/*
 * Matches obs-FWS: one or more WSP, then any number of CRLF each followed by one or more WSP. The
 * leading WSP run is appended straight to group. Each CRLF-plus-WSP repetition first goes into
 * tail0 and is kept only if both parts match; otherwise input.index rewinds to before that CRLF.
 * The result is a node over the consumed text with every matched CRLF and WSP node as a child, or
 * null with input.index reset when no leading WSP parses.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

/** obs-FWS = 1*WSP *(CRLF 1*WSP) */
public final class Rule$obs_FWS extends Rule {
    private Rule$obs_FWS( String string, ArrayList<Rule> children ) {
        super( string, children );
    }
    @Override
    public Object accept( Visitor visitor ) {
        return visitor.visit( this );
    }
    public static Rule$obs_FWS parse( ParserContext input ) {
        input.push( "obs-FWS" );
        final int start = input.index;
        final ArrayList<Rule> children = new ArrayList<Rule>();
        final ArrayList<Rule> group = new ArrayList<Rule>();
        boolean accepted = false;
        do {
            // 1*WSP
            int count = 0;
            int times = 0;
            boolean repeat = true;
            boolean accepted1 = false;
            Repetition:
            do {
                // Greedy: takes WSP until one fails to parse, with no backtracking; times counts
                // the matches for the 1* bound checked below.
                while ( repeat ) {
                    Rule$WSP first1 = Rule$WSP.parse( input );
                    if ( first1 != null ) {
                        group.add( first1 );
                        times++;
                    } else {
                        repeat = false;
                    }
                }
                if ( times >= 1 ) {
                    accepted1 = true;
                    break Repetition;
                }
                accepted1 = false;
                break Repetition;
            }
            while ( false );
            if ( accepted1 ) {
                count++;
            }
            if ( count == 1 ) {
                accepted = true;
            }
            if ( !( accepted ) ) {
                break;
            }
            // *(CRLF 1*WSP): repeat while attempts keep matching
            int matched = 0;
            int iterations = 0;
            repeat = true;
            // No mandatory pass here: matched and iterations both start at 0, so a first miss
            // gives 0 > 0 false, and zero repetitions leave accepted true from the leading run.
            // Each success makes matched one more than iterations before the increment, so the
            // loop stops at the first miss.
            while ( repeat ) {
                final int mark2 = input.index;
                final ArrayList<Rule> tail0 = new ArrayList<Rule>();
                final int mark3 = input.index;
                count = 0;
                Group:
                do {
                    boolean accepted2 = true;
                    Rule$CRLF first2 = null;
                    Choice:
                    do {
                        first2 = Rule$CRLF.parse( input );
                        if ( first2 != null ) {
                            accepted2 = true;
                            break Choice;
                        }
                        accepted2 = false;
                        break Choice;
                    }
                    while ( false );
                    if ( accepted2 ) {
                        tail0.add( first2 );
                        count++;
                    }
                }
                while ( false );
                boolean accepted3 = false;
                if ( count == 1 ) {
                    accepted3 = true;
                }
                if ( accepted3 ) {
                    count = 0;
                    int times1 = 0;
                    boolean repeat1 = true;
                    boolean accepted4 = false;
                    Repetition1:
                    do {
                        while ( repeat1 ) {
                            Rule$WSP first3 = Rule$WSP.parse( input );
                            if ( first3 != null ) {
                                tail0.add( first3 );
                                times1++;
                            } else {
                                repeat1 = false;
                            }
                        }
                        if ( times1 >= 1 ) {
                            accepted4 = true;
                            break Repetition1;
                        }
                        accepted4 = false;
                        break Repetition1;
                    }
                    while ( false );
                    if ( accepted4 ) {
                        count++;
                    }
                    accepted3 = count == 1;
                }
                if ( accepted3 ) {
                    group.addAll( tail0 );
                } else {
                    // Example: for WSP CRLF WSP CRLF followed by a non-WSP character, the first
                    // pair is kept, but the second CRLF has no WSP after it, so input.index
                    // returns to mark3 and that CRLF is left for the caller.
                    input.index = mark3;
                }
                if ( input.index > mark2 ) {
                    matched++;
                }
                repeat = matched > iterations;
                iterations++;
            }
        }
        while ( false );
        Rule$obs_FWS ret = null;
        if ( accepted ) {
            children.addAll( group );
            ret = new Rule$obs_FWS( input.text.substring(start, input.index), children );
        } else {
            // Reached only when the leading WSP run is empty, since the repetition that follows
            // cannot fail.
            input.index = start;
        }
        input.pop( "obs-FWS", accepted );
        return ret;
    }
}
