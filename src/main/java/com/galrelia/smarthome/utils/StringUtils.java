/*
 * Static text helpers with no shared state. They strip Vietnamese accents, spell digits as
 * Vietnamese or English words, color TextView text with spans, give basic email and phone checks
 * and unwrap custom icon JSON.
 */
package com.galrelia.smarthome.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.widget.TextView;

import java.text.Normalizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
    /**
     * Removes accents from the text, turning Vietnamese characters into plain latin characters.
     */
    public static String unaccent(String text) {
        // NFD splits a letter such as ế into its base e plus combining marks, which the pattern
        // below removes; đ has no such decomposition, so convert maps it afterwards.
        String temp = Normalizer.normalize(text, Normalizer.Form.NFD);

        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        String returnString = pattern.matcher(temp).replaceAll("");
        return convert(returnString);
    }

    /**
     * Spells each digit as a toneless Vietnamese word. The words contain no digits, so later steps
     * never touch them. Longer numbers are spelled digit by digit: "12" gives "mothai", and 0
     * stays as it is.
     */
    public static String replaceNumToTextVn(String text) {
        // "10" must be replaced before its single digits are
        text = text.replaceAll("10", "muoi");
        text = text.replaceAll("1", "mot");
        text = text.replaceAll("2", "hai");
        text = text.replaceAll("3", "ba");
        text = text.replaceAll("4", "bon");
        text = text.replaceAll("5", "nam");
        text = text.replaceAll("6", "sau");
        text = text.replaceAll("7", "bay");
        text = text.replaceAll("8", "tam");
        text = text.replaceAll("9", "chin");
        return text;
    }

    /**
     * English twin of replaceNumToTextVn, with the same replacement order: "Room 12" gives "Room
     * onetwo".
     */
    public static String replaceNumToTextEn(String text) {
        // "10" must be replaced before its single digits are
        text = text.replaceAll("10", "ten");
        text = text.replaceAll("1", "one");
        text = text.replaceAll("2", "two");
        text = text.replaceAll("3", "three");
        text = text.replaceAll("4", "four");
        text = text.replaceAll("5", "five");
        text = text.replaceAll("6", "six");
        text = text.replaceAll("7", "seven");
        text = text.replaceAll("8", "eight");
        text = text.replaceAll("9", "nine");
        return text;
    }

    /**
     * Each pattern is a regex alternation, so every listed lowercase form collapses to its base
     * letter; đ reaches this step unchanged by the NFD strip.
     */
    private static String convert(String text) {
        text = text.replaceAll("à|á|ạ|ả|ã|â|ầ|ấ|ậ|ẩ|ẫ|ă|ằ|ắ|ặ|ẳ|ẵ", "a");
        text = text.replaceAll("è|é|ẹ|ẻ|ẽ|ê|ề|ế|ệ|ể|ễ", "e");
        text = text.replaceAll("ì|í|ị|ỉ|ĩ", "i");
        text = text.replaceAll("ò|ó|ọ|ỏ|õ|ô|ồ|ố|ộ|ổ|ỗ|ơ|ờ|ớ|ợ|ở|ỡ", "o");
        text = text.replaceAll("ù|ú|ụ|ủ|ũ|ư|ừ|ứ|ự|ử|ữ", "u");
        text = text.replaceAll("ỳ|ý|ỵ|ỷ|ỹ", "y");
        text = text.replaceAll("đ", "d");
        return text;
    }

    /**
     * Null or empty input is returned as is, so substring never gets a negative end; "abc" gives
     * "ab".
     */
    public static String removeLastCharacter(String text) {
        if (text == null || text.length() <= 0) {
            return text;
        }
        return text.substring(0, text.length() - 1);
    }

    /**
     * start and end are char offsets into txt, end exclusive, and must lie within 0..txt.length(),
     * or setSpan throws.
     */
    public static void setTextColorSpan(TextView tv, String txt, int start, int end, int color) {
        Spannable wordToSpan = new SpannableString(txt);
        wordToSpan.setSpan(new ForegroundColorSpan(color), start, end, 0);
        tv.setText(wordToSpan);
    }

    public static Spannable getColoredString(String text, int color) {
        Spannable spannable = new SpannableString(text);
        // Colors the whole text; SPAN_EXCLUSIVE_EXCLUSIVE keeps characters inserted later at
        // either edge out of the span.
        spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    public static boolean isEmailValid(String email) {

        String EMAIL_PATTERN = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        Pattern pattern = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);

        return matcher.matches();

    }

    public static boolean isValidPhoneNumber(String int_number) {

        // Length 10 to 12 inclusive is checked before the platform phone pattern; "0912345678" has
        // 10 chars and passes the length step.
        if (int_number.length() > 12 || int_number.length() < 10) {
            return false;
        } else {
            return Patterns.PHONE.matcher(int_number).matches();
        }
    }

    public static String capitalize(String str) {
        if (!TextUtils.isEmpty(str)) {
            // Only the first char changes: "hello world" gives "Hello world"; null or empty input
            // gives "".
            return Character.toUpperCase(str.charAt(0)) + str.substring(1);
        }
        return "";
    }

    /**
     * Custom icon data without the quotes and escapes it carries when it is sent as a JSON string
     * inside JSON: "{\"a\":1}" gives {"a":1}.
     */
    public static String getCustomIconsRaw(String customIcons) {
        // Trims first so surrounding spaces cannot hide the wrapping quotes.
        String raw = customIcons.trim();
        // length > 1 keeps a lone quote from reaching substring(1, 0), which would throw.
        if (raw.length() > 1 && raw.startsWith("\"") && raw.endsWith("\"")) {
            raw = raw.substring(1, raw.length() - 1);
        }
        // Plain text replace, not regex; escaped quotes are restored before doubled backslashes
        // are halved.
        return raw.replace("\\\"", "\"").replace("\\\\", "\\");
    }
}
