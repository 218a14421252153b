/*
 * Lets an EditText's text be cleared by calling this object as a function.
 */
package com.galrelia.smarthome.ui.automation

import android.widget.EditText

internal object ClearEditTextAction: (EditText) -> Unit {
    override fun invoke(editText: EditText) = editText.text.clear()
}
