/*
 * Stateless function object that empties the given EditText's current text in place.
 */
package com.galrelia.smarthome.ui.mode

import android.widget.EditText

object ClearSearchTextAction : (EditText) -> Unit {
    override fun invoke(editText: EditText) {
        editText.text.clear()
    }
}
