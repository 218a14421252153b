/*
 * Parses an extension-att-name as exactly one token. The resulting token node is the only child of
 * a new node whose text is the span the token consumed. If Rule$token returns null, context.index
 * goes back to its entry value and null is returned. The push and pop calls record the attempt
 * under this rule's name together with the result.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$extension_att_name extends Rule {

  private Rule$extension_att_name(String text, ArrayList<Rule> children) {
    super(text, children);
  }

  @Override
  public Object accept(Visitor visitor) {
    return visitor.visit(this);
  }

  public static Rule$extension_att_name parse(ParserContext context) {
    context.push("extension-att-name");
    int start = context.index;
    ArrayList < Rule > accu = new ArrayList < Rule > ();
    ArrayList < Rule > elements = new ArrayList < Rule > ();
    boolean matches = false;
    int p_1 = context.index;
    int count_1 = 0;
    boolean moving_1 = true;
    int i_1 = 0;
    // This loop makes a single pass, and count_1 becomes 1 only when the token parse returned a
    // node.
    while (i_1 < 1 && moving_1 == true) {
      Rule e_1 = Rule$token.parse(context);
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
      accu.addAll(elements);
    } else {
      context.index = p_1;
    }
    Rule$extension_att_name self = null;
    if (matches == true) {
      self = new Rule$extension_att_name(context.text.substring(start, context.index), accu);
    } else {
      context.index = start;
    }
    context.pop("extension-att-name", matches);
    return self;
  }

}
