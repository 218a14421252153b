/*
 * Parses a fingerprint attribute. It reads the literal "fingerprint", a ":", a hash-func, an SP,
 * and then a fingerprint, strictly in that order with nothing optional. Each step runs only while
 * every earlier step has matched, and the sub-nodes are collected in elements. They are copied
 * into the result as its five children only on full success, and the node's text spans the whole
 * input consumed. Any failure rewinds context.index to the entry position and returns null, and
 * push/pop record the attempt with the rule name and its outcome.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$fingerprint_attribute extends Rule {

  private Rule$fingerprint_attribute(String text, ArrayList<Rule> children) {
    super(text, children);
  }

  @Override
  public Object accept(Visitor visitor) {
    return visitor.visit(this);
  }

  public static Rule$fingerprint_attribute parse(ParserContext context) {
    context.push("fingerprint-attribute");
    int start = context.index;
    ArrayList < Rule > accu = new ArrayList < Rule > ();
    ArrayList < Rule > elements = new ArrayList < Rule > ();
    boolean matches = false;
    int p_1 = context.index;
    int count_1 = 0;
    boolean moving_1 = true;
    int i_1 = 0;
    while (i_1 < 1 && moving_1 == true) {
      Rule e_1 = Terminal$StringValue.parse(context, "fingerprint");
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
        // The colon is a separate literal directly after "fingerprint", so no space may come
        // between them.
        Rule e_2 = Terminal$StringValue.parse(context, ":");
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
        // If hash-func fails, matches stays false, and the SP and fingerprint steps are skipped
        // entirely.
        Rule e_3 = Rule$hash_func.parse(context);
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
      matches = false;
      int count_4 = 0;
      boolean moving_4 = true;
      int i_4 = 0;
      while (i_4 < 1 && moving_4 == true) {
        Rule e_4 = Rule$SP.parse(context);
        if (e_4 != null) {
          moving_4 = true;
        } else {
          moving_4 = false;
        }
        if (moving_4 == true) {
          elements.add(e_4);
          count_4 ++;
        }
        i_4 ++;
      }
      if (count_4 == 1) {
        matches = true;
      }
    }
    if (matches == true) {
      matches = false;
      int count_5 = 0;
      boolean moving_5 = true;
      int i_5 = 0;
      while (i_5 < 1 && moving_5 == true) {
        // A fingerprint that matches only its leading HEXDIG pair still succeeds here. The
        // attribute then ends after that pair, leaving any unconsumed suffix to the caller.
        Rule e_5 = Rule$fingerprint.parse(context);
        if (e_5 != null) {
          moving_5 = true;
        } else {
          moving_5 = false;
        }
        if (moving_5 == true) {
          elements.add(e_5);
          count_5 ++;
        }
        i_5 ++;
      }
      if (count_5 == 1) {
        matches = true;
      }
    }
    if (matches == true) {
      accu.addAll(elements);
    } else {
      // The hash-func and literals consumed before a later failure are discarded by this rewind,
      // and their nodes never reach accu.
      context.index = p_1;
    }
    Rule$fingerprint_attribute self = null;
    if (matches == true) {
      self = new Rule$fingerprint_attribute(context.text.substring(start, context.index), accu);
    } else {
      context.index = start;
    }
    context.pop("fingerprint-attribute", matches);
    return self;
  }

}
