package com.galrelia.smarthome.ui.mode

import android.widget.EditText

object ClearEditTextAction : (EditText) -> Unit {
    override fun invoke(editText: EditText) {
        // A null text is skipped. clear() empties the existing Editable in place.
        editText.text?.clear()
    }

}
