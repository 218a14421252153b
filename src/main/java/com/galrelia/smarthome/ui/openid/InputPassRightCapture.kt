/*
 * When run, copies the password view's current right edge into the shared int holder so later code
 * can read it.
 */
package com.galrelia.smarthome.ui.openid

import com.galrelia.smarthome.ui.login.InputPasswordLoginView
import kotlin.jvm.internal.Ref

internal class InputPassRightCapture(
  private val view: InputPasswordLoginView,
  private val rightViewInputPass: Ref.IntRef
) : Runnable {

  override fun run() {
    rightViewInputPass.element = view.right
  }
}
