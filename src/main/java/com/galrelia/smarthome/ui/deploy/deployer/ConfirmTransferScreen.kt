/*
 * Builds the confirm-transfer step: it shows the screen, titles the header, wires the back button
 * to the cancel prompt and the green button to viewmodel.performTransferToOperator(). Three
 * LiveData sources from the view model fill three info rows: the apartment row gets name, project
 * and address, and the sender and receiver rows get only an email. The observers are tied to
 * mLifecycleOwner, so each row is refilled whenever its value changes while that owner is started.
 */
package com.galrelia.smarthome.ui.deploy.deployer

import android.util.Log
import android.view.View
import androidx.lifecycle.Observer
import com.galrelia.smarthome.R
import unnamed.BaseDeployerScreen
import unnamed.BaseDeployerScreen.ScreenType

interface ConfirmTransferScreen : BaseDeployerScreen {
    /**
     * Back never leaves this step directly; it opens BACK_CANCEL, whose prompt chooses between
     * staying here and restarting at ENTER_QRCODE_EMAIL.
     */
    fun confirmTransferScreenBackPress() {
        gotoScreen(ScreenType.BACK_CANCEL)
    }

    fun openConfirmTransferScreen() {
        Log.d(TAG, "openConfirmTransferScreen:  ")
        val screenConfirmTransfer = binding.screenConfirmTransfer
        screenConfirmTransfer.root.visibility = View.VISIBLE
        screenConfirmTransfer.loHeader.setHeaderTitle(mContext.resources.getString(R.string.confirm_transfer))
        screenConfirmTransfer.loHeader.btnBack.setOnClickListener {
            confirmTransferScreenBackPress()
        }
        screenConfirmTransfer.loGreenBottomBtn.button.text =
            mContext.resources.getText(R.string.confirm)
        // The click only starts the transfer; this method handles no result from it.
        screenConfirmTransfer.loGreenBottomBtn.button.setOnClickListener {
            viewmodel.performTransferToOperator()
        }

        // Each call replaces the observers bound to mLifecycleOwner with new ones. They stay until
        // that owner is destroyed and get the current value once it is started.
        viewmodel.liveApartmentInfo.removeObservers(mLifecycleOwner)
        viewmodel.liveTransfererInfo.removeObservers(mLifecycleOwner)
        viewmodel.liveReceiverInfo.removeObservers(mLifecycleOwner)
        viewmodel.liveApartmentInfo
            .observe(mLifecycleOwner, Observer { data ->
                run {
                    screenConfirmTransfer.loApartment.setTitle(mContext.resources.getString(R.string.apartment_info))
                    screenConfirmTransfer.loApartment.setMajorInfo(data.apartmentName)
                    screenConfirmTransfer.loApartment.setFirstSubInfo(data.project)
                    screenConfirmTransfer.loApartment.setSecondSubInfo(data.address)
                    // Set to VISIBLE explicitly, unlike the sender and receiver rows, which hide
                    // both sub-info lines.
                    screenConfirmTransfer.loApartment.setSecondSubInfoVisibility(View.VISIBLE)
                }
            })

        viewmodel.liveTransfererInfo
            .observe(mLifecycleOwner, Observer { data ->
                run {
                    screenConfirmTransfer.loTransferer.setTitle(mContext.resources.getString(R.string.from))
                    screenConfirmTransfer.loTransferer.setMajorInfo(data.email)
                    // Hiding both sub-info lines leaves the email as the row's only content
                    // besides its title.
                    screenConfirmTransfer.loTransferer.setFirstSubInfoVisibility(View.GONE)
                    screenConfirmTransfer.loTransferer.setSecondSubInfoVisibility(View.GONE)
                }
            })
        viewmodel.liveReceiverInfo
            .observe(mLifecycleOwner, Observer { data ->
                run {
                    screenConfirmTransfer.loReceiver.setTitle(mContext.resources.getString(R.string.to))
                    screenConfirmTransfer.loReceiver.setMajorInfo(data.email)
                    screenConfirmTransfer.loReceiver.setFirstSubInfoVisibility(View.GONE)
                    screenConfirmTransfer.loReceiver.setSecondSubInfoVisibility(View.GONE)
                }
            })
    }
}
