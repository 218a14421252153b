/*
 * Parses a decimal value as an ordered choice: the 25x, 2xx and 1xx sub-rules, then a POS_DIGIT
 * followed by a DIGIT, then a lone DIGIT. Each alternative is tried from the same start index only
 * while nothing has matched. Its elements are merged into elms2 on success, and a failed
 * alternative rewinds context.index. The first success ends the search, so alternatives that
 * consume more input must stay ahead of shorter ones. Returns a node for the consumed text, or
 * null with the index restored.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$decimal_uchar
extends Rule
{
private Rule$decimal_uchar(String text, ArrayList<Rule> elements)
{
super(text, elements);
}

@Override
public Object accept(Visitor visitor)
{
return visitor.visit(this);
}
public static Rule$decimal_uchar parse(ParserContext context)
{
context.push("decimal-uchar");

boolean matched;
int index1 = context.index;
ArrayList elms2 = new ArrayList();


matched = false;
{
ArrayList elms4 = new ArrayList();
int index4 = context.index;

int count;
for (count = 0; count < 1; ++count) {
Rule$decimal_uchar_25x element = Rule$decimal_uchar_25x.parse(context);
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


if (!matched) {
ArrayList elms6 = new ArrayList();
int index6 = context.index;

int count;
for (count = 0; count < 1; ++count) {
Rule$decimal_uchar_2xx element = Rule$decimal_uchar_2xx.parse(context);
if (element != null) {
elms6.add(element);
} else {
break;
}
}

if (count == 1) {
elms2.addAll(elms6);
matched = true;
} else {
context.index = index6;
}
}


if (!matched) {
ArrayList elms9 = new ArrayList();
int index9 = context.index;

int count;
for (count = 0; count < 1; ++count) {
Rule$decimal_uchar_1xx element = Rule$decimal_uchar_1xx.parse(context);
if (element != null) {
elms9.add(element);
} else {
break;
}
}

if (count == 1) {
elms2.addAll(elms9);
matched = true;
} else {
context.index = index9;
}
}


if (!matched) {
ArrayList group10 = new ArrayList();
int index10 = context.index;

int count;
for (count = 0; count < 1; ++count) {
Rule$POS_DIGIT element = Rule$POS_DIGIT.parse(context);
if (element != null) {
group10.add(element);
} else {
break;
}
}
// POS_DIGIT must be followed by a DIGIT; if it is not, index10 undoes the POS_DIGIT so the
// lone-DIGIT alternative can take that character again.
matched = count == 1;

if (matched) {
for (count = 0; count < 1; ++count) {
Rule$DIGIT element = Rule$DIGIT.parse(context);
if (element != null) {
group10.add(element);
} else {
break;
}
}
matched = count == 1;
}

if (matched) {
elms2.addAll(group10);
} else {
context.index = index10;
}
}


if (!matched) {
ArrayList group16 = new ArrayList();
int index16 = context.index;

int count;
for (count = 0; count < 1; ++count) {
Rule$DIGIT element = Rule$DIGIT.parse(context);
if (element != null) {
group16.add(element);
} else {
break;
}
}

matched = count == 1;
if (matched) {
elms2.addAll(group16);
} else {
context.index = index16;
}
}


// elms2 holds only the elements of the winning alternative, since failed alternatives never merge
// their lists.
Rule$decimal_uchar element17 = null;
if (matched) {
element17 = new Rule$decimal_uchar(context.text.substring(index1, context.index), elms2);
} else {
context.index = index1;
}

context.pop("decimal-uchar", matched);
return element17;
}
}
