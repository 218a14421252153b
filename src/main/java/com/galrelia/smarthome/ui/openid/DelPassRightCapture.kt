/*
 * When run, copies the image view's current right edge into the shared int holder so later code
 * can read it.
 */
package com.galrelia.smarthome.ui.openid

import androidx.appcompat.widget.AppCompatImageView
import kotlin.jvm.internal.Ref

internal class DelPassRightCapture(
  private val view: AppCompatImageView,
  private val rightViewDelPass: Ref.IntRef
) : Runnable {

  override fun run() {
    rightViewDelPass.element = view.right
  }
}
