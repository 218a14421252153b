/*
 * Parses an extension-name as exactly one URI and wraps the URI node as the single child of a node
 * holding the consumed text. A URI that fails to parse leaves context.index at its entry value and
 * yields null. Calls to push and pop mark the attempt with the rule name "extension-name" and its
 * outcome.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$extension_name extends Rule {

  private Rule$extension_name(String text, ArrayList<Rule> children) {
    super(text, children);
  }

  @Override
  public Object accept(Visitor visitor) {
    return visitor.visit(this);
  }

  public static Rule$extension_name parse(ParserContext context) {
    context.push("extension-name");
    int start = context.index;
    ArrayList < Rule > accu = new ArrayList < Rule > ();
    ArrayList < Rule > elements = new ArrayList < Rule > ();
    boolean matches = false;
    int p_1 = context.index;
    int count_1 = 0;
    boolean moving_1 = true;
    int i_1 = 0;
    while (i_1 < 1 && moving_1 == true) {
      Rule e_1 = Rule$URI.parse(context);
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
    // The count reaches 1 only when Rule$URI returned a node.
    if (count_1 == 1) {
      matches = true;
    }
    if (matches == true) {
      accu.addAll(elements);
    } else {
      context.index = p_1;
    }
    Rule$extension_name self = null;
    if (matches == true) {
      self = new Rule$extension_name(context.text.substring(start, context.index), accu);
    } else {
      context.index = start;
    }
    context.pop("extension-name", matches);
    return self;
  }

}
