/*
 * Shows a cancel prompt on top of the still-visible confirm-transfer screen and acts on the
 * answer. Staying returns to CONFIRM_TRANSFER, while agreeing hides the prompt, resets
 * BaseActivity.isProjectFiltered and jumps back to ENTER_QRCODE_EMAIL.
 */
package com.galrelia.smarthome.ui.deploy.deployer

import android.util.Log
import android.view.View
import com.galrelia.smarthome.base.BaseActivity
import unnamed.BaseDeployerScreen
import unnamed.BaseDeployerScreen.ScreenType

interface BackCancelScreen : BaseDeployerScreen {

    fun openBackCancelScreen() {
        val screenBackCancel = binding.screenBackCancel
        binding.screenConfirmTransfer.root.visibility = View.VISIBLE
        screenBackCancel.root.visibility = View.VISIBLE
        screenBackCancel.tvStay.setOnClickListener {
            gotoScreen(ScreenType.CONFIRM_TRANSFER)
        }
        screenBackCancel.tvAgreeCancel.setOnClickListener {
            screenBackCancel.root.visibility = View.GONE
            Log.d(TAG, "openBackCancelScreen: tvAgreeCancel")
            // Reset before navigating, so the shared flag is already false when ENTER_QRCODE_EMAIL
            // opens.
            BaseActivity.isProjectFiltered = false
            gotoScreen(ScreenType.ENTER_QRCODE_EMAIL)
        }
    }
}
