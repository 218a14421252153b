/*
 * Function object that empties an EditText's current text in place.
 */
package com.galrelia.smarthome.ui.mode

import android.widget.EditText

object ClearEditTextAction : (EditText) -> Unit {

    override fun invoke(editText: EditText) {
        editText.text.clear()
    }
}
