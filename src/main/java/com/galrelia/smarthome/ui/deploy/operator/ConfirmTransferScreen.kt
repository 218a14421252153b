/*
 * Builds the confirm-transfer screen from the view model's current apartment, transferer and
 * receiver values, and starts the transfer when the operator confirms. Each section is filled from
 * a single read of the live data's value, so later changes appear only when the screen is opened
 * again. Back requests the BACK_CANCEL dialog instead of leaving directly.
 */
package com.galrelia.smarthome.ui.deploy.operator

import android.util.Log
import android.view.View
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.deploy.transferinfo.ApartmentInfo
import com.galrelia.smarthome.service.model.deploy.transferinfo.ReceiverInfo
import com.galrelia.smarthome.service.model.deploy.transferinfo.TransfererInfo
import com.galrelia.smarthome.utils.LogUtils

interface ConfirmTransferScreen : BaseOperatorScreen {
    /**
     * Reached from the header back button, so leaving this screen goes through the cancel
     * confirmation first.
     */
    fun confirmTransferBackPress(){
        gotoScreen(BaseOperatorScreen.ScreenType.BACK_CANCEL)
    }

    fun openConfirmTransferScreen(){
        LogUtils.d("openConfirmTransferScreen")
        binding.screenConfirmTransfer.root.visibility = View.VISIBLE

        //header
        binding.screenConfirmTransfer.loHeader.btnBack.setOnClickListener{
            confirmTransferBackPress()
        }
        binding.screenConfirmTransfer.loHeader.setHeaderTitle(mContext.resources.getString(R.string.confirm_transfer))


        // bind apartment data to apartment view section
        binding.screenConfirmTransfer.loApartment.setTitle(mContext.resources.getString(R.string.apartment_information))
        binding.screenConfirmTransfer.loApartment.setSecondSubInfoVisibility(View.VISIBLE)
        // A null value skips the setters, so the apartment fields keep whatever text they held
        // before.
        val apartmentInfo: ApartmentInfo? = viewmodel.liveApartmentInfo.value
        apartmentInfo?.let {
            binding.screenConfirmTransfer.loApartment.setMajorInfo(it.apartmentName)
            binding.screenConfirmTransfer.loApartment.setFirstSubInfo(it.project)
            binding.screenConfirmTransfer.loApartment.setSecondSubInfo(it.address)
        }

        // bind transferer data to transferer view section
        binding.screenConfirmTransfer.loTransferer.setTitle(mContext.resources.getString(R.string.transferer_info))
        // Both transferer sub-info rows are set to GONE and are not re-shown in this method, even
        // though the first row receives the phone number below.
        binding.screenConfirmTransfer.loTransferer.setFirstSubInfoVisibility(View.GONE)
        binding.screenConfirmTransfer.loTransferer.setSecondSubInfoVisibility(View.GONE)
        val transfererInfo: TransfererInfo? = viewmodel.liveTransfererInfo.value
        transfererInfo?.let {
            binding.screenConfirmTransfer.loTransferer.setMajorInfo(it.email)
            binding.screenConfirmTransfer.loTransferer.setFirstSubInfo(it.phoneNo)
        }

        // bind receiver data to receiver view section
        binding.screenConfirmTransfer.loReceiver.setTitle(mContext.resources.getString(R.string.receiver_info))
        // The receiver keeps its first sub-info row for the phone number; only the second row is
        // set to GONE.
        binding.screenConfirmTransfer.loReceiver.setSecondSubInfoVisibility(View.GONE)
        val receiverInfo: ReceiverInfo? = viewmodel.liveReceiverInfo.value
        receiverInfo?.let {
            binding.screenConfirmTransfer.loReceiver.setMajorInfo(it.email)
            binding.screenConfirmTransfer.loReceiver.setFirstSubInfo(it.phoneNo)
        }

        //buttons section
        binding.screenConfirmTransfer.loGreenBottomBtn.button.setText(R.string.confirm)
        binding.screenConfirmTransfer.loGreenBottomBtn.button.setOnClickListener{
            // The receiver is read again at click time, so the log reflects a value set after the
            // screen opened.
            val selectedReceiverInfo: ReceiverInfo? = viewmodel.liveReceiverInfo.value
            selectedReceiverInfo?.let { receiverInfo->
                Log.d(TAG, "openConfirmTransferScreen: role ${receiverInfo.role}  phoneNo ${receiverInfo.phoneNo} email ${receiverInfo.email}")
            }

            // The perform-transfer screen is requested before transferToEndUser is called; routing
            // the outcome to the success or failure screens happens outside this method.
            gotoScreen(BaseOperatorScreen.ScreenType.PERFORM_TRANSFER)
            viewmodel.transferToEndUser()
        }
    }

}
