/*
 * Parses an extension-att: an extension-att-name, then an SP, then an extension-att-value, in that
 * order. Each sub-parser reads the shared ParserContext and advances context.index only when it
 * matches. The three resulting nodes become the children of one node whose text is the whole
 * consumed span. If any part fails, the method restores the cursor and returns null. The push and
 * pop calls bracket the attempt with the rule name and its outcome.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$extension_att extends Rule {

  private Rule$extension_att(String text, ArrayList<Rule> children) {
    super(text, children);
  }

  @Override
  public Object accept(Visitor visitor) {
    return visitor.visit(this);
  }

  /**
   * Each later step runs only while matches is still true, so the first element that fails skips
   * the rest. Sub-nodes gather in elements and reach accu only after the whole sequence has
   * succeeded.
   */
  public static Rule$extension_att parse(ParserContext context) {
    context.push("extension-att");
    int start = context.index;
    ArrayList < Rule > accu = new ArrayList < Rule > ();
    ArrayList < Rule > elements = new ArrayList < Rule > ();
    boolean matches = true;
    int p_1 = context.index;
    matches = false;
    int count_1 = 0;
    boolean moving_1 = true;
    int i_1 = 0;
    // The bound of 1 makes this an exact-one repetition, and count_1 ends at 1 only if the name
    // parsed.
    while (i_1 < 1 && moving_1 == true) {
      Rule e_1 = Rule$extension_att_name.parse(context);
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
    if (count_1 == 1) {
      matches = true;
    }
    if (matches == true) {
      matches = false;
      int count_2 = 0;
      boolean moving_2 = true;
      int i_2 = 0;
      while (i_2 < 1 && moving_2 == true) {
        Rule e_2 = Rule$SP.parse(context);
        if (e_2 != null) {
          moving_2 = true;
        } else {
          moving_2 = false;
        }
        if (moving_2 == true) {
          elements.add(e_2);
          count_2 ++;
        }
        i_2 ++;
      }
      if (count_2 == 1) {
        matches = true;
      }
    }
    if (matches == true) {
      matches = false;
      int count_3 = 0;
      boolean moving_3 = true;
      int i_3 = 0;
      while (i_3 < 1 && moving_3 == true) {
        Rule e_3 = Rule$extension_att_value.parse(context);
        if (e_3 != null) {
          moving_3 = true;
        } else {
          moving_3 = false;
        }
        if (moving_3 == true) {
          elements.add(e_3);
          count_3 ++;
        }
        i_3 ++;
      }
      if (count_3 == 1) {
        matches = true;
      }
    }
    if (matches == true) {
      accu.addAll(elements);
    } else {
      // On failure p_1 and start both hold the entry index, so the cursor ends up exactly where
      // the call began.
      context.index = p_1;
    }
    Rule$extension_att self = null;
    if (matches == true) {
      self = new Rule$extension_att(context.text.substring(start, context.index), accu);
    } else {
      context.index = start;
    }
    context.pop("extension-att", matches);
    return self;
  }

}
