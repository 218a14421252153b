/*
 * Parses number-of-ports as one integer and wraps the integer node, keeping the consumed text as
 * the node's string; it returns null, with input.index reset, when no integer parses at the
 * current offset.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

/** number-of-ports = integer */
public final class Rule$number_of_ports extends Rule {
    /**
     * Private: nodes come only from parse, so each Rule$number_of_ports holds a matched substring
     * and its integer child.
     */
    private Rule$number_of_ports( String string, ArrayList<Rule> children ) {
        super( string, children );
    }
    @Override
    public Object accept( Visitor visitor ) {
        return visitor.visit( this );
    }
    public static Rule$number_of_ports parse( ParserContext input ) {
        input.push( "number-of-ports" );
        final int start = input.index;
        final ArrayList<Rule> children = new ArrayList<Rule>();
        final ArrayList<Rule> group = new ArrayList<Rule>();
        boolean accepted = false;
        do {
            // integer
            int count = 0;
            Group:
            do {
                boolean accepted1 = true;
                Rule$integer first1 = null;
                Choice:
                do {
                    first1 = Rule$integer.parse( input );
                    if ( first1 != null ) {
                        accepted1 = true;
                        break Choice;
                    }
                    accepted1 = false;
                    break Choice;
                }
                while ( false );
                if ( accepted1 ) {
                    group.add( first1 );
                    count++;
                }
            }
            while ( false );
            // accepted flips to true only when the integer element matched; its initial false
            // covers the miss.
            if ( count == 1 ) {
                accepted = true;
            }
        }
        while ( false );
        Rule$number_of_ports ret = null;
        if ( accepted ) {
            children.addAll( group );
            ret = new Rule$number_of_ports( input.text.substring(start, input.index), children );
        } else {
            input.index = start;
        }
        input.pop( "number-of-ports", accepted );
        return ret;
    }
}
