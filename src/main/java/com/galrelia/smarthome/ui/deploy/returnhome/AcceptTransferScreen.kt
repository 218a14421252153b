/*
 * Shows the transfer confirmation screen of the return-home flow and keeps it in step with the
 * view model. Opening it requests home info once, fills the apartment, transferer and receiver
 * panels, then wires the buttons and observes three LiveData values. Each change to those values
 * redraws the panels through the same update method. Back leads to the cancel prompt and accept
 * leads to the return reason screen.
 */
package com.galrelia.smarthome.ui.deploy.returnhome

import android.view.View
import com.galrelia.smarthome.R
import com.galrelia.smarthome.utils.LogUtils

interface AcceptTransferScreen : BaseReturnHomeScreen {

    /**
     * Navigates only when the fetching flag is exactly false, so a null flag or a fetch still in
     * progress leaves the back press with no effect.
     */
    fun acceptTransferScreeBackPress() {
        LogUtils.d(TAG, "acceptTransferScreenOnbackPress: AcceptTransferScreen")
        /**
         * Wait for data fetching finishing
         *
         * */
        if (viewmodel.liveIsFetching.value == false) {
            gotoScreen(BaseReturnHomeScreen.ScreenType.BACK_CANCEL)
        }
    }

    fun openAcceptTransferScreen() {

        LogUtils.d(TAG, "openAcceptTransferScreen: AcceptTransferScreen")

        // The flag is held on ReturnHomeFragment rather than on this screen, so reopening the
        // screen later, for example from the cancel prompt's stay button, does not fetch home info
        // again.
        if (!ReturnHomeFragment.isRequestedHomeInfo) {
            viewmodel.getHomeInfo()
            ReturnHomeFragment.isRequestedHomeInfo = true
        }

        binding.screenAcceptTransfer.apply {
            root.visibility = View.VISIBLE
            loHeader.apply {
                headerTitle = mContext.resources.getString(R.string.confirm_transfer)
            }
            loGreenBottomBtn.button.setText(R.string.accept)
        }

        // Draws whatever values are already held, so the panels fill at once when the data arrived
        // before the screen opened.
        updateAcceptTransferScreen()

        registerListeners()
        registerObservers()


    }

    /**
     * Each of the three sources triggers a full redraw, because the accept button's state depends
     * on two of them together.
     */
    private fun registerObservers() {

        LogUtils.d(TAG, "registerObservers: AcceptTransferScreen")

        viewmodel.apply {

            liveApartmentInfo.observe(mLifecycleOwner) {
                updateAcceptTransferScreen()
            }

            liveReceiverInfo.observe(mLifecycleOwner) {
                updateAcceptTransferScreen()
            }

            liveTransfererInfo.observe(mLifecycleOwner) {
                updateAcceptTransferScreen()
            }
        }

    }

    private fun registerListeners() {
        LogUtils.d(TAG, "registerListeners: AcceptTransferScreen")
        binding.screenAcceptTransfer.apply {
            loHeader.apply {
                btnBack.setOnClickListener {
                    acceptTransferScreeBackPress()
                }
            }
            loGreenBottomBtn.button.setOnClickListener {
                gotoScreen(BaseReturnHomeScreen.ScreenType.RETURN_REASON)
            }
        }
    }

    /**
     * Reads the current LiveData values directly, so a missing value sets the matching field to
     * null.
     */
    fun updateAcceptTransferScreen() {
        LogUtils.d(TAG, "updateAcceptTransferScreen: AcceptTransferScreen")
        binding.screenAcceptTransfer.apply {

            loApartment.apply {
                title = mContext.resources.getString(R.string.apartment_info)
                majorInfo = viewmodel.liveApartmentInfo.value?.apartmentName
                firstSubInfo = viewmodel.liveApartmentInfo.value?.project
                secondSubInfo = viewmodel.liveApartmentInfo.value?.address
                firstSubInfoVisibility = View.VISIBLE
                secondSubInfoVisibility = View.VISIBLE
            }

            loTransferer.apply {
                title = mContext.resources.getString(R.string.transferer_info)
                majorInfo = viewmodel.liveTransfererInfo.value?.email
                firstSubInfoVisibility = View.GONE
                secondSubInfoVisibility = View.GONE
            }

            loReceiver.apply {
                title = mContext.resources.getString(R.string.receiver_info)
                majorInfo = viewmodel.liveReceiverInfo.value?.email
                firstSubInfoVisibility = View.GONE
                secondSubInfoVisibility = View.GONE
            }

            // Accept is enabled only when both emails are non-blank. For example, a transferer
            // email that is present with a receiver email of only spaces disables the button and
            // dims it to 0.6 alpha.
            if (viewmodel.liveTransfererInfo.value?.email.isNullOrBlank() || viewmodel.liveReceiverInfo.value?.email.isNullOrBlank()) {
                loGreenBottomBtn.button.isEnabled = false
                loGreenBottomBtn.root.alpha = 0.6f
            } else {
                loGreenBottomBtn.button.isEnabled = true
                loGreenBottomBtn.root.alpha = 1f
            }
            LogUtils.d(
                TAG,
                "updateAcceptTransferScreen: ${viewmodel.liveTransfererInfo.value?.email}  ${viewmodel.liveReceiverInfo.value?.email}"
            )
        }
    }
}
