/*
 * Empties the given EditText's current text in place when invoked.
 */
package com.galrelia.smarthome.ui.setting.favdevc

import android.widget.EditText

internal object ClearTextAction : (EditText) -> Unit {
    override fun invoke(editText: EditText) {
        editText.text.clear()
    }
}
