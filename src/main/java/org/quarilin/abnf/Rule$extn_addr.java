/*
 * Parses an extn-addr as exactly one non-ws-string. The resulting node is the only child of a new
 * node whose text is the span consumed. If non-ws-string fails, the method returns null with
 * context.index restored to its entry value, and push/pop record the attempt and its outcome under
 * the rule name.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$extn_addr extends Rule {

  private Rule$extn_addr(String text, ArrayList<Rule> children) {
    super(text, children);
  }

  @Override
  public Object accept(Visitor visitor) {
    return visitor.visit(this);
  }

  public static Rule$extn_addr parse(ParserContext context) {
    context.push("extn-addr");
    int start = context.index;
    ArrayList < Rule > accu = new ArrayList < Rule > ();
    ArrayList < Rule > elements = new ArrayList < Rule > ();
    boolean matches = false;
    int p_1 = context.index;
    int count_1 = 0;
    boolean moving_1 = true;
    int i_1 = 0;
    while (i_1 < 1 && moving_1 == true) {
      Rule e_1 = Rule$non_ws_string.parse(context);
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
    // A single-pass loop means count_1 is either 0 or 1.
    if (count_1 == 1) {
      matches = true;
    }
    if (matches == true) {
      accu.addAll(elements);
    } else {
      context.index = p_1;
    }
    Rule$extn_addr self = null;
    if (matches == true) {
      self = new Rule$extn_addr(context.text.substring(start, context.index), accu);
    } else {
      context.index = start;
    }
    context.pop("extn-addr", matches);
    return self;
  }

}
