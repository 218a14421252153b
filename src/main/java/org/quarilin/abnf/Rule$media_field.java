/*
 * Recognizes one media-field line at the parser's current offset by matching the sequence in the
 * class Javadoc in order, returning a node for it or null. parse runs the elements inside a single
 * do-while(false) block; each required element is tried once, a match is appended to group, and
 * the first miss breaks out with accepted false. The optional port count and each SP fmt pair are
 * first gathered in a scratch list and merged into group only when the whole subgroup matches;
 * otherwise input.index is rewound. Nodes reach children only after the trailing CRLF matches, and
 * any failure puts input.index back at the starting offset.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

/** media-field = %x6d "=" media SP port ["/" number-of-ports] SP proto 1*(SP fmt) CRLF */
public final class Rule$media_field extends Rule {
    /**
     * Private, so only parse creates nodes of this type, and only after a full match; string is
     * the matched text and children the sub-nodes in the order they matched.
     */
    private Rule$media_field( String string, ArrayList<Rule> children ) {
        super( string, children );
    }
    @Override
    public Object accept( Visitor visitor ) {
        // Overload resolution on the static type of this selects the Visitor.visit overload for
        // Rule$media_field, so visitors dispatch on the concrete rule class without casts.
        return visitor.visit( this );
    }
    /**
     * On failure returns null with input.index back at its entry value; on success returns the
     * node and leaves input.index just past the trailing CRLF, ready for whatever the caller
     * parses next.
     */
    public static Rule$media_field parse( ParserContext input ) {
        // push here and the pop before the return run on every path, success or failure, because
        // no return comes before pop and every break only leaves the do-while block.
        input.push( "media-field" );
        // start is both the rewind point on failure and the left edge of the node's text.
        final int start = input.index;
        final ArrayList<Rule> children = new ArrayList<Rule>();
        // group collects sub-nodes as elements match and is copied into children only once every
        // element has matched, so a sequence that fails partway produces no node.
        final ArrayList<Rule> group = new ArrayList<Rule>();
        boolean accepted = false;
        // do-while(false) serves as a block that a failing element leaves with break, skipping
        // every later element while accepted is false.
        do {
            // [\x6d]
            int count = 0;
            // Every element uses this shape: a labelled Choice block holding one alternative,
            // after which count is 1 on a match and 0 on a miss, a null from the element's parse
            // marking the miss.
            Group:
            do {
                boolean accepted1 = true;
                Terminal$NumericValue first4 = null;
                Choice:
                do {
                    first4 = Terminal$NumericValue.parse( input, "%x6d", "[\\x6d]", 1 );
                    if ( first4 != null ) {
                        accepted1 = true;
                        break Choice;
                    }
                    accepted1 = false;
                    break Choice;
                }
                while ( false );
                if ( accepted1 ) {
                    group.add( first4 );
                    count++;
                }
            }
            while ( false );
            // Only this first element sets accepted conditionally, relying on its initial false
            // for a miss; every later required element overwrites it with count == 1.
            if ( count == 1 ) {
                accepted = true;
            }
            if ( !( accepted ) ) {
                break;
            }
            // "="
            count = 0;
            Group1:
            do {
                boolean accepted2 = true;
                Terminal$StringValue first5 = null;
                Choice1:
                do {
                    first5 = Terminal$StringValue.parse( input, "=" );
                    if ( first5 != null ) {
                        accepted2 = true;
                        break Choice1;
                    }
                    accepted2 = false;
                    break Choice1;
                }
                while ( false );
                if ( accepted2 ) {
                    group.add( first5 );
                    count++;
                }
            }
            while ( false );
            accepted = count == 1;
            if ( !( accepted ) ) {
                break;
            }
            // media
            count = 0;
            Group2:
            do {
                boolean accepted3 = true;
                Rule$media first6 = null;
                Choice2:
                do {
                    first6 = Rule$media.parse( input );
                    if ( first6 != null ) {
                        accepted3 = true;
                        break Choice2;
                    }
                    accepted3 = false;
                    break Choice2;
                }
                while ( false );
                if ( accepted3 ) {
                    group.add( first6 );
                    count++;
                }
            }
            while ( false );
            accepted = count == 1;
            if ( !( accepted ) ) {
                break;
            }
            // SP
            count = 0;
            Group3:
            do {
                boolean accepted4 = true;
                Rule$SP first7 = null;
                Choice3:
                do {
                    first7 = Rule$SP.parse( input );
                    if ( first7 != null ) {
                        accepted4 = true;
                        break Choice3;
                    }
                    accepted4 = false;
                    break Choice3;
                }
                while ( false );
                if ( accepted4 ) {
                    group.add( first7 );
                    count++;
                }
            }
            while ( false );
            accepted = count == 1;
            if ( !( accepted ) ) {
                break;
            }
            // port
            count = 0;
            Group4:
            do {
                boolean accepted5 = true;
                Rule$port first8 = null;
                Choice4:
                do {
                    first8 = Rule$port.parse( input );
                    if ( first8 != null ) {
                        accepted5 = true;
                        break Choice4;
                    }
                    accepted5 = false;
                    break Choice4;
                }
                while ( false );
                if ( accepted5 ) {
                    group.add( first8 );
                    count++;
                }
            }
            while ( false );
            accepted = count == 1;
            if ( !( accepted ) ) {
                break;
            }
            // ["/" number-of-ports]
            int times = 0;
            boolean repeat = true;
            while ( times < 1 && repeat ) {
                // mark5 is the baseline for spotting progress and mark6 the rewind target if only
                // part of the group matches; both hold the same offset.
                final int mark5 = input.index;
                // tail0 holds the "/" node until number-of-ports also matches, so a lone slash is
                // never kept in group.
                final ArrayList<Rule> tail0 = new ArrayList<Rule>();
                final int mark6 = input.index;
                count = 0;
                Group5:
                do {
                    boolean accepted6 = true;
                    Terminal$StringValue first9 = null;
                    Choice5:
                    do {
                        first9 = Terminal$StringValue.parse( input, "/" );
                        if ( first9 != null ) {
                            accepted6 = true;
                            break Choice5;
                        }
                        accepted6 = false;
                        break Choice5;
                    }
                    while ( false );
                    if ( accepted6 ) {
                        tail0.add( first9 );
                        count++;
                    }
                }
                while ( false );
                boolean accepted7 = false;
                if ( count == 1 ) {
                    accepted7 = true;
                }
                if ( accepted7 ) {
                    count = 0;
                    Group6:
                    do {
                        boolean accepted8 = true;
                        Rule$number_of_ports first10 = null;
                        Choice6:
                        do {
                            first10 = Rule$number_of_ports.parse( input );
                            if ( first10 != null ) {
                                accepted8 = true;
                                break Choice6;
                            }
                            accepted8 = false;
                            break Choice6;
                        }
                        while ( false );
                        if ( accepted8 ) {
                            tail0.add( first10 );
                            count++;
                        }
                    }
                    while ( false );
                    accepted7 = count == 1;
                }
                if ( accepted7 ) {
                    group.addAll( tail0 );
                } else {
                    // Example: on "/" followed by text that number-of-ports rejects, the slash has
                    // matched but the pair has not, so input.index returns to mark6 and the next
                    // SP element starts at the slash.
                    input.index = mark6;
                }
                // With the one-pass cap this only ends the loop early; times++ would end it after
                // this pass anyway.
                if ( input.index == mark5 ) {
                    repeat = false;
                }
                times++;
                accepted = true;
            }
            if ( !( accepted ) ) {
                break;
            }
            // SP
            count = 0;
            Group7:
            do {
                boolean accepted9 = true;
                Rule$SP first11 = null;
                Choice7:
                do {
                    first11 = Rule$SP.parse( input );
                    if ( first11 != null ) {
                        accepted9 = true;
                        break Choice7;
                    }
                    accepted9 = false;
                    break Choice7;
                }
                while ( false );
                if ( accepted9 ) {
                    group.add( first11 );
                    count++;
                }
            }
            while ( false );
            accepted = count == 1;
            if ( !( accepted ) ) {
                break;
            }
            // proto
            count = 0;
            Group8:
            do {
                boolean accepted10 = true;
                Rule$proto first12 = null;
                Choice8:
                do {
                    first12 = Rule$proto.parse( input );
                    if ( first12 != null ) {
                        accepted10 = true;
                        break Choice8;
                    }
                    accepted10 = false;
                    break Choice8;
                }
                while ( false );
                if ( accepted10 ) {
                    group.add( first12 );
                    count++;
                }
            }
            while ( false );
            accepted = count == 1;
            if ( !( accepted ) ) {
                break;
            }
            // 1*(SP fmt): one mandatory attempt, then repeat while attempts keep matching
            int matched = 0;
            boolean repeat2 = true;
            // The required first attempt: tries < 1 allows one pass, matched becomes 1 if the SP
            // fmt pair consumed input, and repeat2 = matched > tries then gives 1 > 0 to go on to
            // the second loop or 0 > 0 to skip it.
            for ( int tries = 0; tries < 1 && repeat2; tries++ ) {
                final int mark11 = input.index;
                final ArrayList<Rule> tail2 = new ArrayList<Rule>();
                // mark11 and mark12 hold the same offset; mark12 is where a partial match rewinds
                // to and mark11 the baseline for counting progress.
                final int mark12 = input.index;
                count = 0;
                Group11:
                do {
                    boolean accepted14 = true;
                    Rule$SP first15 = null;
                    Choice11:
                    do {
                        first15 = Rule$SP.parse( input );
                        if ( first15 != null ) {
                            accepted14 = true;
                            break Choice11;
                        }
                        accepted14 = false;
                        break Choice11;
                    }
                    while ( false );
                    if ( accepted14 ) {
                        tail2.add( first15 );
                        count++;
                    }
                }
                while ( false );
                boolean accepted15 = false;
                if ( count == 1 ) {
                    accepted15 = true;
                }
                if ( accepted15 ) {
                    count = 0;
                    Group12:
                    do {
                        boolean accepted16 = true;
                        Rule$fmt first16 = null;
                        Choice12:
                        do {
                            first16 = Rule$fmt.parse( input );
                            if ( first16 != null ) {
                                accepted16 = true;
                                break Choice12;
                            }
                            accepted16 = false;
                            break Choice12;
                        }
                        while ( false );
                        if ( accepted16 ) {
                            tail2.add( first16 );
                            count++;
                        }
                    }
                    while ( false );
                    accepted15 = count == 1;
                }
                if ( accepted15 ) {
                    group.addAll( tail2 );
                } else {
                    // An SP not followed by a valid fmt is rewound, so that space is left in place
                    // for the CRLF element to see.
                    input.index = mark12;
                }
                if ( input.index > mark11 ) {
                    matched++;
                }
                repeat2 = matched > tries;
            }
            // Continues while attempts keep matching; tries restarts at 0 but matched keeps the
            // first loop's 1, so it runs ahead. Example with two more pairs: successes at tries 0
            // and 1 take matched to 3, a miss at tries 2 leaves 3 > 2 true, and a second miss at
            // tries 3 gives 3 > 3 false. Each miss rewinds to mark12, so the attempt after the
            // first miss consumes nothing.
            for ( int tries = 0; repeat2; tries++ ) {
                final int mark11 = input.index;
                final ArrayList<Rule> tail2 = new ArrayList<Rule>();
                final int mark12 = input.index;
                count = 0;
                Group11:
                do {
                    boolean accepted14 = true;
                    Rule$SP first15 = null;
                    Choice11:
                    do {
                        first15 = Rule$SP.parse( input );
                        if ( first15 != null ) {
                            accepted14 = true;
                            break Choice11;
                        }
                        accepted14 = false;
                        break Choice11;
                    }
                    while ( false );
                    if ( accepted14 ) {
                        tail2.add( first15 );
                        count++;
                    }
                }
                while ( false );
                boolean accepted15 = false;
                if ( count == 1 ) {
                    accepted15 = true;
                }
                if ( accepted15 ) {
                    count = 0;
                    Group12:
                    do {
                        boolean accepted16 = true;
                        Rule$fmt first16 = null;
                        Choice12:
                        do {
                            first16 = Rule$fmt.parse( input );
                            if ( first16 != null ) {
                                accepted16 = true;
                                break Choice12;
                            }
                            accepted16 = false;
                            break Choice12;
                        }
                        while ( false );
                        if ( accepted16 ) {
                            tail2.add( first16 );
                            count++;
                        }
                    }
                    while ( false );
                    accepted15 = count == 1;
                }
                if ( accepted15 ) {
                    group.addAll( tail2 );
                } else {
                    input.index = mark12;
                }
                if ( input.index > mark11 ) {
                    matched++;
                }
                repeat2 = matched > tries;
            }
            // matched is 0 only when the first attempt failed, because the second loop is skipped
            // then; any higher value means at least one SP fmt pair was appended.
            accepted = matched >= 1;
            if ( !( accepted ) ) {
                break;
            }
            // CRLF
            count = 0;
            Group13:
            do {
                boolean accepted17 = true;
                Rule$CRLF first17 = null;
                Choice13:
                do {
                    first17 = Rule$CRLF.parse( input );
                    if ( first17 != null ) {
                        accepted17 = true;
                        break Choice13;
                    }
                    accepted17 = false;
                    break Choice13;
                }
                while ( false );
                if ( accepted17 ) {
                    group.add( first17 );
                    count++;
                }
            }
            while ( false );
            // CRLF is last, so count == 1 here decides the whole sequence and no break is needed.
            accepted = count == 1;
        }
        while ( false );
        // ret stays null when any element failed.
        Rule$media_field ret = null;
        if ( accepted ) {
            children.addAll( group );
            // The node's text is the whole span from start to input.index, trailing CRLF included.
            ret = new Rule$media_field( input.text.substring(start, input.index), children );
        } else {
            // Rewinds everything this call consumed; nodes already appended to group are discarded
            // with it, since group is local to this call.
            input.index = start;
        }
        // pop receives the same rule name as push plus the outcome.
        input.pop( "media-field", accepted );
        return ret;
    }
}
