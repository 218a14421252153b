/*
 * Parses "2", then "5", then one character from "0" to "5", producing a node over the three
 * consumed characters. Each step runs only if the previous one matched. The last step tries the
 * six single-character strings in turn inside a one-pass loop and takes the first that succeeds.
 * Whether that step matched is judged by whether the index advanced, and any failure rewinds
 * context.index to the start so the caller can try another alternative.
 */
package org.quarilin.abnf;

import java.util.ArrayList;

public final class Rule$decimal_uchar_25x
extends Rule
{
private Rule$decimal_uchar_25x(String text, ArrayList<Rule> elements)
{
super(text, elements);
}

@Override
public Object accept(Visitor visitor)
{
return visitor.visit(this);
}
public static Rule$decimal_uchar_25x parse(ParserContext context)
{
context.push("decimal-uchar-25x");

boolean matched;
int index1 = context.index;
ArrayList elms2 = new ArrayList();


matched = false;
{
ArrayList elms4 = new ArrayList();
int index4 = context.index;

int count;
for (count = 0; count < 1; ++count) {
Terminal$StringValue element = Terminal$StringValue.parse(context, "2");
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

int count = 0;
while (count < 1) {
// The "5" is added straight to elms2 rather than to a group; on failure the rule is abandoned and
// elms2 is dropped, so no partial list reaches a node.
Terminal$StringValue element = Terminal$StringValue.parse(context, "5");
if (element != null) {
elms2.add(element);
 ++count;
continue;
} else {
break;
}
}

matched = count == 1;
}


if (matched) {
int loop6 = 0;
int count = 0;

for (loop6 = 0; loop6 < 1; ++loop6) {
int index6 = context.index;
ArrayList elms8 = new ArrayList();
int index8 = context.index;


int count8 = 0;
while (count8 < 1) {
Terminal$StringValue element = Terminal$StringValue.parse(context, "0");
if (element != null) {
elms8.add(element);
 ++count8;
continue;
} else {
break;
}
}

boolean temp10;
// temp10 tracks whether one of "0" to "5" has matched yet; each later alternative runs only while
// it is false, so "253" stops at the "3" branch.
temp10 = count8 == 1;
if (temp10) {
elms2.addAll(elms8);
} else {
context.index = index8;
}

if (!temp10) {
ArrayList elms11 = new ArrayList();
int index11 = context.index;


count8 = 0;
while (count8 < 1) {
Terminal$StringValue element = Terminal$StringValue.parse(context, "1");
if (element != null) {
elms11.add(element);
 ++count8;
continue;
} else {
break;
}
}

temp10 = count8 == 1;
if (temp10) {
elms2.addAll(elms11);
} else {
context.index = index11;
}
}

if (!temp10) {
ArrayList elms14 = new ArrayList();
int index14 = context.index;


count8 = 0;
while (count8 < 1) {
Terminal$StringValue element = Terminal$StringValue.parse(context, "2");
if (element != null) {
elms14.add(element);
 ++count8;
continue;
} else {
break;
}
}

temp10 = count8 == 1;
if (temp10) {
elms2.addAll(elms14);
} else {
context.index = index14;
}
}

if (!temp10) {
ArrayList elms17 = new ArrayList();
int index17 = context.index;


count8 = 0;
while (count8 < 1) {
Terminal$StringValue element = Terminal$StringValue.parse(context, "3");
if (element != null) {
elms17.add(element);
 ++count8;
continue;
} else {
break;
}
}

temp10 = count8 == 1;
if (temp10) {
elms2.addAll(elms17);
} else {
context.index = index17;
}
}

if (!temp10) {
ArrayList elms20 = new ArrayList();
int index20 = context.index;


count8 = 0;
while (count8 < 1) {
Terminal$StringValue element = Terminal$StringValue.parse(context, "4");
if (element != null) {
elms20.add(element);
 ++count8;
continue;
} else {
break;
}
}

temp10 = count8 == 1;
if (temp10) {
elms2.addAll(elms20);
} else {
context.index = index20;
}
}

if (!temp10) {
ArrayList elms23 = new ArrayList();
int index23 = context.index;


count8 = 0;
while (count8 < 1) {
Terminal$StringValue element = Terminal$StringValue.parse(context, "5");
if (element != null) {
elms23.add(element);
 ++count8;
continue;
} else {
break;
}
}

// The last alternative does not update temp10; its success is seen only through the index check
// below.
if (count8 == 1) {
elms2.addAll(elms23);
} else {
context.index = index23;
}
}

// For "256", none of "0" to "5" matches the "6", so the index stays at index6, count stays 0, and
// the rule fails and rewinds to index1 before the "2".
if (context.index > index6) { // has a match
++count;
}
}

matched = count == 1;
}


Rule$decimal_uchar_25x element24 = null;
if (matched) {
element24 = new Rule$decimal_uchar_25x(context.text.substring(index1, context.index), elms2);
} else {
context.index = index1;
}

context.pop("decimal-uchar-25x", matched);
return element24;
}
}
