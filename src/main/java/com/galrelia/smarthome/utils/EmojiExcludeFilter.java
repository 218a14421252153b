/*
 * Input filter that rejects a whole inserted chunk if any char in it is a surrogate half or an
 * OTHER_SYMBOL char. Returning "" drops the insertion, and null keeps it unchanged.
 */
package com.galrelia.smarthome.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Emoji filter
 */

public class EmojiExcludeFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        for (int index = start; index < end; index++) {
            final int type = Character.getType(source.charAt(index));
            if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                return "";
            }
        }
        return null;
    }
}
