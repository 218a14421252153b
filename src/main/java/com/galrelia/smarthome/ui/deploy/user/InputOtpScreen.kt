/*
 * Collects a six-character verification code for the handover and passes it to the viewmodel on
 * confirm. The confirm button is enabled and fully opaque only while the field holds six
 * characters, and dimmed to half alpha otherwise; the header back button returns to the previous
 * fragment.
 */
package com.galrelia.smarthome.ui.deploy.user

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.galrelia.smarthome.R
import unnamed.BaseUserReceiveScreen
import unnamed.BaseUserReceiveScreen.ScreenType

interface InputOtpScreen : BaseUserReceiveScreen {

    fun openInputOtpScreen() {
        // The lambda parameter named binding shadows the interface's binding, so inside this block
        // binding means screenInputOtp.
        binding.screenInputOtp.let { binding ->
            binding.root.visibility = View.VISIBLE
            binding.loHeader.setHeaderTitle(mContext.resources.getString(R.string.verification_code))
            binding.loHeader.btnBack.setOnClickListener {
                gotoScreen(ScreenType.BACK_TO_PREV_FRAGMENT)
            }

            // The field is emptied on open, so the length check below leaves the button disabled
            // at the start.
            binding.loEnterOtp.otpView.setText("")
            if (binding.loEnterOtp.otpView.text?.length == 6) {
                binding.loGreenBottomBtn.button.isEnabled = true
                binding.loGreenBottomBtn.button.alpha = 1f
            } else {
                binding.loGreenBottomBtn.button.alpha = 0.5f
                binding.loGreenBottomBtn.button.isEnabled = false
            }

            binding.loEnterOtp.otpView.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                }

                // Length is rechecked on every edit, so deleting a character after completion
                // disables the button again; for example, six characters enable it and five dim
                // it.
                override fun afterTextChanged(s: Editable?) {
                    if (s?.length == 6) {
                        binding.loGreenBottomBtn.button.isEnabled = true
                        binding.loGreenBottomBtn.button.alpha = 1f
                    } else {
                        binding.loGreenBottomBtn.button.alpha = 0.5f
                        binding.loGreenBottomBtn.button.isEnabled = false
                    }
                }

            })

            // The completion callback also enables the button, without checking the length itself.
            binding.loEnterOtp.otpView.setOtpCompletionListener { otp: String ->
                binding.loGreenBottomBtn.button.isEnabled = true
                binding.loGreenBottomBtn.button.alpha = 1f
            }

            binding.loGreenBottomBtn.button.setText(R.string.confirm)
            binding.loGreenBottomBtn.button.setOnClickListener {
                // The code is sent as the field's current text, and the outcome is handled by the
                // viewmodel rather than here.
                viewmodel.sendHandoverVerifyOtp(binding.loEnterOtp.otpView.text.toString())
            }

        }
    }
}
