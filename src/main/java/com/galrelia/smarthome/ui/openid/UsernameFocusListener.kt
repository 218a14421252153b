/*
 * Shows the username hint and the soft keyboard while the username field has focus, and clears the
 * hint when focus leaves.
 */
package com.galrelia.smarthome.ui.openid

import android.view.View
import com.google.android.material.textfield.TextInputEditText
import com.galrelia.smarthome.R
import com.galrelia.smarthome.utils.AppUtils

internal class UsernameFocusListener(
  private val editText: TextInputEditText,
  private val fragment: LoginFragment
) : View.OnFocusChangeListener {

  override fun onFocusChange(
    view: View,
    hasFocus: Boolean
  ) {
    if (hasFocus) {
      editText.hint = fragment.getString(R.string.urs_hint)
    } else {
      editText.hint = ""
      // On blur the text is set again from a plain-string copy of itself, which drops any spans
      // and notifies the field's text watchers.
      editText.setText(
          StringBuilder().append(
              editText
                  .text
          )
              .toString()
      )
    }
    // The keyboard is shown only when the field gains focus.
    if (hasFocus) {
      AppUtils.showSoftKeyboard(
          fragment.activity,
          editText
      )
    }
  }
}
