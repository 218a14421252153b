package com.galrelia.smarthome.ui.mode

import android.widget.EditText

// onViewCreated
private val AutoOfDeviceFragment.onViewCreatedClearAction: (EditText) -> Unit get() = { editText ->
    editText.text.clear()
}
