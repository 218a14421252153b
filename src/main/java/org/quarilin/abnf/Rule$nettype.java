/*
 * Accepts a nettype wherever a token parses at the current offset, returning a node that spans
 * exactly that token's text with the token node as its single child, or null when no token is
 * there.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

/** nettype = token */
public final class Rule$nettype extends Rule {
    private Rule$nettype( String string, ArrayList<Rule> children ) {
        super( string, children );
    }
    @Override
    public Object accept( Visitor visitor ) {
        return visitor.visit( this );
    }
    public static Rule$nettype parse( ParserContext input ) {
        input.push( "nettype" );
        final int start = input.index;
        final ArrayList<Rule> children = new ArrayList<Rule>();
        final ArrayList<Rule> group = new ArrayList<Rule>();
        boolean accepted = false;
        do {
            // token
            int count = 0;
            Group:
            do {
                boolean accepted1 = true;
                Rule$token first1 = null;
                Choice:
                do {
                    first1 = Rule$token.parse( input );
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
            // count is 1 only when Rule$token.parse returned non-null, and accepted starts false,
            // so a miss needs no explicit assignment.
            if ( count == 1 ) {
                accepted = true;
            }
        }
        while ( false );
        Rule$nettype ret = null;
        if ( accepted ) {
            children.addAll( group );
            ret = new Rule$nettype( input.text.substring(start, input.index), children );
        } else {
            // Resets input.index to the offset recorded on entry, so a failed nettype leaves the
            // input as the caller gave it.
            input.index = start;
        }
        input.pop( "nettype", accepted );
        return ret;
    }
}
