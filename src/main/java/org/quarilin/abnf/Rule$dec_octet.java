/*
 * Parses one decimal octet as an ordered choice of five alternatives, each a sequence of string,
 * numeric-range and DIGIT matches. Every alternative records its start index and elements in a
 * local list. It merges that list into elms2 only on full success, and otherwise rewinds
 * context.index so the next alternative starts from the same place. The first alternative that
 * succeeds wins, with no further backtracking, so "256" fails the first two and then matches "25"
 * through the fourth, leaving the "6" unread. On success a node holding the consumed text is
 * returned; otherwise null is returned and the index is back at its start.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$dec_octet
extends Rule
{
private Rule$dec_octet(String text, ArrayList<Rule> elements)
{
super(text, elements);
}

@Override
public Object accept(Visitor visitor)
{
return visitor.visit(this);
}
public static Rule$dec_octet parse(ParserContext context)
{
context.push("dec-octet");

boolean matched;
// Start of the whole rule, used both for the node's text and to rewind when no alternative
// matches.
int index1 = context.index;
ArrayList elms2 = new ArrayList();

// "25" %x30-35
// Longest forms first: tried the other way round, "192" would end after its "1".
matched = false;
if (!matched) {
ArrayList group36 = new ArrayList();
int index36 = context.index;

int count;
count = 0;
while (count < 1) {
Terminal$StringValue element = Terminal$StringValue.parse(context, "25");
if (element != null) {
group36.add(element);
 ++count;
continue;
} else {
break;
}
}
// Both parts of a sequence must reach their exact count; a "25" with no following digit from 0 to
// 5 leaves matched false, and index36 restores the position before the "2".
matched = count == 1;

if (matched) {
count = 0;
while (count < 1) {
Terminal$NumericValue element = Terminal$NumericValue.parse(context, "%x30-35", "[\\x30-\\x35]", 1);
if (element != null) {
group36.add(element);
 ++count;
continue;
} else {
break;
}
}
matched = count == 1;
}

if (matched) {
elms2.addAll(group36);
} else {
context.index = index36;
}
}


// "2" %x30-34 DIGIT
if (!matched) {
// Runs only when the first alternative failed; for "249" it takes "2", then "4" from the range
// %x30-34 ('0' to '4'), then "9" as a DIGIT.
ArrayList elms20 = new ArrayList();
int index20 = context.index;

int count;
for (count = 0; count < 1; ++count) {
Terminal$StringValue element = Terminal$StringValue.parse(context, "2");
if (element != null) {
elms20.add(element);
} else {
break;
}
}
matched = count == 1;

if (matched) {
for (count = 0; count < 1; ++count) {
Terminal$NumericValue element = Terminal$NumericValue.parse(context, "%x30-34", "[\\x30-\\x34]", 1);
if (element != null) {
elms20.add(element);
} else {
break;
}
}
matched = count == 1;
}

if (matched) {
for (count = 0; count < 1; ++count) {
Rule$DIGIT element = Rule$DIGIT.parse(context);
if (element != null) {
elms20.add(element);
} else {
break;
}
}
matched = count == 1;
}

if (matched) {
elms2.addAll(elms20);
} else {
context.index = index20;
}
}

// "1" 2DIGIT
if (!matched) {
ArrayList elms13 = new ArrayList();
int index13 = context.index;

int count;
for (count = 0; count < 1; ++count) {
Terminal$StringValue element = Terminal$StringValue.parse(context, "1");
if (element != null) {
elms13.add(element);
} else {
break;
}
}
matched = count == 1;

if (matched) {
// Exactly two DIGITs must follow the "1"; for "1x" the loop breaks at count 1 and the alternative
// fails.
for (count = 0; count < 2; ++count) {
Rule$DIGIT element = Rule$DIGIT.parse(context);
if (element != null) {
elms13.add(element);
} else {
break;
}
}
matched = count == 2;
}

if (matched) {
elms2.addAll(elms13);
} else {
context.index = index13;
}
}

// %x31-39 DIGIT
if (!matched) {
ArrayList elms6 = new ArrayList();
int index6 = context.index;

int count;
for (count = 0; count < 1; ++count) {
// The leading digit is 1 to 9, so "07" does not match here and falls through to the single DIGIT,
// which consumes only the "0".
Terminal$NumericValue element = Terminal$NumericValue.parse(context, "%x31-39", "[\\x31-\\x39]", 1);
if (element != null) {
elms6.add(element);
} else {
break;
}
}
matched = count == 1;

if (matched) {
for (count = 0; count < 1; ++count) {
Rule$DIGIT element = Rule$DIGIT.parse(context);
if (element != null) {
elms6.add(element);
} else {
break;
}
}
matched = count == 1;
}

if (matched) {
elms2.addAll(elms6);
} else {
context.index = index6;
}
}

// DIGIT
if (!matched) {
ArrayList elms4 = new ArrayList();
int index4 = context.index;

int count;
for (count = 0; count < 1; ++count) {
Rule$DIGIT element = Rule$DIGIT.parse(context);
if (element != null) {
elms4.add(element);
} else {
break;
}
}

// This last alternative sets matched only on success, so matched stays false from the earlier
// alternatives when not even one DIGIT is present.
if (count == 1) {
elms2.addAll(elms4);
matched = true;
} else {
context.index = index4;
}
}

Rule$dec_octet element1 = null;
if (matched) {
element1 = new Rule$dec_octet(context.text.substring(index1, context.index), elms2);
} else {
context.index = index1;
}

// pop receives the same name given to push, together with whether the rule matched.
context.pop("dec-octet", matched);
return element1;
}
}
