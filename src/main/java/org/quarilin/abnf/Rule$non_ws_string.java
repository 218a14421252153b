/*
 * Consumes one or more units, each matching VCHAR or the numeric range %x80-FF, and returns a node
 * with one child per matched unit. Each attempt tries VCHAR first and, on a miss, tries the range
 * from the same offset; progress is detected by comparing input.index with the offset before the
 * attempt. A first loop makes the one required attempt and a second keeps going while attempts
 * consume input. If the first attempt matches nothing, the method returns null with input.index
 * where it started.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

/** non-ws-string = 1*(VCHAR / %x80-FF) */
public final class Rule$non_ws_string extends Rule {
    private Rule$non_ws_string( String string, ArrayList<Rule> children ) {
        super( string, children );
    }
    @Override
    public Object accept( Visitor visitor ) {
        return visitor.visit( this );
    }
    public static Rule$non_ws_string parse( ParserContext input ) {
        input.push( "non-ws-string" );
        final int start = input.index;
        final ArrayList<Rule> children = new ArrayList<Rule>();
        final ArrayList<Rule> group = new ArrayList<Rule>();
        boolean accepted = false;
        do {
            // 1*(VCHAR / %x80-FF): one mandatory attempt, then repeat while attempts keep matching
            int matched = 0;
            boolean repeat = true;
            // times < 1 limits this loop to the required attempt; repeat then becomes matched >
            // times, 1 > 0 after a match and 0 > 0 after a miss, the latter also skipping the
            // second loop.
            for ( int times = 0; times < 1 && repeat; times++ ) {
                // mark is the progress baseline and mark1 the offset every alternative starts
                // from; both hold the same value.
                final int mark = input.index;
                final ArrayList<Rule> tail0 = new ArrayList<Rule>();
                final int mark1 = input.index;
                int count = 0;
                Group:
                do {
                    boolean accepted1 = true;
                    Rule$VCHAR first1 = null;
                    Choice:
                    do {
                        first1 = Rule$VCHAR.parse( input );
                        if ( first1 != null ) {
                            accepted1 = true;
                            break Choice;
                        }
                        accepted1 = false;
                        break Choice;
                    }
                    while ( false );
                    if ( accepted1 ) {
                        tail0.add( first1 );
                        count++;
                    }
                }
                while ( false );
                boolean accepted2 = false;
                if ( count == 1 ) {
                    accepted2 = true;
                }
                if ( !( accepted2 ) ) {
                    // Rewind before the second alternative so it starts where VCHAR did.
                    input.index = mark1;
                    count = 0;
                    Group1:
                    do {
                        boolean accepted3 = true;
                        Terminal$NumericValue first2 = null;
                        Choice1:
                        do {
                            first2 = Terminal$NumericValue.parse( input, "%x80-FF", "[\\x80-\\xFF]", 1 );
                            if ( first2 != null ) {
                                accepted3 = true;
                                break Choice1;
                            }
                            accepted3 = false;
                            break Choice1;
                        }
                        while ( false );
                        if ( accepted3 ) {
                            tail0.add( first2 );
                            count++;
                        }
                    }
                    while ( false );
                    if ( count == 1 ) {
                        accepted2 = true;
                    }
                }
                // Both alternatives missed; restoring mark1 makes the attempt consume nothing.
                if ( !( accepted2 ) ) {
                    input.index = mark1;
                }
                if ( input.index > mark ) {
                    matched++;
                }
                repeat = matched > times;
                // Added unconditionally: tail0 holds at most the one alternative that matched and
                // is empty after a miss, so nothing stray is appended.
                group.addAll( tail0 );
            }
            // times restarts at 0 while matched keeps its count, so the loop runs while matched
            // exceeds times. Example with two more matching units: times 0 and 1 take matched to
            // 3, a miss at times 2 leaves 3 > 2 true, and a second miss at times 3 gives 3 > 3
            // false and ends the loop.
            for ( int times = 0; repeat; times++ ) {
                final int mark = input.index;
                final ArrayList<Rule> tail0 = new ArrayList<Rule>();
                final int mark1 = input.index;
                int count = 0;
                Group:
                do {
                    boolean accepted1 = true;
                    Rule$VCHAR first1 = null;
                    Choice:
                    do {
                        first1 = Rule$VCHAR.parse( input );
                        if ( first1 != null ) {
                            accepted1 = true;
                            break Choice;
                        }
                        accepted1 = false;
                        break Choice;
                    }
                    while ( false );
                    if ( accepted1 ) {
                        tail0.add( first1 );
                        count++;
                    }
                }
                while ( false );
                boolean accepted2 = false;
                if ( count == 1 ) {
                    accepted2 = true;
                }
                if ( !( accepted2 ) ) {
                    input.index = mark1;
                    count = 0;
                    Group1:
                    do {
                        boolean accepted3 = true;
                        Terminal$NumericValue first2 = null;
                        Choice1:
                        do {
                            first2 = Terminal$NumericValue.parse( input, "%x80-FF", "[\\x80-\\xFF]", 1 );
                            if ( first2 != null ) {
                                accepted3 = true;
                                break Choice1;
                            }
                            accepted3 = false;
                            break Choice1;
                        }
                        while ( false );
                        if ( accepted3 ) {
                            tail0.add( first2 );
                            count++;
                        }
                    }
                    while ( false );
                    if ( count == 1 ) {
                        accepted2 = true;
                    }
                }
                if ( !( accepted2 ) ) {
                    input.index = mark1;
                }
                if ( input.index > mark ) {
                    matched++;
                }
                repeat = matched > times;
                group.addAll( tail0 );
            }
            // True exactly when the required first attempt consumed input, because the second loop
            // only runs after that.
            accepted = matched >= 1;
        }
        while ( false );
        Rule$non_ws_string ret = null;
        if ( accepted ) {
            children.addAll( group );
            // The node's text covers every unit consumed across both loops.
            ret = new Rule$non_ws_string( input.text.substring(start, input.index), children );
        } else {
            input.index = start;
        }
        input.pop( "non-ws-string", accepted );
        return ret;
    }
}
