/*
 * Shows a service error message over the transfer confirmation screen, with a close button that
 * leads back to settings. The message falls back in order from a localized text for the response
 * error code, to the raw response message, to a generic service error string.
 */
package com.galrelia.smarthome.ui.deploy.returnhome

import android.view.View
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseActivity
import com.galrelia.smarthome.utils.LogUtils

interface NotifyErrorScreen : BaseReturnHomeScreen {

    /**
     * Only logs and does not navigate.
     */
    fun notifyErrorScreenBackPress() {
        LogUtils.d(TAG, "notifyErrorScreenBackPress: NotifyErrorScreen")
    }

    fun openNotifyErrorFragment() {

        LogUtils.d(TAG, "openNotifyErrorFragment: NotifyErrorScreen")

        // background screen
        binding.screenAcceptTransfer.root.visibility = View.VISIBLE

        // main screen
        binding.screenNotify.apply {
            root.visibility = View.VISIBLE
            // Each fallback step runs only when the text left by the step before it is null or
            // empty.
            tvErrorDescription.text = BaseActivity.getErrorsMessageLocalized(mContext, viewmodel.getResponseErrorCode())
            if(tvErrorDescription.text.isNullOrEmpty()) {
                tvErrorDescription.text = viewmodel.getResponseMessage()
            }
            if(tvErrorDescription.text.isNullOrEmpty()) {
                tvErrorDescription.setText(R.string.service_error)
            }
        }

        registerListeners()
    }

    private fun registerListeners() {

        LogUtils.d(TAG, "registerListeners: NotifyErrorScreen")

        binding.screenNotify.apply {
            btnClose.apply {
                setOnClickListener { gotoScreen(BaseReturnHomeScreen.ScreenType.BACK_TO_SETTING) }
            }
        }
    }
}
