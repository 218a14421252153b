/*
 * Shows the cancel confirmation prompt over the transfer confirmation screen, which is made
 * visible beneath it. Agreeing clears the chosen return reasons and goes back to settings, while
 * staying returns to the confirmation screen.
 */
package com.galrelia.smarthome.ui.deploy.returnhome

import android.view.View
import com.galrelia.smarthome.utils.LogUtils

interface BackCancelScreen : BaseReturnHomeScreen {

    /**
     * Only logs and does not navigate.
     */
    fun backCancelScreenBackPress() {
        LogUtils.d(TAG, "backCancelScreenOnbackPress: BackCancelScreen")
    }

    fun openBackCancelScreen() {

        LogUtils.d(TAG, "openBackCancelScreen: BackCancelScreen")

        // background screen
        binding.screenAcceptTransfer.root.visibility = View.VISIBLE

        // main screen
        binding.screenBackCancel.apply {
            root.visibility = View.VISIBLE
            tvAgreeCancel.setOnClickListener {
                viewmodel.clearSelectedReasons()
                gotoScreen(BaseReturnHomeScreen.ScreenType.BACK_TO_SETTING)
            }
            tvStay.setOnClickListener {
                gotoScreen(BaseReturnHomeScreen.ScreenType.ACCEPT_TRANSFER)
            }
        }
    }
}
