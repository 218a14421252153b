/*
 * Shows the transfer-success panel of the deployer screen. The panel is made visible and titled,
 * its back button is hidden, it gets a detail message built from the viewmodel's apartment and
 * receiver info, and its bottom button leads to home management.
 */
package com.galrelia.smarthome.ui.deploy.deployer

import android.util.Log
import android.view.View
import com.galrelia.smarthome.R
import unnamed.BaseDeployerScreen

interface TransferSuccessScreen:BaseDeployerScreen {
    fun transferSuccessfulOnbackPress(){
    }
    fun openTransferSuccessfulScreen(){
        binding.screenTransferSuccessful.root.visibility = View.VISIBLE
        binding.screenTransferSuccessful.let {
            it.loHeader.setHeaderTitle(mContext.resources.getString(R.string.successfull))
            it.loHeader.btnBack.visibility = View.GONE
            // Both values are read once, when the panel opens, so later changes to either live
            // value do not update this text.
            it.tvTransferSuccessDetail.text = mContext.resources.getString(R.string.notify_transfer_successful_detail,
                viewmodel.liveApartmentInfo.value?.apartmentName,
                viewmodel.liveReceiverInfo.value?.email
                )
        }
        binding.screenTransferSuccessful.loGreenBottomBtn.let {
            it.button.setText(R.string.back_to_home_management)
            it.button.setOnClickListener {
                Log.d(TAG, "openTransferSuccessfulScreen: ")
                gotoScreen(BaseDeployerScreen.ScreenType.HOME_MANAGEMENT)
            }
        }
    }
}
