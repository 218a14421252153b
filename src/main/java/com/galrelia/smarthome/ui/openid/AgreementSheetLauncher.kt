/*
 * Opens the agreement bottom sheet over the login fragment when called with a clicked view, using
 * the bottom-sheet dialog theme. Tapping the agree button sends the fragment on to registration.
 */
package com.galrelia.smarthome.ui.openid

import android.view.View
import androidx.fragment.app.DialogFragment
import com.galrelia.smarthome.R
import com.galrelia.smarthome.ui.login.BottomAgreementLayout

internal class AgreementSheetLauncher(private val fragment: LoginFragment) : (View) -> Unit {

  override fun invoke(view: View) {
    // Nothing is shown while the fragment has no fragment manager, for example when it is not
    // attached.
    fragment.fragmentManager?.let { fm ->
      BottomAgreementLayout.getInstance().apply {
        setStyle(
            DialogFragment.STYLE_NORMAL,
            R.style.BottomSheetDialogTheme
        )
        setListener(object :
            BottomAgreementLayout.OnBottomAgreementViewListener {

          override fun onViewCLick(view: View?) {
            // Only agreeing opens the registration; other clicks and outside touches are ignored.
            when (view?.id) {
              R.id.txt_agree -> {
                fragment.moveToRegister()
              }
            }
          }

          override fun onTouchOutSideDialog() {

          }
        })
      }.show(fm, "")
    }
  }
}
