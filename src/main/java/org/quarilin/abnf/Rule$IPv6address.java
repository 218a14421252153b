/*
 * Recognises an IPv6 address at the cursor of a ParserContext by trying nine alternatives in a
 * fixed order, each built from h16 pieces, ":" and "::" terminals and, in most cases, a closing
 * ls32. Every alternative records where it began, gathers its child nodes in a private list, and
 * either hands them to the shared result list or rewinds the cursor to its own start. The boolean
 * seq carries success from one alternative to the next, so the first alternative that matches ends
 * the search; match lengths are never compared. On success a node holding the matched substring
 * and its children is returned; on failure the cursor is restored and null is returned.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

/**
 * Parse-tree node for one matched IPv6 address; the private constructor means instances come only
 * from parse.
 */
public final class Rule$IPv6address extends Rule {
   
   /**
    * Stores the exact matched text and the child nodes in the order they were consumed.
    */
   private Rule$IPv6address(String text,ArrayList<Rule> parts)
   {
      super(text,parts);
   }
   
   @Override
   public Object accept(Visitor v) {
      return v.visit(this);
   }
   
   /**
    * Returns a node and leaves s.index just past the match, or returns null with s.index back
    * where it was on entry.
    */
   public static Rule$IPv6address parse(ParserContext s) {
      // The name pushed here is popped at the end together with the outcome; the method has a
      // single return, so any new early exit would also have to pop.
      s.push("IPv6address");
      // Entry position, used both to rewind after total failure and to cut the matched text.
      int start = s.index;
      // Shared success flag: each later alternative runs only while it is false, and whichever
      // block sets it true is the one whose children reach parts.
      boolean seq = true;
      ArrayList<Rule> parts = new ArrayList<Rule>();
      
      // ( 6( h16 ":" ) ls32 )
      ArrayList<Rule> parts1 = new ArrayList<Rule>();
      // Rewind point for the whole first alternative, so a partial run of pairs never moves the
      // cursor of the next try.
      int start1 = s.index;
      int rep1 = 0;
      boolean more1 = true;
      // Stops at six pairs or at the first pair that fails, so rep1 counts consecutive pairs only.
      for(int r1 = 0 ; r1 < 6 && more1 ; r1++) {
         int start1a = s.index;
         ArrayList<Rule> seq1a = new ArrayList<Rule>();
         Rule$h16 h16 = Rule$h16.parse(s);
         boolean ok1a = (h16!=null);
         if (ok1a) {
            seq1a.add(h16);
            Terminal$StringValue colon = Terminal$StringValue.parse(s,":");
            ok1a = (colon!=null);
            if (ok1a) {
               seq1a.add(colon);
            }
         }
         if (ok1a) {
            parts1.addAll( seq1a );
         } else {
            // A h16 with no following ":" is given back, leaving the cursor at the start of that
            // pair.
            s.index=start1a;
         }
         // After a rewind the cursor equals start1a, so a failed pair ends the loop.
         more1 = (s.index>start1a);
         if (more1) {
            rep1++;
         }
      }
      // Exactly six pairs are needed; for example "1:2:3:4:5::" yields five pairs, so seq is false
      // and the cursor goes back to start1.
      seq = (rep1==6);
      if (seq) {
         Rule$ls32 ls320 = Rule$ls32.parse(s);
         seq = (ls320!=null);
         if (seq) {
            parts1.add(ls320);
         }
      }
      if (seq) {
         // Children are copied into parts only after the whole alternative succeeds, so nodes from
         // a failed try never leak into the result.
         parts.addAll( parts1 ); 
      } else {
         s.index=start1;
      }

      // / ( "::" 5( h16 ":" ) ls32 )
      if (!seq) {
         ArrayList<Rule> parts2 = new ArrayList<Rule>();
         int start2 = s.index;
         // The second alternative begins with "::" and has no leading pieces.
         Terminal$StringValue doubleColon = Terminal$StringValue.parse(s,"::");
         seq = (doubleColon!=null);
         if (seq) {
            parts2.add(doubleColon);
         }
         if (seq) {
            int rep2 = 0;
            boolean more2 = true;
            for(int r2 = 0 ; r2 < 5 && more2 ; r2++) {
               int start2a = s.index;
               ArrayList<Rule> seq2a = new ArrayList<Rule>();
               Rule$h16 h16 = Rule$h16.parse(s);
               boolean ok2a = (h16!=null);
               if (ok2a) {
                  seq2a.add(h16);
                  Terminal$StringValue colon = Terminal$StringValue.parse(s,":");
                  ok2a = (colon!=null);
                  if (ok2a) {
                     seq2a.add(colon);
                  }
               }
               if (ok2a) {
                  parts2.addAll( seq2a );
               } else {
                  s.index=start2a;
               }
               more2 = (s.index>start2a);
               if (more2) {
                  rep2++;
               }
            }
            // Exactly five pairs after "::"; fewer means this alternative fails.
            seq = (rep2==5);
         }
         if (seq) {
            Rule$ls32 ls320 = Rule$ls32.parse(s);
            seq = (ls320!=null);
            if (seq) {
               parts2.add(ls320);
            }
         }
         if (seq) {
            parts.addAll( parts2 ); 
         } else {
            // Full rewind so the third alternative starts from the same position as the second
            // did.
            s.index=start2;
         }
      }

      // / ( [ h16 ] "::" 4( h16 ":" ) ls32 )
      if (!seq) {
         ArrayList<Rule> parts3 = new ArrayList<Rule>();
         int start3 = s.index;
         int start3o = s.index;
         // Optional single leading h16; if it is absent the alternative continues straight to
         // "::".
         Rule$h16 head3 = Rule$h16.parse(s);
         if (head3!=null) {
            parts3.add(head3);
         } else {
            // Guarantees that an absent head consumes nothing before "::" is tried.
            s.index=start3o;
         }
         Terminal$StringValue doubleColon = Terminal$StringValue.parse(s,"::");
         seq = (doubleColon!=null);
         if (seq) {
            parts3.add(doubleColon);
         }
         if (seq) {
            int rep3 = 0;
            boolean more3 = true;
            for(int r3 = 0 ; r3 < 4 && more3 ; r3++) {
               int start3a = s.index;
               ArrayList<Rule> seq3a = new ArrayList<Rule>();
               Rule$h16 h16 = Rule$h16.parse(s);
               boolean ok3a = (h16!=null);
               if (ok3a) {
                  seq3a.add(h16);
                  Terminal$StringValue colon = Terminal$StringValue.parse(s,":");
                  ok3a = (colon!=null);
                  if (ok3a) {
                     seq3a.add(colon);
                  }
               }
               if (ok3a) {
                  parts3.addAll( seq3a );
               } else {
                  s.index=start3a;
               }
               more3 = (s.index>start3a);
               if (more3) {
                  rep3++;
               }
            }
            // Exactly four pairs are required after "::".
            seq = (rep3==4);
         }
         if (seq) {
            Rule$ls32 ls320 = Rule$ls32.parse(s);
            seq = (ls320!=null);
            if (seq) {
               parts3.add(ls320);
            }
         }
         if (seq) {
            parts.addAll( parts3 );
         } else {
            // Undoes the optional head as well as any pairs, since start3 was taken before the
            // head.
            s.index=start3;
         }
      }

      // / ( [ *1( h16 ":" ) h16 ] "::" 3( h16 ":" ) ls32 )
      if (!seq) {
         ArrayList<Rule> parts4 = new ArrayList<Rule>();
         int start4 = s.index;
         int start4o = s.index;
         ArrayList<Rule> seq4o = new ArrayList<Rule>();
         boolean more4o = true;
         // Optional prefix of at most one pair, read before its mandatory h16 tail.
         for(int r4o = 0 ; r4o < 1 && more4o ; r4o++) {
            int start4b = s.index;
            ArrayList<Rule> seq4b = new ArrayList<Rule>();
            Rule$h16 h16 = Rule$h16.parse(s);
            boolean ok4b = (h16!=null);
            if (ok4b) {
               seq4b.add(h16);
               Terminal$StringValue colon = Terminal$StringValue.parse(s,":");
               // A pair whose ":" is the first half of "::" is given back, so that its h16 is the
               // tail below and "::" still follows.
               ok4b = (colon!=null) && !s.text.startsWith(":", s.index);
               if (ok4b) {
                  seq4b.add(colon);
               }
            }
            if (ok4b) {
               seq4o.addAll( seq4b );
            } else {
               s.index=start4b;
            }
            more4o = (s.index>start4b);
         }
         // The optional prefix only counts when a final h16 follows; with input "1:2::" the loop
         // takes "1:" and the tail takes "2".
         Rule$h16 tail4 = Rule$h16.parse(s);
         if (tail4!=null) {
            seq4o.add(tail4);
            parts4.addAll( seq4o );
         } else {
            // Without a tail the pairs already held in seq4o are dropped and the cursor goes back,
            // so at input "::" the prefix contributes nothing and "::" is read next.
            s.index=start4o;
         }
         // "::" is mandatory whether or not the optional prefix matched.
         Terminal$StringValue doubleColon = Terminal$StringValue.parse(s,"::");
         seq = (doubleColon!=null);
         if (seq) {
            parts4.add(doubleColon);
         }
         if (seq) {
            int rep4 = 0;
            boolean more4 = true;
            for(int r4 = 0 ; r4 < 3 && more4 ; r4++) {
               int start4a = s.index;
               ArrayList<Rule> seq4a = new ArrayList<Rule>();
               Rule$h16 h16 = Rule$h16.parse(s);
               boolean ok4a = (h16!=null);
               if (ok4a) {
                  seq4a.add(h16);
                  Terminal$StringValue colon = Terminal$StringValue.parse(s,":");
                  ok4a = (colon!=null);
                  if (ok4a) {
                     seq4a.add(colon);
                  }
               }
               if (ok4a) {
                  parts4.addAll( seq4a );
               } else {
                  s.index=start4a;
               }
               more4 = (s.index>start4a);
               if (more4) {
                  rep4++;
               }
            }
            // Exactly three pairs must follow "::".
            seq = (rep4==3);
         }
         if (seq) {
            Rule$ls32 ls320 = Rule$ls32.parse(s);
            seq = (ls320!=null);
            if (seq) {
               parts4.add(ls320);
            }
         }
         if (seq) {
            parts.addAll( parts4 );
         } else {
            // Rewinds over prefix, "::" and pairs alike, because start4 precedes them all.
            s.index=start4;
         }
      }

      // / ( [ *2( h16 ":" ) h16 ] "::" 2( h16 ":" ) ls32 )
      if (!seq) {
         ArrayList<Rule> parts5 = new ArrayList<Rule>();
         int start5 = s.index;
         int start5o = s.index;
         ArrayList<Rule> seq5o = new ArrayList<Rule>();
         boolean more5o = true;
         // Up to two prefix pairs, with the same check against a ":" that begins "::"; for "1:2::"
         // both pairs are tried, the second is given back and "2" becomes the tail.
         for(int r5o = 0 ; r5o < 2 && more5o ; r5o++) {
            int start5b = s.index;
            ArrayList<Rule> seq5b = new ArrayList<Rule>();
            Rule$h16 h16 = Rule$h16.parse(s);
            boolean ok5b = (h16!=null);
            if (ok5b) {
               seq5b.add(h16);
               Terminal$StringValue colon = Terminal$StringValue.parse(s,":");
               ok5b = (colon!=null) && !s.text.startsWith(":", s.index);
               if (ok5b) {
                  seq5b.add(colon);
               }
            }
            if (ok5b) {
               seq5o.addAll( seq5b );
            } else {
               s.index=start5b;
            }
            // The loop also stops once a pair is given back, since the cursor did not move.
            more5o = (s.index>start5b);
         }
         Rule$h16 tail5 = Rule$h16.parse(s);
         if (tail5!=null) {
            seq5o.add(tail5);
            parts5.addAll( seq5o );
         } else {
            // No tail means the prefix is discarded wholesale and the group matches empty.
            s.index=start5o;
         }
         Terminal$StringValue doubleColon = Terminal$StringValue.parse(s,"::");
         seq = (doubleColon!=null);
         if (seq) {
            parts5.add(doubleColon);
         }
         if (seq) {
            int rep5 = 0;
            boolean more5 = true;
            for(int r5 = 0 ; r5 < 2 && more5 ; r5++) {
               int start5a = s.index;
               ArrayList<Rule> seq5a = new ArrayList<Rule>();
               Rule$h16 h16 = Rule$h16.parse(s);
               boolean ok5a = (h16!=null);
               if (ok5a) {
                  seq5a.add(h16);
                  Terminal$StringValue colon = Terminal$StringValue.parse(s,":");
                  ok5a = (colon!=null);
                  if (ok5a) {
                     seq5a.add(colon);
                  }
               }
               if (ok5a) {
                  parts5.addAll( seq5a );
               } else {
                  s.index=start5a;
               }
               more5 = (s.index>start5a);
               if (more5) {
                  rep5++;
               }
            }
            // Exactly two pairs after "::".
            seq = (rep5==2);
         }
         if (seq) {
            Rule$ls32 ls320 = Rule$ls32.parse(s);
            seq = (ls320!=null);
            if (seq) {
               parts5.add(ls320);
            }
         }
         if (seq) {
            parts.addAll( parts5 );
         } else {
            s.index=start5;
         }
      }

      // / ( [ *3( h16 ":" ) h16 ] "::" h16 ":" ls32 )
      if (!seq) {
         ArrayList<Rule> parts6 = new ArrayList<Rule>();
         int start6 = s.index;
         int start6o = s.index;
         ArrayList<Rule> seq6o = new ArrayList<Rule>();
         boolean more6o = true;
         // Up to three prefix pairs before the required tail h16.
         for(int r6o = 0 ; r6o < 3 && more6o ; r6o++) {
            int start6b = s.index;
            ArrayList<Rule> seq6b = new ArrayList<Rule>();
            Rule$h16 h16 = Rule$h16.parse(s);
            boolean ok6b = (h16!=null);
            if (ok6b) {
               seq6b.add(h16);
               Terminal$StringValue colon = Terminal$StringValue.parse(s,":");
               ok6b = (colon!=null) && !s.text.startsWith(":", s.index);
               if (ok6b) {
                  seq6b.add(colon);
               }
            }
            if (ok6b) {
               seq6o.addAll( seq6b );
            } else {
               s.index=start6b;
            }
            more6o = (s.index>start6b);
         }
         Rule$h16 tail6 = Rule$h16.parse(s);
         if (tail6!=null) {
            seq6o.add(tail6);
            parts6.addAll( seq6o );
         } else {
            s.index=start6o;
         }
         // The "::" follows either the tail or, when the prefix was dropped, the position where
         // this alternative began.
         Terminal$StringValue doubleColon = Terminal$StringValue.parse(s,"::");
         seq = (doubleColon!=null);
         if (seq) {
            parts6.add(doubleColon);
         }
         if (seq) {
            // A single h16 ":" pair stands in here for a repeated group, so no counter is needed.
            Rule$h16 h16 = Rule$h16.parse(s);
            seq = (h16!=null);
            if (seq) {
               parts6.add(h16);
            }
         }
         if (seq) {
            Terminal$StringValue colon = Terminal$StringValue.parse(s,":");
            seq = (colon!=null);
            if (seq) {
               parts6.add(colon);
            }
         }
         // ls32 is tried only after h16 and ":" have both matched.
         if (seq) {
            Rule$ls32 ls320 = Rule$ls32.parse(s);
            seq = (ls320!=null);
            if (seq) {
               parts6.add(ls320);
            }
         }
         if (seq) {
            parts.addAll( parts6 );
         } else {
            // Any failure of "::", h16, ":" or ls32 rewinds to the start of this alternative.
            s.index=start6;
         }
      }

      // / ( [ *4( h16 ":" ) h16 ] "::" ls32 )
      if (!seq) {
         ArrayList<Rule> parts7 = new ArrayList<Rule>();
         int start7 = s.index;
         int start7o = s.index;
         ArrayList<Rule> seq7o = new ArrayList<Rule>();
         boolean more7o = true;
         // Up to four prefix pairs before the tail.
         for(int r7o = 0 ; r7o < 4 && more7o ; r7o++) {
            int start7b = s.index;
            ArrayList<Rule> seq7b = new ArrayList<Rule>();
            Rule$h16 h16 = Rule$h16.parse(s);
            boolean ok7b = (h16!=null);
            if (ok7b) {
               seq7b.add(h16);
               Terminal$StringValue colon = Terminal$StringValue.parse(s,":");
               ok7b = (colon!=null) && !s.text.startsWith(":", s.index);
               if (ok7b) {
                  seq7b.add(colon);
               }
            }
            if (ok7b) {
               seq7o.addAll( seq7b );
            } else {
               s.index=start7b;
            }
            more7o = (s.index>start7b);
         }
         Rule$h16 tail7 = Rule$h16.parse(s);
         if (tail7!=null) {
            seq7o.add(tail7);
            parts7.addAll( seq7o );
         } else {
            s.index=start7o;
         }
         // Here "::" is followed directly by ls32, with no pairs between them.
         Terminal$StringValue doubleColon = Terminal$StringValue.parse(s,"::");
         seq = (doubleColon!=null);
         if (seq) {
            parts7.add(doubleColon);
         }
         if (seq) {
            Rule$ls32 ls320 = Rule$ls32.parse(s);
            seq = (ls320!=null);
            if (seq) {
               parts7.add(ls320);
            }
         }
         if (seq) {
            parts.addAll( parts7 );
         } else {
            // Failure rewinds so the eighth alternative starts from the same point.
            s.index=start7;
         }
      }

      // / ( [ *5( h16 ":" ) h16 ] "::" h16 )
      if (!seq) {
         ArrayList<Rule> parts8 = new ArrayList<Rule>();
         int start8 = s.index;
         int start8o = s.index;
         ArrayList<Rule> seq8o = new ArrayList<Rule>();
         boolean more8o = true;
         // Up to five prefix pairs before the tail.
         for(int r8o = 0 ; r8o < 5 && more8o ; r8o++) {
            int start8b = s.index;
            ArrayList<Rule> seq8b = new ArrayList<Rule>();
            Rule$h16 h16 = Rule$h16.parse(s);
            boolean ok8b = (h16!=null);
            if (ok8b) {
               seq8b.add(h16);
               Terminal$StringValue colon = Terminal$StringValue.parse(s,":");
               ok8b = (colon!=null) && !s.text.startsWith(":", s.index);
               if (ok8b) {
                  seq8b.add(colon);
               }
            }
            if (ok8b) {
               seq8o.addAll( seq8b );
            } else {
               s.index=start8b;
            }
            more8o = (s.index>start8b);
         }
         Rule$h16 tail8 = Rule$h16.parse(s);
         if (tail8!=null) {
            seq8o.add(tail8);
            parts8.addAll( seq8o );
         } else {
            s.index=start8o;
         }
         Terminal$StringValue doubleColon = Terminal$StringValue.parse(s,"::");
         seq = (doubleColon!=null);
         if (seq) {
            parts8.add(doubleColon);
         }
         if (seq) {
            // This alternative ends with one h16 after "::" and does not use ls32.
            Rule$h16 h16 = Rule$h16.parse(s);
            seq = (h16!=null);
            if (seq) {
               parts8.add(h16);
            }
         }
         if (seq) {
            parts.addAll( parts8 );
         } else {
            // Rewinds over the prefix and "::" if the closing h16 is absent.
            s.index=start8;
         }
      }

      // / ( [ *6( h16 ":" ) h16 ] "::" )
      if (!seq) {
         ArrayList<Rule> parts9 = new ArrayList<Rule>();
         int start9 = s.index;
         int start9o = s.index;
         ArrayList<Rule> seq9o = new ArrayList<Rule>();
         boolean more9o = true;
         // Up to six prefix pairs before the tail.
         for(int r9o = 0 ; r9o < 6 && more9o ; r9o++) {
            int start9b = s.index;
            ArrayList<Rule> seq9b = new ArrayList<Rule>();
            Rule$h16 h16 = Rule$h16.parse(s);
            boolean ok9b = (h16!=null);
            if (ok9b) {
               seq9b.add(h16);
               Terminal$StringValue colon = Terminal$StringValue.parse(s,":");
               ok9b = (colon!=null) && !s.text.startsWith(":", s.index);
               if (ok9b) {
                  seq9b.add(colon);
               }
            }
            if (ok9b) {
               seq9o.addAll( seq9b );
            } else {
               s.index=start9b;
            }
            more9o = (s.index>start9b);
         }
         Rule$h16 tail9 = Rule$h16.parse(s);
         if (tail9!=null) {
            seq9o.add(tail9);
            parts9.addAll( seq9o );
         } else {
            s.index=start9o;
         }
         // The last alternative ends at "::" itself, so whatever follows it is left unread.
         Terminal$StringValue doubleColon = Terminal$StringValue.parse(s,"::");
         seq = (doubleColon!=null);
         if (seq) {
            parts9.add(doubleColon);
         }
         if (seq) {
            parts.addAll( parts9 );
         } else {
            // All nine alternatives have failed at this point, and the cursor is back at its entry
            // position.
            s.index=start9;
         }
      }

     // Stays null unless one of the nine alternatives set seq.
     Rule$IPv6address ret = null;
     if (!seq) {
        // Restores the entry position so the caller can try something else at the same place.
        s.index = start;
     } else {
        // The node's text is exactly the characters consumed, from start to the current cursor.
        ret = new Rule$IPv6address(s.text.substring(start , s.index),parts);
     }
     // Reports the outcome under the same name that was pushed on entry, keeping push and pop
     // paired.
     s.pop("IPv6address", seq);
     return ret;
   }
}
