package com.galrelia.smarthome.ui.openid

import android.view.View

/**
 * No op view action
 */
internal object NoOpViewAction : (View) -> Unit {

  /**
   * Ignores the view; this is a (View) -> Unit that does nothing.
   */
  override fun invoke(view: View) {

  }
}
