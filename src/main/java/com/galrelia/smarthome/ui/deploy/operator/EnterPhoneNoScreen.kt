/*
 * Asks the operator to re-enter the receiver's phone number. It proceeds to CONFIRM_TRANSFER only
 * when the entry is valid and matches the stored receiver number on its last nine characters. A
 * TextWatcher enables the continue button only for a valid number and copies each valid entry into
 * OperatorTransferViewModel.receiverPhoneNo, which pre-fills the field the next time the screen
 * opens. The watcher is kept in a companion field, so reopening the screen removes the old watcher
 * before adding a new one.
 */
package com.galrelia.smarthome.ui.deploy.operator

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.deploy.transferinfo.ApartmentInfo
import com.galrelia.smarthome.service.vm.deploy.OperatorTransferViewModel
import com.galrelia.smarthome.utils.StringUtils

interface EnterPhoneNoScreen : BaseOperatorScreen{

    companion object {
        /**
         * The field lives in the interface's companion, so all implementers share it. It holds the
         * last watcher attached by openEnterPhoneNumber so that watcher can be removed later.
         */
        private var phoneNoWatcher: TextWatcher? = null
    }

    fun enterPhoneNumberBackPress(){
        gotoScreen(BaseOperatorScreen.ScreenType.BACK_TO_SETTING)
    }

    /**
     * Compares the two strings character by character from the end, nine characters deep, and
     * returns false if either is null. Example: "+84912345678" and "0912345678" both end in
     * "912345678", so they match.
     */
    fun isSamePhoneNumber(no1 : String?,no2 : String?):Boolean{
        if(no1 == null || no2 == null) return false
        for(i in 1 .. 9){
            try{
                val c1 = no1[no1.length - i]
                val c2 = no2[no2.length - i]
                if(c1 != c2){
                    return false
                }
            }
            catch (e : Exception){
                e.printStackTrace()
                return false
            }
        }

        return true
    }

    fun openEnterPhoneNumber(){
        binding.screenEnterPhoneNumber.root.visibility = View.VISIBLE

        // bind data to header section
        binding.screenEnterPhoneNumber.loHeader.btnBack.setOnClickListener {
            enterPhoneNumberBackPress()
        }
        binding.screenEnterPhoneNumber.loHeader.setHeaderTitle(mContext.resources.getString(R.string.confirm_transfer))

        // bind data to apartment section
        binding.screenEnterPhoneNumber.loApartment.setTitle(mContext.resources.getString(R.string.transfer_apartment))
        binding.screenEnterPhoneNumber.loApartment.setSecondSubInfoVisibility(View.VISIBLE)
        val apartmentInfo: ApartmentInfo? = viewmodel.liveApartmentInfo.value
        apartmentInfo?.let {
            binding.screenEnterPhoneNumber.loApartment.setMajorInfo(it.apartmentName)
            binding.screenEnterPhoneNumber.loApartment.setFirstSubInfo(it.project)
            binding.screenEnterPhoneNumber.loApartment.setSecondSubInfo(it.address)
        }

        //button section
        binding.screenEnterPhoneNumber.loGreenBottomBtn.button.setText(R.string.continuee)
        // The button starts disabled and dimmed; the watcher enables it only after an edit
        // produces a valid number.
        binding.screenEnterPhoneNumber.loGreenBottomBtn.button.isEnabled = false
        binding.screenEnterPhoneNumber.loGreenBottomBtn.button.alpha = 0.6f
        binding.screenEnterPhoneNumber.loGreenBottomBtn.button.setOnClickListener{
            val phoneNo= binding.screenEnterPhoneNumber.etPhoneNo.text?.toString()
            if(!StringUtils.isValidPhoneNumber(phoneNo)){
                // All three error branches show the same panel with a different message, and each
                // sets its close button to hide the panel again.
                binding.screenEnterPhoneNumber.loPhoneNumberInvalid.root.visibility = View.VISIBLE
                binding.screenEnterPhoneNumber.loPhoneNumberInvalid.tvErrorDescription.setText(R.string.input_not_phone_number)
                binding.screenEnterPhoneNumber.loPhoneNumberInvalid.btnClose.setOnClickListener {
                    binding.screenEnterPhoneNumber.loPhoneNumberInvalid.root.visibility = View.GONE
                }

            }else{
                val selectedReceiverInfo = viewmodel.liveReceiverInfo.value
                // A missing receiver or a blank stored number cannot be compared, so this case
                // gets its own message.
                if(selectedReceiverInfo == null || selectedReceiverInfo.phoneNo.isNullOrBlank()){
                    binding.screenEnterPhoneNumber.loPhoneNumberInvalid.root.visibility = View.VISIBLE
                    binding.screenEnterPhoneNumber.loPhoneNumberInvalid.tvErrorDescription.setText(R.string.end_user_phone_number_not_exist)
                    binding.screenEnterPhoneNumber.loPhoneNumberInvalid.btnClose.setOnClickListener {
                        binding.screenEnterPhoneNumber.loPhoneNumberInvalid.root.visibility = View.GONE
                    }
                }
                else if(!isSamePhoneNumber(binding.screenEnterPhoneNumber.etPhoneNo.text.toString(),selectedReceiverInfo.phoneNo)){
                    binding.screenEnterPhoneNumber.loPhoneNumberInvalid.root.visibility = View.VISIBLE
                    binding.screenEnterPhoneNumber.loPhoneNumberInvalid.tvErrorDescription.setText(R.string.end_user_phone_number_invalid)
                    binding.screenEnterPhoneNumber.loPhoneNumberInvalid.btnClose.setOnClickListener {
                        binding.screenEnterPhoneNumber.loPhoneNumberInvalid.root.visibility = View.GONE
                    }
                }
                else{
                    gotoScreen(BaseOperatorScreen.ScreenType.CONFIRM_TRANSFER)
                }
            }
        }

        // The old watcher is removed before setText so it does not react to the pre-fill and does
        // not pile up alongside the new watcher.
        binding.screenEnterPhoneNumber.etPhoneNo.removeTextChangedListener(phoneNoWatcher)
        // Restores the last valid number typed on an earlier visit. The new watcher is attached
        // only after this line, so the pre-fill does not run it.
        binding.screenEnterPhoneNumber.etPhoneNo.setText(OperatorTransferViewModel.receiverPhoneNo)
        val watcher = object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // The button is disabled first and re-enabled only for a valid number, so any invalid
            // edit leaves it off.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                binding.screenEnterPhoneNumber.loGreenBottomBtn.button.apply {
                    isEnabled = false
                    alpha = 0.6f
                }

                if(StringUtils.isValidPhoneNumber("$s")){
                    binding.screenEnterPhoneNumber.loGreenBottomBtn.button.apply {
                        isEnabled = true
                        alpha = 1f
                    }

                    // Only valid input is saved, so an invalid edit keeps the previous valid value
                    // for the next opening.
                    OperatorTransferViewModel.receiverPhoneNo = "$s"
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }

        }
        phoneNoWatcher = watcher
        binding.screenEnterPhoneNumber.etPhoneNo.addTextChangedListener(watcher)

    }
}
