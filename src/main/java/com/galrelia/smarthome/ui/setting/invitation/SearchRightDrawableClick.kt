/*
 * Clears all text in the EditText it is invoked with.
 */
package com.galrelia.smarthome.ui.setting.invitation

import android.widget.EditText

internal object SearchRightDrawableClick : (EditText) -> Unit {
    override fun invoke(editText: EditText) {
        editText.text.clear()
    }
}
