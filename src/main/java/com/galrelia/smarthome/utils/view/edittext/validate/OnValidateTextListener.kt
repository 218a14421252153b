/*
 * Groups a nested callback whose single method receives the changed text as a String.
 */
package com.galrelia.smarthome.utils.view.edittext.validate

interface OnValidateTextListener {
    interface OnTextChanged {
        fun onChanged(text: String)
    }
}
