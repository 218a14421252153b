/*
 * A reusable function object that clears an EditText's current text in place.
 */
package com.galrelia.smarthome.ui.device.addble

import android.widget.EditText

internal object ClearEditTextAction : (EditText) -> Unit {
    override fun invoke(editText: EditText) {
        editText.text.clear()
    }
}
