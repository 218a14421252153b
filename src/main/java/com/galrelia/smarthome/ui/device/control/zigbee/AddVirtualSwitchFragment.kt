/*
 * Collects a name and serial for a virtual switch, checks them, and registers the device with
 * SiteWhere or with openHAB, depending on whether a gateway password is stored. newInstance puts
 * the parent UID, item name and parent token into the arguments, and initData reads them back
 * under the same keys and prefills the serial field. doSaveDevice checks the form and the chosen
 * type. doAddDevice then builds one ConfigSwitchRequest and passes this fragment as the callback,
 * so bind failures come back through onDeviceBindFail.
 */
package com.galrelia.smarthome.ui.device.control.zigbee

import android.os.Bundle
import android.text.TextUtils
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.thing.openhab.ConfigSwitchRequest
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.view.SearchEditText

class AddVirtualSwitchFragment : BaseAddVirtualDevice() {

    override fun initData() {
        arguments?.run {
            mParentUid = arguments?.getString("parent_uid", "")
            mItemName = arguments?.getString("item_name", "")
            mParentThingToken = arguments?.getString("parentToken", "")
            // The serial field is prefilled with a 16-character string from DeviceUtils, and only
            // when arguments are present.
            requireView().findViewById<SearchEditText>(R.id.device_serial)?.setText(DeviceUtils.randomAlphaNumericString(16))
        }

    }

    override fun doSaveDevice() {
        val nameDevice = requireView().findViewById<SearchEditText>(R.id.edt_device_name)?.text?.trim()?.toString() ?: ""
        val serial = requireView().findViewById<SearchEditText>(R.id.device_serial)?.text?.trim()?.toString() ?: ""

        var focusView = requireView().findViewById<SearchEditText>(R.id.edt_device_name)
        var msgError = ""
        var cancel = false

        if (TextUtils.isEmpty(serial)) {
            msgError = getString(R.string.serial_number) + " " + getString(R.string.error_field_required)
            focusView = requireView().findViewById(R.id.device_serial)
            cancel = true
        }

        // This check runs after the serial check and overwrites msgError and focusView, so when
        // both fields are blank the alert is about the device name and focus goes to the name
        // field.
        if (TextUtils.isEmpty(nameDevice)) {
            msgError = getString(R.string.device_name_invalid)
            focusView = requireView().findViewById(R.id.edt_device_name)
            cancel = true
        }

        //check exist device
        if (mListDevice?.any { (it.deviceName ?: "").toLowerCase() == nameDevice.toLowerCase() } == true) {
            // Names are compared case-insensitively, so "Lamp" matches an existing "lamp". This
            // check runs before the cancel branch, so its alert replaces any validation message
            // and the method stops.
            AppUtils.showAlertMsg(context, getString(R.string.notification), getString(R.string.device_name_exist))
            return
        }

        if (cancel) {
            AppUtils.showAlertMsg(context, getString(R.string.notification), msgError)
            focusView?.requestFocus()
        } else {
            // A device type must be chosen even when both fields are valid; without one no request
            // is sent.
            if (mIrType.isNullOrEmpty()) {
                AppUtils.showAlertMsg(
                    context,
                    getString(R.string.notification),
                    getString(R.string.msg_choose_type_device)
                )
                return
            }
            // A missing parent token is passed on as an empty string.
            doAddDevice(nameDevice, serial, mParentThingToken ?: "")
        }
    }

    /**
     * Only codes containing 400 or 417 show the alert and close the progress dialog opened in
     * doAddDevice.
     */
    override fun onDeviceBindFail(error_code: String) {
        if (error_code.contains("400") ||
            error_code.contains("417")
        ) {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.add_device_400_error)
            )
            dismissProcessDialog()

        }
    }

    private fun doAddDevice(
        nameDevice: String,
        serial: String,
        parentToken: String
    ) {
        showProcessDialog()
        try {
            val gatewayPw = AppTokenManager.getInstance().getGatewayPw(context)
            // The serial fills both of the first two request fields; a missing parent UID, item
            // name or type becomes an empty string.
            val request = ConfigSwitchRequest(
                serial,
                serial,
                mParentUid ?: "",
                mItemName ?: "",
                mIrType ?: ""
            )
            //siteWhere
            if (gatewayPw.isNullOrEmpty()) {
                // With no stored gateway password, the device goes to SiteWhere, is tagged as a
                // virtual device and is attached under parentToken.
                mAddDeviceSwService?.setThingType(ThingType.VirtualDevice)
                mAddDeviceSwService?.addThingToSiteWhere(
                    serial,
                    nameDevice,
                    parentToken,
                    request,
                    this
                )
            } else {
                //openhab
                mAddDeviceOpenhabService?.setOpenHabIp()
                // The openHAB branch sets the openHAB address before setting the type and adding,
                // and it does not use parentToken.
                mAddDeviceOpenhabService?.setThingType(ThingType.VirtualDevice)
                mAddDeviceOpenhabService?.addThingToOpenHab(
                    request,
                    serial,
                    nameDevice,
                    this
                )
            }
        } catch (e: NullPointerException) {
            // A NullPointerException from the password lookup or the service calls is reported as
            // a generic failure alert.
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.process_failed)
            )
        }
    }

    companion object {
        /**
         * The keys written here must match the ones initData reads, or the fields stay empty.
         */
        fun newInstance(parentUid: String, itemName: String, parentThingToken: String)
                : AddVirtualSwitchFragment {
            val fragment = AddVirtualSwitchFragment()
            val b = Bundle()
            b.putString("parent_uid", parentUid)
            b.putString("item_name", itemName)
            b.putString("parentToken", parentThingToken)

            fragment.arguments = b
            return fragment
        }
    }

}
