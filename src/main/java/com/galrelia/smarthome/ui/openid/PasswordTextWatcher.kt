/*
 * Keeps the password field's right padding and the delete button in step with the text. The
 * padding comes from two int holders that other code fills with right edges; until they are
 * filled, both hold 0 and the padding is 0.
 */
package com.galrelia.smarthome.ui.openid

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.ui.login.InputPasswordLoginView
import kotlin.jvm.internal.Ref

class PasswordTextWatcher(
  private val passwordView: InputPasswordLoginView,
  private val fragment: LoginFragment,
  private val rightViewInputPass: Ref.IntRef,
  private val rightViewDelPass: Ref.IntRef,
  private val rootView: View
) : TextWatcher {

  override fun beforeTextChanged(
    s: CharSequence,
    start: Int,
    count: Int,
    after: Int
  ) {

  }


  override fun onTextChanged(
    s: CharSequence,
    start: Int,
    before: Int,
    count: Int
  ) {

  }


  override fun afterTextChanged(s: Editable?) {
    // For example, a field right edge of 1000 and an icon right edge of 900 give a right padding
    // of 100.
    val paddingRight = rightViewInputPass.element - rightViewDelPass.element
    passwordView.setPadding(
        passwordView.paddingLeft,
        passwordView.paddingTop, paddingRight
        , passwordView.paddingBottom
    )
    // Null text counts as empty; INVISIBLE keeps the button's layout space, so the padding math
    // above stays valid.
    if ((s?.length ?: 0) > 0) {
      (rootView.findViewById<AppCompatImageView?>(R.id.login_two_frag_btn_delete_password))
          ?.visibility =
          View.VISIBLE
    } else {
      (rootView.findViewById<AppCompatImageView?>(R.id.login_two_frag_btn_delete_password))
          ?.visibility =
          View.INVISIBLE
    }
  }
}
