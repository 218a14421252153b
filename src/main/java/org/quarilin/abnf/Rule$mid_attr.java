/*
 * Matches the literal "mid:" followed by an identification-tag, returning a node whose two
 * children are those matches, or null with input.index restored. The do-while(false) block stops
 * at the first element that fails, and group is copied into children only when both have matched.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

/** mid-attr = "mid:" identification-tag */
public final class Rule$mid_attr extends Rule {
    /**
     * Only parse builds nodes, passing the matched substring and the child nodes in order.
     */
    private Rule$mid_attr( String string, ArrayList<Rule> children ) {
        super( string, children );
    }
    @Override
    public Object accept( Visitor visitor ) {
        return visitor.visit( this );
    }
    public static Rule$mid_attr parse( ParserContext input ) {
        input.push( "mid-attr" );
        final int start = input.index;
        final ArrayList<Rule> children = new ArrayList<Rule>();
        final ArrayList<Rule> group = new ArrayList<Rule>();
        boolean accepted = false;
        do {
            // "mid:"
            int count = 0;
            Group:
            do {
                boolean accepted1 = true;
                Terminal$StringValue first2 = null;
                Choice:
                do {
                    first2 = Terminal$StringValue.parse( input, "mid:" );
                    if ( first2 != null ) {
                        accepted1 = true;
                        break Choice;
                    }
                    accepted1 = false;
                    break Choice;
                }
                while ( false );
                if ( accepted1 ) {
                    group.add( first2 );
                    count++;
                }
            }
            while ( false );
            // accepted starts false, so only a matched literal lets the sequence go on to
            // identification-tag; a miss breaks at once.
            if ( count == 1 ) {
                accepted = true;
            }
            if ( !( accepted ) ) {
                break;
            }
            // identification-tag
            count = 0;
            Group1:
            do {
                boolean accepted2 = true;
                Rule$identification_tag first3 = null;
                Choice1:
                do {
                    first3 = Rule$identification_tag.parse( input );
                    if ( first3 != null ) {
                        accepted2 = true;
                        break Choice1;
                    }
                    accepted2 = false;
                    break Choice1;
                }
                while ( false );
                if ( accepted2 ) {
                    group.add( first3 );
                    count++;
                }
            }
            while ( false );
            accepted = count == 1;
        }
        while ( false );
        Rule$mid_attr ret = null;
        if ( accepted ) {
            children.addAll( group );
            ret = new Rule$mid_attr( input.text.substring(start, input.index), children );
        } else {
            // Example: for "mid:" followed by text identification-tag rejects, the literal has
            // already advanced input.index, and this reset gives those characters back before
            // returning null.
            input.index = start;
        }
        // pop pairs with the push at entry on both outcomes.
        input.pop( "mid-attr", accepted );
        return ret;
    }
}
