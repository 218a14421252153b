/*
 * Shows an on/off screen for a plug device and posts the edited Command on EventBus when the user
 * saves. initDevice reads the device and command from the arguments, loads the device image, and
 * uses SmartPlugService to decide whether the stored value counts as active. Both save buttons run
 * handlePlugCommand, which writes ON or OFF from the toggle and then pops one fragment.
 */
package com.galrelia.smarthome.ui.device.template

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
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

class VsmartPlugCreateFragment : BaseCreateTemplateFragment() {
    private var mVsmartPlugData: Command? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView?>(R.id.txt_action)?.let {
            it.visibility = View.GONE
            it.setTextColor(resources.getColor(R.color.btn_login_blue))
            it.setText(getString(R.string.save))
            it.setOnClickListener {
                handlePlugCommand()
            }
        }
        setVisibleBtnSave(true)
        requireView().findViewById<TextView?>(R.id.template_frag_tv_save)?.let {
            it.setOnClickListener {
                handlePlugCommand()
            }
        }
    }

    override fun callCmdInSW(channelLink: String, command: String) {
        //NOT USE
    }

    /**
     * This requires the device_data and command_data arguments. A missing bundle or a value of the
     * wrong type throws here.
     */
    override fun initDevice() {
        val bundle = arguments
        mDevice = bundle!!.getSerializable("device_data") as DeviceEntity
        setTitle(
            requireView().findViewById<TextView?>(R.id.title_bar),
            mDevice?.deviceName ?: ""
        )
        mVsmartPlugData = getArguments()!!.getSerializable("command_data") as Command
        requireView().findViewById<SimpleDraweeView>(R.id.img_device).apply {
            setImageURI(mDevice?.deviceType?.imageUrl ?: "")
        }
        val commandValues =
            mGson.fromJson(mGson.toJson(mVsmartPlugData?.commandValues), CommandValues::class.java)
        val mSmartPlugService: ICommandService =
            SmartPlugService()
        // SmartPlugService.isActive decides from the stored value whether the toggle starts on
        // ("active") or off.
        updateStatus(false, if (mSmartPlugService.isActive(commandValues.value)) "active" else "off")
    }

    private fun handlePlugCommand() {
        // A NullPointerException from a missing command or view is caught and turned into a retry
        // alert.
        try {
            val commandValues = DeviceUtils.getCommandValues(mGson, mVsmartPlugData!!)
            // The selected toggle maps to "ON" and the unselected one to "OFF", replacing the
            // previous value before the whole Command is posted.
            commandValues.value = if (view!!.findViewById<ImageView?>(R.id.btn_onoff)!!.isSelected) "ON" else "OFF"
            mVsmartPlugData?.commandValues = commandValues
            EventBus.getDefault().post(mVsmartPlugData)
            backFragment(1)
        } catch (e: NullPointerException) {
            LogUtils.e("Device null in send command")
            AppUtils.showAlertMsg(
                requireContext(),
                getString(R.string.notification),
                getString(R.string.retry_process)
            )
        }
    }

    override fun initLayout(): Int? {
        return null
    }

    /**
     * This only updates the toggle display; the command is sent later from handlePlugCommand.
     */
    override fun sendCommand(isOn: Boolean) {
        updateStatus(false, if (isOn) "active" else "off")
    }

    companion object {
        @JvmOverloads
        fun newInstance(
            device: DeviceEntity,
            command: Command,
            isAutoAction: Boolean = false
        ): VsmartPlugCreateFragment {
            val fragment = VsmartPlugCreateFragment()
            val extras = Bundle()
            extras.putSerializable("device_data", device)
            extras.putSerializable("command_data", command)
            // auto_action is always written here, even when false, whereas the virtual-device
            // factory writes it only when true.
            extras.putBoolean("auto_action", isAutoAction)
            fragment.arguments = extras
            return fragment
        }
    }
}
