/*
 * Starts fingerprint login on click. Without a valid stored user it shows a please-login-first
 * error and stops. Otherwise it builds a biometric prompt with localized texts, keeps it on the
 * fragment and starts authentication, passing the fragment in.
 */
package com.galrelia.smarthome.ui.openid

import android.view.View
import com.an.biometric.BiometricManager
import com.galrelia.smarthome.R

/**
 * finger print click listener
 */
internal class FingerPrintClickListener(private val fragment: LoginFragment) : View.OnClickListener {

  override fun onClick(v: View) {
    if (!fragment.isUserValidFinger()) {
      fragment.showError(fragment.getString(R.string.please_login_first))
      return
    }
    fragment.biometricManager = BiometricManager.BiometricBuilder(fragment.activity)
      .setTitle(fragment.getString(R.string.biometric_title))
      .setSubtitle(fragment.getString(R.string.biometric_subtitle))
      .setDescription(fragment.getString(R.string.biometric_description))
      .setNegativeButtonText(fragment.getString(R.string.biometric_negative_button_text))
      .build()
    fragment.biometricManager!!.authenticate(fragment)
  }
}
