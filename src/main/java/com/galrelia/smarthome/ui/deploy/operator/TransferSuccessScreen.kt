/*
 * Shows the success panel with a message that names the apartment and the receiver's email, plus a
 * button back to home management. Underneath, it leaves either the confirm-transfer or the
 * perform-transfer panel visible, depending on the receiver's role.
 */
package com.galrelia.smarthome.ui.deploy.operator

import android.view.View
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.common.jwt.Role

interface TransferSuccessScreen : BaseOperatorScreen {
    fun openTransferSuccessfulScreen() {
        binding.screenTransferSuccessful.apply {
            root.visibility = View.VISIBLE
            loHeader.apply {
                setHeaderTitle(mContext.resources.getString(R.string.successful))
                // GONE rather than INVISIBLE, so the back button also gives up its space in the
                // header.
                btnBack.visibility = View.GONE
            }

            // Either value is null when its LiveData is unset, and the formatter then inserts the
            // text null for that argument.
            tvTransferSuccessDetail.text =
                mContext.resources.getString(
                    R.string.notify_transfer_successful_detail,
                    viewmodel.liveApartmentInfo.value?.apartmentName,
                    viewmodel.liveReceiverInfo.value?.email

                )
            loGreenBottomBtn.button.setText(R.string.back_to_home_management)
            loGreenBottomBtn.button.setOnClickListener {
                gotoScreen(BaseOperatorScreen.ScreenType.HOME_MANAGEMENT)
            }

            // A DEPLOY receiver gets the confirm-transfer screen, anyone else the perform-transfer screen
            if (viewmodel.liveReceiverInfo.value?.role == Role.DEPLOY.name) {
                binding.screenConfirmTransfer.root.visibility = View.VISIBLE
            } else {
                binding.screenPerformTransfer.root.visibility = View.VISIBLE
            }
        }
    }
}
