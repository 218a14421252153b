/*
 * Parses a "1" followed by exactly two DIGIT elements and builds a node over the consumed text.
 * The digits are read by a counted repetition loop that adds each DIGIT straight into elms2 and
 * stops at the first one that fails. Any shortfall leaves matched false, and the index is rewound
 * to where the rule began.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$decimal_uchar_1xx
extends Rule
{
private Rule$decimal_uchar_1xx(String text, ArrayList<Rule> elements)
{
super(text, elements);
}

@Override
public Object accept(Visitor visitor)
{
return visitor.visit(this);
}
/**
 * Matches "1" followed by exactly two DIGITs. The "1" is given back if fewer than two digits
 * follow, so "12x" fails and leaves the index at the "1".
 */
public static Rule$decimal_uchar_1xx parse(ParserContext context)
{
context.push("decimal-uchar-1xx");

boolean matched;
int index1 = context.index;
ArrayList elms2 = new ArrayList();


matched = false;
{
ArrayList elms4 = new ArrayList();
int index4 = context.index;

int count;
for (count = 0; count < 1; ++count) {
Terminal$StringValue element = Terminal$StringValue.parse(context, "1");
if (element != null) {
elms4.add(element);
} else {
break;
}
}

if (count == 1) {
elms2.addAll(elms4);
matched = true;
} else {
context.index = index4;
}
}


if (matched) {
int loop7 = 0;
int count = 0;
boolean more = true;

// At most two iterations run; for "123" both DIGITs match and count ends at 2.
for (loop7 = 0; loop7 < 2 && more; ++loop7) {
int index7 = context.index;
ArrayList elms9 = new ArrayList();
int index9 = context.index;

int count9;
for (count9 = 0; count9 < 1; ++count9) {
Rule$DIGIT element = Rule$DIGIT.parse(context);
if (element != null) {
elms9.add(element);
} else {
break;
}
}

if (count9 == 1) {
elms2.addAll(elms9);
} else {
context.index = index9;
}

// A digit is counted only if the index moved, so a failed DIGIT, which rewinds to index9, adds
// nothing.
if (context.index > index7) { // has a match
++count;
}

// count exceeds loop7 only while every iteration so far has matched, so one missing digit sets
// more to false and ends the loop.
more = count > loop7;
}

// repetition bounded to the two required digits
for (loop7 = 0; more && count < 2; ++loop7) {
int index7 = context.index;
ArrayList elms9 = new ArrayList();
int index9 = context.index;

int count9;
for (count9 = 0; count9 < 1; ++count9) {
Rule$DIGIT element = Rule$DIGIT.parse(context);
if (element != null) {
elms9.add(element);
} else {
break;
}
}

if (count9 == 1) {
elms2.addAll(elms9);
} else {
context.index = index9;
}

if (context.index > index7) { // has a match
++count;
}

more = count > loop7;
}

// With count 1 the one matched DIGIT is already in elms2, but it is discarded because no node is
// built when matched is false.
matched = count >= 2;
}


Rule$decimal_uchar_1xx element10 = null;
if (matched) {
element10 = new Rule$decimal_uchar_1xx(context.text.substring(index1, context.index), elms2);
} else {
context.index = index1;
}

context.pop("decimal-uchar-1xx", matched);
return element10;
}
}
