/*
 * Edits an existing virtual smart plug. The device arrives serialized in the fragment arguments,
 * and initData uses it to fill the name field, a disabled serial field and the IR type label, the
 * last two read from the device's configuration map. On save, the fields are checked and the
 * chosen IR type is written back into that map before callUpdateDevice is called. An update-name
 * event from EventBus then closes the screen by going back one fragment.
 */
package com.galrelia.smarthome.ui.device.control.zigbee

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.event.device.MsgUpdateDeviceName
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.VerifyUtils
import com.galrelia.smarthome.utils.view.SearchEditText
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AddVirtualSmartPlugFragment : BaseAddVirtualDevice() {

    private var mVirtualDevice: DeviceEntity? = null

    companion object {
        /**
         * The key strings here must match the ones initData reads back.
         */
        fun newInstance(
            parentUid: String,
            itemName: String,
            device: DeviceEntity?
        ): AddVirtualSmartPlugFragment {
            val fragment = AddVirtualSmartPlugFragment()
            val args = Bundle()
            args.putString("parent_uid", parentUid)
            args.putString("item_name", itemName)
            args.putSerializable("device_data", device)
            fragment.arguments = args
            return fragment
        }
    }

    override fun getName(): String {
        return AddVirtualSmartPlugFragment::class.java.simpleName
    }

    /**
     * The view!! lookups need the fragment view to exist when this runs, otherwise they throw.
     */
    override fun initData() {
        arguments?.let { bundle ->
            mParentUid = bundle.getString("parent_uid", "")
            mItemName = bundle.getString("item_name", "")
            mVirtualDevice = bundle.getSerializable("device_data") as DeviceEntity?

            setTitle(view, mVirtualDevice?.deviceName ?: "")
            var editView = view!!.findViewById<SearchEditText?>(R.id.edt_device_name)
            editView?.apply {
                this.setText(mVirtualDevice?.deviceName ?: "")
            }
            // The same variable is reused for the serial field, which is filled from the
            // hardwareId entry of the configuration map.
            editView = view!!.findViewById(R.id.device_serial)
            editView?.apply {
                this.setText(
                    AppUtils.getValueFromKey(
                        mVirtualDevice?.configurationGatewayHashMap,
                        "hardwareId"
                    )
                )
            }
            // The serial field is looked up again and disabled, so only the name can be changed on
            // this screen.
            editView = view!!.findViewById(R.id.device_serial)
            editView?.apply { this.isEnabled = false }
            view!!.findViewById<AppCompatButton?>(R.id.btn_save)?.apply {
                this.text = getString(R.string.update)
            }
            val irType = AppUtils.getValueFromKey(
                mVirtualDevice?.configurationGatewayHashMap,
                "ir_type"
            )
            updateIrType(irType)
        }
    }

    private fun updateIrType(irType: String) {
        view!!.findViewById<TextView?>(R.id.txt_type_device)?.apply {
            this.text = irType
        }
        // doSaveDevice checks this stored value, and an empty type blocks the update.
        mIrType = irType
    }

    override fun doSaveDevice() {
        val deviceNameStr =
            view!!.findViewById<SearchEditText?>(R.id.edt_device_name)?.text?.toString()
                ?.trim() ?: ""
        val serialNumberStr =
            view!!.findViewById<SearchEditText?>(R.id.device_serial)?.text?.toString()
                ?.trim() ?: ""

        // Each failing check below overwrites the message and focus target, so only the last
        // failure is reported; for example, an empty serial together with an empty name shows the
        // name message and focuses the name field.
        var errorMessage = ""
        var focusView: View? = view!!.findViewById(R.id.edt_device_name)
        var cancel = false
        if (TextUtils.isEmpty(serialNumberStr)) {
            errorMessage = this.getString(R.string.serial_number) + " " + this.getString(R.string.error_field_required)
            focusView = view!!.findViewById(R.id.device_serial)
            cancel = true
        }
        if (TextUtils.isEmpty(deviceNameStr)) {
            errorMessage = this.getString(R.string.device_name_invalid)
            focusView = view!!.findViewById(R.id.edt_device_name)
            cancel = true
        }
        if (!VerifyUtils.isMatchingNameRegex(deviceNameStr)) {
            errorMessage = this.getString(R.string.device_name_not_allow_contain_special_character)
            focusView = view!!.findViewById(R.id.edt_device_name)
            cancel = true
        }
        if (cancel) {
            AppUtils.showAlertMsg(this.context, this.getString(R.string.notification), errorMessage)
            focusView?.requestFocus()
        } else if (mIrType.isEmpty()) {
            AppUtils.showAlertMsg(
                this.context,
                this.getString(R.string.notification),
                this.getString(R.string.msg_choose_type_device)
            )
        } else {
            doUpdateDevice(deviceNameStr, mIrType)
        }
    }

    override fun onDeviceBindFail(error_code: String) {
        // These are substring matches, so any code that contains 400 or 417 counts; other codes
        // show nothing and leave the dialog open here.
        if (error_code.contains("400") || error_code.contains("417")) {
            AppUtils.showAlertMsg(
                context,
                this.getString(R.string.notification),
                this.getString(R.string.add_device_400_error)
            )
            dismissProcessDialog()
        }
    }

    private fun doUpdateDevice(deviceName: String, irType: String) {
        // The progress dialog goes up before the request, and onDeviceBindFail dismisses it for
        // the handled error codes.
        showProcessDialog(
            false,
            true,
            10000,
            this.getString(R.string.wating_update_device)
        )
        // The map is changed in place on the same entity that is then sent, so the update carries
        // the new ir_type; if the device or its map is null, nothing is written.
        mVirtualDevice?.configurationGatewayHashMap?.put("ir_type", irType)
        callUpdateDevice(deviceName, mVirtualDevice)
    }

    /**
     * POSTING runs this on the thread that posted the event, and any MsgUpdateDeviceName received
     * while subscribed goes back one fragment without checking its contents.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(result: MsgUpdateDeviceName) {
        backFragment(1)
    }
}
