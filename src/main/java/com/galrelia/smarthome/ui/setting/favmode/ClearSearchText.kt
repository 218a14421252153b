/*
 * A function object that empties the given EditText's text in place.
 */
package com.galrelia.smarthome.ui.setting.favmode

import android.widget.EditText

object ClearSearchText : (EditText) -> Unit {
    override fun invoke(editText: EditText) {
        editText.text.clear()
    }
}
