/*
 * Static predicates that check emails, passwords, serial numbers, phone numbers, names and
 * descriptions. They combine length limits, precompiled regexes and a ban on Greek pi.
 */
package com.galrelia.smarthome.utils;

import java.util.regex.Pattern;

public class VerifyUtils {
    private static final int PASS_LENGTH_MIN = 8;
    private static final int PASS_LENGTH_MAX = 30;

    private static final int SERIAL_NUMBER_LENGTH_MIN = 12;

    /**
     * \w here is ASCII only, so names allow letters, digits, underscore, whitespace, dot and
     * comma; accented letters fail, and the empty string matches.
     */
    private static final Pattern namePattern = Pattern.compile("^([\\w\\s.,]*)$");

    private static final Pattern descriptionPattern = Pattern.compile("^([\\w\\s.,]*)$");

    /**
     * Lookaheads demand an uppercase letter, lowercase letter, digit and non-word char. Every char
     * must be a word char or one of $@!%*?&#., so "Abcdef1!" passes.
     */
    private static final Pattern passwordPattern = Pattern.compile("^(?=.*[A-Z])(?=.*[a-z])(?=.*\\d)(?=.*\\W)([\\w$@!%*?&#.]*)$");
    private static final Pattern emailPattern = Pattern.compile("^([\\w\\s$@!%*?&#.]*)$");
    private static final Pattern serialPattern = Pattern.compile("^[a-zA-Z0-9_.-]*$");

    public static boolean isEmailValid(String email) {
        Pattern EMAIL_ADDRESS
                = Pattern.compile(
                "^[a-zA-Z0-9_+&*-]+(?:\\." +
                        "[a-zA-Z0-9_+&*-]+)*@" +
                        "(?:[a-zA-Z0-9-]+\\.)+[a-z" +
                        "A-Z]{2,7}$");
        if (email == null) {
            return false;
        }
        return EMAIL_ADDRESS.matcher(email).matches() && emailPattern.matcher(email).matches();
    }

    /**
     * pass must be non-null; the length must be 8 to 30 inclusive.
     */
    public static boolean isPasswordValid(String pass) {
        return pass.length() >= PASS_LENGTH_MIN
                && pass.length() <= PASS_LENGTH_MAX
                && isMatchingPasswordRegex(pass)
                && !pass.contains(" ");
    }

    /***
     * check serial format valid ?
     * @return true if serial valid
     */
    public static boolean isSerialNumberFormat(String serial) {
        // Needs at least 12 chars, all letters, digits, underscore, dot or hyphen.
        return serial.length() >= SERIAL_NUMBER_LENGTH_MIN
                && isMatchingSerialNumberRegex(serial)
                && !serial.contains(" ");
    }

    public static boolean isPhoneNumberValid(String rawPhoneNumber) {
        // Accepts 0 plus 9 digits ("0912345678") or +84 plus 8 to 15 digits ("+84912345678").
        return rawPhoneNumber.matches("^[0][0-9]{9}$")
                || rawPhoneNumber.matches("^[+]84[0-9]{8,15}$");
    }

    private static boolean isMatchingPasswordRegex(String rawPass) {
        return passwordPattern.matcher(rawPass).matches() && isNotPiWord(rawPass);
    }

    private static boolean isNotPiWord(String source) {
        // Rejects lowercase and uppercase Greek pi anywhere in the text.
        return !source.contains("\u03C0") && !source.contains("\u03A0");
    }

    public static boolean isMatchingNameRegex(String rawName) {
        return namePattern.matcher(rawName).matches() && isNotPiWord(rawName);
    }

    public static boolean isMatchingDescriptionRegex(String rawName) {
        return descriptionPattern.matcher(rawName).matches() && isNotPiWord(rawName);
    }

    public static boolean isMatchingSerialNumberRegex(String serialNumber) {
        return serialPattern.matcher(serialNumber).matches();
    }
}
