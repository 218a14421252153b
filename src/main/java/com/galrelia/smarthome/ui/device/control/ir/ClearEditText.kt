/*
 * Holds a private lambda that empties the current text of an EditText.
 */
package com.galrelia.smarthome.ui.device.control.ir

import android.widget.EditText

private val clearEditText: (EditText) -> Unit = { editText -> editText.text.clear() }
