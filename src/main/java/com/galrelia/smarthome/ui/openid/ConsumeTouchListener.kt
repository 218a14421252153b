/*
 * Reports every touch as handled, so the view it is set on swallows all touches.
 */
package com.galrelia.smarthome.ui.openid

import android.view.MotionEvent
import android.view.View

internal object ConsumeTouchListener : View.OnTouchListener {

  override fun onTouch(
    view: View,
    event: MotionEvent
  ): Boolean {
    return true
  }
}
