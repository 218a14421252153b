/*
 * Parses an extension-identifier as one to five consecutive DIGIT nodes and stops at the first
 * position DIGIT rejects. Every matched digit becomes a child of the result node, whose text spans
 * all of them. If no digit matches at the entry position, the method returns null and the cursor
 * is unchanged.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$extension_identifier extends Rule {

  private Rule$extension_identifier(String text, ArrayList<Rule> children) {
    super(text, children);
  }

  @Override
  public Object accept(Visitor visitor) {
    return visitor.visit(this);
  }

  public static Rule$extension_identifier parse(ParserContext context) {
    context.push("extension-identifier");
    int start = context.index;
    ArrayList < Rule > accu = new ArrayList < Rule > ();
    ArrayList < Rule > elements = new ArrayList < Rule > ();
    boolean matches = false;
    int p_1 = context.index;
    int count_1 = 0;
    boolean moving_1 = true;
    int i_1 = 0;
    // The first loop demands the mandatory first DIGIT; if it fails, moving_1 is false and the
    // second loop never runs.
    while (i_1 < 1 && moving_1 == true) {
      Rule e_1 = Rule$DIGIT.parse(context);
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
    // This loop continues from i_1 = 1 up to i_1 = 4, adding at most four more digits. So if DIGIT
    // matches at seven positions in a row, only the first five are consumed and the rest stay for
    // the caller.
    while (i_1 < 5 && moving_1 == true) {
      Rule e_1 = Rule$DIGIT.parse(context);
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
    // count_1 lies between 0 and 5, and only 0 fails the rule.
    if (count_1 >= 1) {
      matches = true;
    }
    if (matches == true) {
      accu.addAll(elements);
    } else {
      context.index = p_1;
    }
    Rule$extension_identifier self = null;
    if (matches == true) {
      self = new Rule$extension_identifier(context.text.substring(start, context.index), accu);
    } else {
      context.index = start;
    }
    context.pop("extension-identifier", matches);
    return self;
  }

}
