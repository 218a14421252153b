/*
 * A function object that empties an EditText's text in place.
 */
package com.galrelia.smarthome.ui.setting.invitation

import android.widget.EditText

object ClearEditText : (EditText) -> Unit {
    override fun invoke(view: EditText) {
        view.text.clear()
    }
}
