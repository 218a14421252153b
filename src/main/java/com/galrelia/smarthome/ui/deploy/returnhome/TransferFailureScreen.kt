/*
 * Shows an error notice over the return-reason screen after a failed transfer, and sends the user
 * back to that reason step when the notice is closed. The text comes from the error code and
 * message held by viewmodel, so both must be set before the open method runs; the back-press hook
 * only logs.
 */
package com.galrelia.smarthome.ui.deploy.returnhome

import android.view.View
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseActivity
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.ui.deploy.returnhome.BaseReturnHomeScreen.ScreenType

interface TransferFailureScreen : BaseReturnHomeScreen {

    fun openTransferFailureScreen() {
        LogUtils.d(TAG, "openTransferFailureScreen: TransferFailureScreen")
        binding.screenReturnReason.root.visibility = View.VISIBLE
        binding.screenNotify.root.visibility = View.VISIBLE
        // Fallback order is the localized text for the code, then the raw responseMessage, then
        // the generic service_error string, each used only when the one before left the text null
        // or empty.
        binding.screenNotify.tvErrorDescription.text = BaseActivity.getErrorsMessageLocalized(mContext, viewmodel.responseErrorCode)
        if(binding.screenNotify.tvErrorDescription.text.isNullOrEmpty()) {
            binding.screenNotify.tvErrorDescription.text = viewmodel.responseMessage
        }
        if(binding.screenNotify.tvErrorDescription.text.isNullOrEmpty()){
            binding.screenNotify.tvErrorDescription.setText(R.string.service_error)
        }
        registerListeners()
    }

    fun transferFailureScreenBackPress() {
        LogUtils.d(TAG, "transferFailureScreenOnbackPress: TransferFailureScreen")
    }

    private fun registerListeners() {
        LogUtils.d(TAG, "registerListeners: TransferFailureScreen")
        binding.screenNotify.btnClose.setOnClickListener {
            gotoScreen(ScreenType.RETURN_REASON)
        }
    }
}
