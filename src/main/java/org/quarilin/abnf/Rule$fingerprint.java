/*
 * Parses a fingerprint as two HEXDIG nodes followed by zero or more groups, each made of ":" and
 * two more HEXDIG nodes. Every matched HEXDIG and colon node becomes a child of the result in
 * input order, and its text spans everything consumed. The result is null only when the leading
 * pair is missing. A trailing partial group is never consumed.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$fingerprint extends Rule {

  private Rule$fingerprint(String text, ArrayList<Rule> children) {
    super(text, children);
  }

  @Override
  public Object accept(Visitor visitor) {
    return visitor.visit(this);
  }

  public static Rule$fingerprint parse(ParserContext context) {
    context.push("fingerprint");
    int start = context.index;
    ArrayList < Rule > accu = new ArrayList < Rule > ();
    ArrayList < Rule > elements = new ArrayList < Rule > ();
    boolean matches = true;
    int p_1 = context.index;
    matches = false;
    int count_1 = 0;
    boolean moving_1 = true;
    int i_1 = 0;
    // Exactly two HEXDIG nodes are required. If only one matches before something else, count_1
    // stays at 1 and the rule fails.
    while (i_1 < 2 && moving_1 == true) {
      Rule e_1 = Rule$HEXDIG.parse(context);
      if (e_1 != null) {
        moving_1 = true;
      } else {
        moving_1 = false;
      }
      if (moving_1 == true) {
        elements.add(e_1);
        count_1 ++;
      }
      i_1 ++;
    }
    if (count_1 == 2) {
      matches = true;
    }
    if (matches == true) {
      // Zero colon groups is acceptable, because matches stays true whether or not the loop below
      // consumes anything.
      matches = true;
      boolean moving_2 = true;
      int count_2 = 0;
      int i_2 = 0;
      // repeats while each round still consumes input
      while (moving_2 == true) {
        int p_2 = context.index;
        // Each round tries a ":" and two HEXDIG as a unit in elements_2. A colon followed by fewer
        // than two HEXDIG is rewound to p_3, so the colon is left for the caller.
        ArrayList < Rule > elements_2 = new ArrayList < Rule > ();
        int p_3 = context.index;
        boolean matches_3 = false;
        int count_3 = 0;
        boolean moving_3 = true;
        int i_3 = 0;
        while (i_3 < 1 && moving_3 == true) {
          Rule e_3 = Terminal$StringValue.parse(context, ":");
          if (e_3 != null) {
            moving_3 = true;
          } else {
            moving_3 = false;
          }
          if (moving_3 == true) {
            elements_2.add(e_3);
            count_3 ++;
          }
          i_3 ++;
        }
        if (count_3 == 1) {
          matches_3 = true;
        }
        if (matches_3 == true) {
          matches_3 = false;
          int count_4 = 0;
          boolean moving_4 = true;
          int i_4 = 0;
          while (i_4 < 2 && moving_4 == true) {
            Rule e_4 = Rule$HEXDIG.parse(context);
            if (e_4 != null) {
              moving_4 = true;
            } else {
              moving_4 = false;
            }
            if (moving_4 == true) {
              elements_2.add(e_4);
              count_4 ++;
            }
            i_4 ++;
          }
          if (count_4 == 2) {
            matches_3 = true;
          }
        }
        if (matches_3 == true) {
          elements.addAll(elements_2);
        } else {
          context.index = p_3;
        }
        if (context.index > p_2) {
          count_2 ++;
        }
        // A round that moves the cursor makes count_2 equal i_2 + 1 and keeps moving_2 true, while
        // the first round that consumes nothing sets it false. With a leading pair and two colon
        // groups, rounds 0 and 1 consume, round 2 ends the loop, and the text covers both groups.
        moving_2 = count_2 > i_2;
        i_2 ++;
      }
    }
    if (matches == true) {
      accu.addAll(elements);
    } else {
      context.index = p_1;
    }
    Rule$fingerprint self = null;
    if (matches == true) {
      self = new Rule$fingerprint(context.text.substring(start, context.index), accu);
    } else {
      context.index = start;
    }
    context.pop("fingerprint", matches);
    return self;
  }

}
