/*
 * On click, empties the text of the password field found under the root view; a missing field or
 * text does nothing.
 */
package com.galrelia.smarthome.ui.openid

import android.view.View
import com.galrelia.smarthome.R
import com.galrelia.smarthome.ui.login.InputPasswordLoginView

internal class ClearPasswordClickListener(private val rootView: View) : View.OnClickListener {

  override fun onClick(view: View) {
    (rootView.findViewById<InputPasswordLoginView>(R.id.textPassword))?.text
        ?.clear()
  }
}
