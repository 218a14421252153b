/*
 * Shows the confirmation after a home has been returned, naming the apartment and the receiving
 * account from the viewmodel's live data, and leads back to home management. The header back
 * button is hidden, so the green button is the way out of this screen; its back-press hook only
 * logs.
 */
package com.galrelia.smarthome.ui.deploy.returnhome

import android.view.View
import com.galrelia.smarthome.R
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.ui.deploy.returnhome.BaseReturnHomeScreen.ScreenType

interface TransferSuccessScreen : BaseReturnHomeScreen {

    fun openTransferSuccessScreen() {
        LogUtils.d(TAG, "openTransferSuccessScreen: TransferSuccessScreen")
        binding.screenTransferSuccessful.root.visibility = View.VISIBLE
        binding.screenTransferSuccessful.tvTransferSuccessDetail
            .text = mContext.resources.getString(
            R.string.returned_to_account,
            viewmodel.liveApartmentInfo.value?.apartmentName,
            viewmodel.liveReceiverInfo.value?.email
        )
        binding.screenTransferSuccessful.loHeader.btnBack.visibility = View.GONE
        binding.screenTransferSuccessful.loHeader.setHeaderTitle(mContext.resources.getString(R.string.transfer_successful))

        binding.screenTransferSuccessful.loGreenBottomBtn.button.setText(R.string.back_to_home_management)
        binding.screenTransferSuccessful.loGreenBottomBtn.button.setOnClickListener {
            // Selected reasons are cleared before leaving, so a later return flow starts with none
            // chosen.
            viewmodel.clearSelectedReasons()
            gotoScreen(ScreenType.HOME_MANAGEMENT)
        }
    }

    fun transferSuccessScreenBackPress() {
        LogUtils.d(TAG, "transferSuccessScreenOnbackPress: TransferSuccessScreen")
    }
}
