package com.galrelia.smarthome.ui.login

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputEditText

/**
 * The password field of the login, change-password and camera Wi-Fi screens (fragment_login_two,
 * fragment_change_password, camera_change_wifi_fragment): an edit text whose input is hidden.
 */
class InputPasswordLoginView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TextInputEditText(context, attrs) {

    init {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }
}
