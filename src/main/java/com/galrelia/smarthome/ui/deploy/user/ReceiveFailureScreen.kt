/*
 * Shows the failure panel of the user receive flow on top of the OTP input view and fills its
 * error text from a fallback chain: localized text for viewmodel.responseErrorCode, then
 * service_error when the code is CDS0000, then viewmodel.responseMessage, then service_error.
 */
package com.galrelia.smarthome.ui.deploy.user

import androidx.core.view.isVisible
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseActivity
import com.galrelia.smarthome.utils.LogUtils
import unnamed.BaseUserReceiveScreen

internal interface ReceiveFailureScreen : BaseUserReceiveScreen {

    fun openReceiveFailureScreen() {
        LogUtils.d(TAG, "openReceiveFailureScreen: ")

        binding.screenInputOtp.root.isVisible = true

        binding.screenNotify.apply {
            root.isVisible = true
            // Clearing first means each blank check below sees only this call's result, not text
            // left over from an earlier failure.
            tvErrorDescription.text = ""
            val pairErrorDescription = BaseActivity.getErrorsMessageLocalized(mContext,viewmodel.responseErrorCode)
            if (pairErrorDescription != null) {
                tvErrorDescription.text = pairErrorDescription
                LogUtils.d(TAG,pairErrorDescription)
            }

            if (tvErrorDescription.text.isNullOrBlank() && "CDS0000" == viewmodel.responseErrorCode) {
                LogUtils.d(TAG,"Msg code CDS0000:Server's undefined errror " )
                tvErrorDescription.setText(R.string.service_error)
            }
            if (tvErrorDescription.text.isNullOrBlank()) {
                tvErrorDescription.text = viewmodel.responseMessage
            }
            if (tvErrorDescription.text.isNullOrBlank()) {
                tvErrorDescription.text = mContext.resources.getText(R.string.service_error)
            }
            // Closing returns to the OTP input screen.
            btnClose.setOnClickListener {
                gotoScreen(BaseUserReceiveScreen.ScreenType.INPUT_OTP)
            }
        }
    }
}
