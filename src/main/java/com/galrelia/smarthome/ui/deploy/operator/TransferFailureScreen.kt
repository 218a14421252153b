/*
 * Shows the transfer-failure panel over the perform-transfer panel with a reason for the failure.
 * It offers two actions: retrying the transfer, or going back to home management.
 */
package com.galrelia.smarthome.ui.deploy.operator

import android.view.View
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseActivity

interface TransferFailureScreen : BaseOperatorScreen {
    fun openTransferFailureScreen() {
        binding.apply {
            screenPerformTransfer.root.visibility = View.VISIBLE
            screenTransferFailure.apply {
                root.visibility = View.VISIBLE
                // The reason falls back in order. It uses the localized text for responseErrorCode
                // first, then responseMessage, then a fixed string, and each fallback is used only
                // when the previous text is null or blank.
                tvReason.text = BaseActivity.getErrorsMessageLocalized(
                    mContext, viewmodel.responseErrorCode
                )
                if (tvReason.text.isNullOrBlank()) tvReason.text = viewmodel.responseMessage
                if (tvReason.text.isNullOrBlank()) tvReason.setText(R.string.user_did_not_input_otp)
                tvPerformTransferAgain.setOnClickListener {
                    // Retry restarts the transfer in the view model before reopening the countdown
                    // screen.
                    viewmodel.transferToEndUser()
                    gotoScreen(BaseOperatorScreen.ScreenType.PERFORM_TRANSFER)
                }
                tvBackToHomeManagement.setOnClickListener {
                    gotoScreen(BaseOperatorScreen.ScreenType.HOME_MANAGEMENT)
                }

            }
        }
    }
}
