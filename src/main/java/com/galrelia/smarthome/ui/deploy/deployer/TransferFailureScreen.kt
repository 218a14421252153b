/*
 * Shows the failure layout together with the confirm-transfer layout, fills the error text from
 * viewmodel.responseErrorCode and falls back to viewmodel.responseMessage when no localized text
 * exists; Close returns to the receiver-entry screen.
 */
package com.galrelia.smarthome.ui.deploy.deployer

import android.view.View
import com.galrelia.smarthome.base.BaseActivity
import unnamed.BaseDeployerScreen

interface TransferFailureScreen : BaseDeployerScreen {
    fun openTransferFailureScreen() {
        // The confirm-transfer layout is made visible along with the failure layout.
        binding.screenConfirmTransfer.root.visibility = View.VISIBLE
        binding.screenTransferFailure.apply {
            root.visibility = View.VISIBLE

            tvErrorDescription.text = BaseActivity.getErrorsMessageLocalized(
                    mContext,
                    viewmodel.responseErrorCode
            )

            // Fall back to the plain response message when no localized error exists
            if (tvErrorDescription.text.isNullOrBlank())
                tvErrorDescription.text = viewmodel.responseMessage


            // Close leads back to ENTER_QRCODE_EMAIL, so the user can pick another receiver.
            btnClose.setOnClickListener {
                gotoScreen(BaseDeployerScreen.ScreenType.ENTER_QRCODE_EMAIL)
            }
        }
    }

}
