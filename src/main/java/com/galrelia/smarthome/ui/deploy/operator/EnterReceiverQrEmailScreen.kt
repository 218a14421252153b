/*
 * Sets up the first transfer step, where the operator either opens the QR scanner or types the
 * receiver's email. Reopening clears the field and replaces its TextWatcher, using the field's
 * view tag to find the previous watcher. Confirming builds a fresh ReceiverInfo from the trimmed
 * text, stores it in liveReceiverInfo and requests ENTER_PHONE_NUMBER.
 */
package com.galrelia.smarthome.ui.deploy.operator

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.deploy.transferinfo.ApartmentInfo
import com.galrelia.smarthome.service.model.deploy.transferinfo.ReceiverInfo

interface EnterReceiverQrEmailScreen : BaseOperatorScreen {
    fun enterReceiverQrMailOnBackPress(){
        gotoScreen(BaseOperatorScreen.ScreenType.BACK_TO_SETTING)
    }
    fun openEnterReceiverQrMailScreen(){
        binding.screenEnterReceiverQrMail.root.visibility = View.VISIBLE

        // bind title to header section
        binding.screenEnterReceiverQrMail.loHeader.setHeaderTitle(mContext.resources.getString(R.string.transfer_apartment))

        // bind data to apartment section
        binding.screenEnterReceiverQrMail.loApartment.setTitle(mContext.resources.getString(R.string.apartment_information))
        val apartmentInfo : ApartmentInfo? = viewmodel.liveApartmentInfo.value
        apartmentInfo?.let {
            binding.screenEnterReceiverQrMail.loApartment.setMajorInfo(it.apartmentName)
            binding.screenEnterReceiverQrMail.loApartment.setFirstSubInfo(it.project)
            binding.screenEnterReceiverQrMail.loApartment.setSecondSubInfo(it.address)
            // Here the second sub-info row is made visible only when apartment data exists.
            binding.screenEnterReceiverQrMail.loApartment.setSecondSubInfoVisibility(View.VISIBLE)
        }


        //button section
        binding.screenEnterReceiverQrMail.loHeader.btnBack.setOnClickListener {
            enterReceiverQrMailOnBackPress()
        }

        binding.screenEnterReceiverQrMail.loScanQr.loClickableScanQr.setOnClickListener {
            gotoScreen(BaseOperatorScreen.ScreenType.SCAN_QRCODE)
        }

        (binding.screenEnterReceiverQrMail.etEmail.tag as? TextWatcher)?.let {
            // The tag holds the watcher added on the last opening; the as? cast skips removal when
            // the tag is unset or holds another type.
            binding.screenEnterReceiverQrMail.etEmail.removeTextChangedListener(it)
        }
        // The field is cleared before the new watcher is attached, so clearing does not change the
        // button state.
        binding.screenEnterReceiverQrMail.etEmail.setText("")
        val emailWatcher = object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                binding.screenEnterReceiverQrMail.loGreenBottomBtn.button.apply {
                    // Only the blank branch sets alpha; the non-blank branch changes isEnabled
                    // alone.
                    if(s.isNullOrBlank()){
                        alpha = 0.9f
                        isEnabled = false
                    }
                    else{
                        isEnabled = true
                    }

                }
            }

            override fun afterTextChanged(s: Editable?) {
            }

        }
        // Storing the watcher in the tag lets the next opening find it and remove it.
        binding.screenEnterReceiverQrMail.etEmail.tag = emailWatcher
        binding.screenEnterReceiverQrMail.etEmail.addTextChangedListener(emailWatcher)
        binding.screenEnterReceiverQrMail.loGreenBottomBtn.button.setText(R.string.confirm)
        binding.screenEnterReceiverQrMail.loGreenBottomBtn.button.setOnClickListener{
            val liveReceiverInfo = viewmodel.liveReceiverInfo
            // Each click builds a new ReceiverInfo that replaces any earlier value. Only the
            // user-received id and the email are set, both from the same trimmed text.
            val receiverInfo = ReceiverInfo()
            receiverInfo.setUserReceivedId(binding.screenEnterReceiverQrMail.etEmail.text.toString().trim())
            receiverInfo.email = binding.screenEnterReceiverQrMail.etEmail.text.toString().trim()
            liveReceiverInfo.value = receiverInfo

            gotoScreen(BaseOperatorScreen.ScreenType.ENTER_PHONE_NUMBER)
        }
    }
}
