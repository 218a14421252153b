/*
 * Shows a cancel-confirmation dialog along with the confirm-transfer layout and wires its two
 * choices: staying requests CONFIRM_TRANSFER, and agreeing to cancel requests ENTER_PHONE_NUMBER.
 */
package com.galrelia.smarthome.ui.deploy.operator

import android.view.View

interface BackCancelScreen : BaseOperatorScreen {
    fun openBackCancelScreen(){
        binding.screenConfirmTransfer.root.visibility = View.VISIBLE
        binding.screenBackCancel.root.visibility = View.VISIBLE
        binding.screenBackCancel.tvStay.setOnClickListener {
            gotoScreen(BaseOperatorScreen.ScreenType.CONFIRM_TRANSFER)
        }

        binding.screenBackCancel.tvAgreeCancel.setOnClickListener {
            gotoScreen(BaseOperatorScreen.ScreenType.ENTER_PHONE_NUMBER)
        }
    }
}
