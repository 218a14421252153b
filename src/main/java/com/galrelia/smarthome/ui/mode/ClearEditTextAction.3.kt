package com.galrelia.smarthome.ui.mode

import android.widget.EditText

/**
 * Clears the text the same way ClearSearchTextAction does.
 */
object ClearEditTextAction : Function1<EditText, Unit> {
    override fun invoke(editText: EditText) {
        editText.text.clear()
    }
}
