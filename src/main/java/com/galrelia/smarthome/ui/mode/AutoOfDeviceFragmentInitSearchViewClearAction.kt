package com.galrelia.smarthome.ui.mode

import android.widget.EditText

// initSearchView
private val AutoOfDeviceFragment.initSearchViewClearAction: (EditText) -> Unit get() = { editText ->
    editText.text.clear()
}
