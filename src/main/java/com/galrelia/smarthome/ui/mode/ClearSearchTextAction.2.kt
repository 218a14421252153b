package com.galrelia.smarthome.ui.mode

import android.widget.EditText

/**
 * Empties the EditText's existing Editable in place.
 */
object ClearSearchTextAction : Function1<EditText, Unit> {
    override fun invoke(editText: EditText) {
        editText.text.clear()
    }
}
