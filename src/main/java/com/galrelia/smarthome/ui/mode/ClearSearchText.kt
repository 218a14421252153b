/*
 * Empties the EditText's text in place through its Editable's clear().
 */
package com.galrelia.smarthome.ui.mode

import android.widget.EditText

internal fun clearSearchText(editText: EditText) {
    editText.text.clear()
}
