/*
 * Lets the user pick on or off for a smart-plug command in a template and returns the edited
 * command through EventBus. newInstance stores the device and command as arguments. initDevice
 * reads them back, shows the device name and image, and asks SmartPlugService whether the stored
 * value counts as active, then passes that result to updateStatus. Both the save button and the
 * hidden title-bar action call handlePlugCommand. It writes "ON" or "OFF" from the on/off button's
 * selected state into the command, posts the Command and goes back one fragment. sendCommand only
 * updates the displayed status, and callCmdInSW is empty.
 */
package com.galrelia.smarthome.ui.device.template

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.device.SmartPlugService
import com.galrelia.smarthome.service.device.service.ICommandService
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import org.greenrobot.eventbus.EventBus

class SmartPlugCreateFragment : BaseCreateTemplateFragment() {
    /**
     * The command being edited. initDevice sets it from "command_data", and handlePlugCommand
     * changes its commandValues in place before posting it.
     */
    private var mSmartPlugData: Command? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.txt_action)?.isVisible = false
        requireView().findViewById<TextView>(R.id.txt_action)?.setTextColor(
            resources.getColor(R.color.btn_login_blue)
        )
        requireView().findViewById<TextView>(R.id.txt_action)?.text = getString(R.string.save)
        // The action view is hidden just above, but it shares the save handler, so a click on
        // either runs the same code.
        requireView().findViewById<TextView>(R.id.txt_action)?.setOnClickListener {
            handlePlugCommand()
        }
        setVisibleBtnSave(true)
        requireView().findViewById<TextView>(R.id.template_frag_tv_save)?.setOnClickListener {
            handlePlugCommand()
        }
    }

    private fun handlePlugCommand () {
        try {
            // A null mSmartPlugData makes the !! throw NullPointerException. The catch turns that,
            // or a missing view or button, into a log entry and a retry alert.
            val res = DeviceUtils.getCommandValues(mGson, mSmartPlugData!!)
            if ( view!!.findViewById<ImageView>(R.id.btn_onoff).isSelected ) {
                res.value = "ON"
            } else {
                res.value = "OFF"
            }
            // Replaces the command's values with the edited copy, so the posted object carries
            // "ON" or "OFF".
            mSmartPlugData?.commandValues = res
            EventBus.getDefault().post(mSmartPlugData)
            backFragment(1)

        } catch (e: NullPointerException) {
            LogUtils.e("Device null in send command")
            AppUtils.showAlertMsg(requireContext(),
                getString(R.string.notification),
                getString(R.string.retry_process))
        }
    }

    @Suppress("SameParameterValue")
    companion object {
        @JvmOverloads
        fun newInstance(
            device: DeviceEntity,
            command: Command,
            isAutoAction: Boolean = false
        ) = SmartPlugCreateFragment().apply {
                // initDevice reads "device_data" and "command_data" under these keys.
                // "auto_action" is stored but not read in this class.
                arguments = Bundle().apply {
                    putSerializable("device_data", device)
                    putSerializable("command_data", command)
                    putBoolean("auto_action", isAutoAction)
                }
            }
    }

    // region init
    override fun initLayout(): Int? {
        return null
    }

    override fun initDevice() {
        val bundle = arguments
        // This non-null cast needs the arguments from newInstance. A missing bundle or key makes
        // the cast throw before the title is set.
        mDevice = bundle?.getSerializable("device_data") as DeviceEntity
        setTitle(requireView().findViewById<TextView>(R.id.title_bar), mDevice?.deviceName ?: "")
        mSmartPlugData = bundle!!.getSerializable("command_data") as Command
        val imageUrl = mDevice?.deviceType?.imageUrl ?: ""

        requireView().findViewById<SimpleDraweeView>(R.id.img_device).setImageURI(imageUrl)
        // Converts commandValues through JSON into a CommandValues, so its value string can be
        // checked whatever concrete type commandValues holds.
        val smartPlugData = mGson.fromJson(mGson.toJson(
            mSmartPlugData?.commandValues),
            CommandValues::class.java
        )
        // The active-or-off decision comes from ICommandService.isActive on the stored value,
        // rather than a direct comparison with "ON".
        val service: ICommandService = SmartPlugService()
        updateStatus(false, if (service.isActive(smartPlugData.value)) "active" else "off")

    }

    //endregion
    override fun sendCommand(isOn: Boolean) {
        // Only the on-screen status follows the toggle; the command is written only when the user
        // saves.
        updateStatus(false, if (isOn) "active" else "off")
    }

    override fun callCmdInSW(channelLink: String, command: String) {
    }

}
