/*
 * Parses an extmap attribute. It reads the literal "extmap:", an extension-identifier, an optional
 * "/" plus direction, an SP, an extension-name, and finally an optional SP plus
 * extension-attributes. Required steps are chained through matches, so the first one that fails
 * skips the rest and causes a null return. Each optional group collects its nodes in its own list
 * and merges them into elements only when the whole group matched. Otherwise the group rewinds its
 * own cursor without failing the rule. The result's children are the sub-nodes in input order, and
 * its text covers the full consumed span.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$extmap_attribute extends Rule {

  private Rule$extmap_attribute(String text, ArrayList<Rule> children) {
    super(text, children);
  }

  @Override
  public Object accept(Visitor visitor) {
    return visitor.visit(this);
  }

  public static Rule$extmap_attribute parse(ParserContext context) {
    context.push("extmap-attribute");
    int start = context.index;
    ArrayList < Rule > accu = new ArrayList < Rule > ();
    ArrayList < Rule > elements = new ArrayList < Rule > ();
    // Setting matches to true and then at once to false leaves the first required step starting as
    // unmatched, like every later required step.
    boolean matches = true;
    int p_1 = context.index;
    matches = false;
    int count_1 = 0;
    boolean moving_1 = true;
    int i_1 = 0;
    while (i_1 < 1 && moving_1 == true) {
      Rule e_1 = Terminal$StringValue.parse(context, "extmap:");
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
        // The identifier is parsed right after the colon of "extmap:", with nothing allowed
        // between them.
        Rule e_2 = Rule$extension_identifier.parse(context);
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
    // Optional group: matches is forced true and nothing inside the group clears it, so a missing
    // "/" direction never fails the rule.
    if (matches == true) {
      matches = true;
      boolean moving_3 = true;
      int count_3 = 0;
      int i_3 = 0;
      while (i_3 < 1 && moving_3 == true) {
        int p_2 = context.index;
        // elements_2 holds the "/" and direction nodes tentatively, so a "/" without a following
        // direction leaves no stray node in elements.
        ArrayList < Rule > elements_2 = new ArrayList < Rule > ();
        int p_3 = context.index;
        boolean matches_3 = false;
        int count_4 = 0;
        boolean moving_4 = true;
        int i_4 = 0;
        while (i_4 < 1 && moving_4 == true) {
          Rule e_3 = Terminal$StringValue.parse(context, "/");
          if (e_3 != null) {
            moving_4 = true;
          } else {
            moving_4 = false;
          }
          if (moving_4 == true) {
            elements_2.add(e_3);
            count_4 ++;
          }
          i_4 ++;
        }
        if (count_4 == 1) {
          matches_3 = true;
        }
        if (matches_3 == true) {
          matches_3 = false;
          int count_5 = 0;
          boolean moving_5 = true;
          int i_5 = 0;
          while (i_5 < 1 && moving_5 == true) {
            Rule e_4 = Rule$direction.parse(context);
            if (e_4 != null) {
              moving_5 = true;
            } else {
              moving_5 = false;
            }
            if (moving_5 == true) {
              elements_2.add(e_4);
              count_5 ++;
            }
            i_5 ++;
          }
          if (count_5 == 1) {
            matches_3 = true;
          }
        }
        if (matches_3 == true) {
          elements.addAll(elements_2);
        } else {
          // This rewinds to just before the "/" when direction fails. For input "extmap:1/"
          // followed by text that direction rejects, the "/" is given back, and the required SP
          // step is then tried at the "/".
          context.index = p_3;
        }
        // A pass counts only if the cursor moved, and moving_3 = count_3 > i_3 stops the loop
        // after a pass that consumed nothing. With a bound of 1 the loop ends after one pass
        // either way.
        if (context.index > p_2) {
          count_3 ++;
        }
        moving_3 = count_3 > i_3;
        i_3 ++;
      }
    }
    if (matches == true) {
      matches = false;
      int count_6 = 0;
      boolean moving_6 = true;
      int i_6 = 0;
      while (i_6 < 1 && moving_6 == true) {
        // After the optional group, the SP is required, so an identifier followed directly by
        // extension-name does not match.
        Rule e_5 = Rule$SP.parse(context);
        if (e_5 != null) {
          moving_6 = true;
        } else {
          moving_6 = false;
        }
        if (moving_6 == true) {
          elements.add(e_5);
          count_6 ++;
        }
        i_6 ++;
      }
      if (count_6 == 1) {
        matches = true;
      }
    }
    if (matches == true) {
      matches = false;
      int count_7 = 0;
      boolean moving_7 = true;
      int i_7 = 0;
      while (i_7 < 1 && moving_7 == true) {
        Rule e_6 = Rule$extension_name.parse(context);
        if (e_6 != null) {
          moving_7 = true;
        } else {
          moving_7 = false;
        }
        if (moving_7 == true) {
          elements.add(e_6);
          count_7 ++;
        }
        i_7 ++;
      }
      if (count_7 == 1) {
        matches = true;
      }
    }
    // Trailing optional group. If an SP matches but extension-attributes then fails, the cursor
    // rewinds to p_5, the SP is given back, and the rule ends right after extension-name.
    if (matches == true) {
      matches = true;
      boolean moving_8 = true;
      int count_8 = 0;
      int i_8 = 0;
      while (i_8 < 1 && moving_8 == true) {
        int p_4 = context.index;
        ArrayList < Rule > elements_4 = new ArrayList < Rule > ();
        int p_5 = context.index;
        boolean matches_5 = false;
        int count_9 = 0;
        boolean moving_9 = true;
        int i_9 = 0;
        while (i_9 < 1 && moving_9 == true) {
          Rule e_7 = Rule$SP.parse(context);
          if (e_7 != null) {
            moving_9 = true;
          } else {
            moving_9 = false;
          }
          if (moving_9 == true) {
            elements_4.add(e_7);
            count_9 ++;
          }
          i_9 ++;
        }
        if (count_9 == 1) {
          matches_5 = true;
        }
        if (matches_5 == true) {
          matches_5 = false;
          int count_10 = 0;
          boolean moving_10 = true;
          int i_10 = 0;
          while (i_10 < 1 && moving_10 == true) {
            Rule e_8 = Rule$extension_attributes.parse(context);
            if (e_8 != null) {
              moving_10 = true;
            } else {
              moving_10 = false;
            }
            if (moving_10 == true) {
              elements_4.add(e_8);
              count_10 ++;
            }
            i_10 ++;
          }
          if (count_10 == 1) {
            matches_5 = true;
          }
        }
        if (matches_5 == true) {
          elements.addAll(elements_4);
        } else {
          context.index = p_5;
        }
        if (context.index > p_4) {
          count_8 ++;
        }
        moving_8 = count_8 > i_8;
        i_8 ++;
      }
    }
    if (matches == true) {
      accu.addAll(elements);
    } else {
      // Any required step that fails rewinds the whole attempt, including optional groups that had
      // already matched.
      context.index = p_1;
    }
    Rule$extmap_attribute self = null;
    if (matches == true) {
      // The text runs from the entry index to wherever the last successful element or group left
      // the cursor.
      self = new Rule$extmap_attribute(context.text.substring(start, context.index), accu);
    } else {
      context.index = start;
    }
    context.pop("extmap-attribute", matches);
    return self;
  }

}
