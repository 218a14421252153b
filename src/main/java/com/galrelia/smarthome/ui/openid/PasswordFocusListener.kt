/*
 * Shows the password hint and opens the soft keyboard while the password field has focus. When
 * focus leaves, it clears the hint so an empty field stays blank.
 */
package com.galrelia.smarthome.ui.openid

import android.view.View
import com.galrelia.smarthome.R
import com.galrelia.smarthome.ui.login.InputPasswordLoginView
import com.galrelia.smarthome.utils.AppUtils
import kotlin.jvm.internal.Ref

internal class PasswordFocusListener(
  private val passwordView: InputPasswordLoginView,
  private val fragment: LoginFragment,
  private val rightViewInputPass: Ref.IntRef,
  private val rightViewDelPass: Ref.IntRef,
  private val rootView: View
) : View.OnFocusChangeListener {

  override fun onFocusChange(
    view: View,
    hasFocus: Boolean
  ) {
    if (hasFocus) {
      passwordView.hint = fragment.getString(R.string.pass)
    } else {
      // An empty hint means the blurred empty field shows no placeholder text.
      passwordView.hint = ""
    }
    // The keyboard is shown only when the field gains focus.
    if (hasFocus) {
      AppUtils.showSoftKeyboard(
          fragment.activity,
          passwordView
      )
    }
  }
}
