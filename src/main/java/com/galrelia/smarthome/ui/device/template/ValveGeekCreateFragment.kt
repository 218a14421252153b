/*
 * Builds a screen that records an on/off state for a valve device as a Command without sending
 * anything to the device. initDevice fills in the title, the image and the starting on/off display
 * from the device and Command stored in the arguments by newInstance. sendCommand changes only the
 * local display. Saving reads the toggle's selection, writes "ON" or "OFF" into the Command's
 * values, posts that Command on the default EventBus and steps back one screen, so any subscriber
 * for Command receives the edited object.
 */
package com.galrelia.smarthome.ui.device.template

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.device.ValveWaterGeekLinkService
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import org.greenrobot.eventbus.EventBus

class ValveGeekCreateFragment : BaseCreateTemplateFragment() {

    /**
     * The Command being edited: read from the arguments in initDevice, then changed and posted by
     * handlePlugCommand, so initDevice must run before a save.
     */
    private var mValveGeekData: Command? = null

    companion object {
        @JvmOverloads
        fun newInstance(device: DeviceEntity, command: Command, isAutoAction: Boolean = false): ValveGeekCreateFragment {
            val fragment = ValveGeekCreateFragment()
            val bundle = Bundle()
            bundle.putSerializable("device_data", device)
            bundle.putSerializable("command_data", command)
            bundle.putBoolean("auto_action", isAutoAction)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun initDevice() {
        arguments.let {
            mDevice = it?.getSerializable("device_data") as DeviceEntity
            view?.findViewById<TextView>(R.id.title_bar)?.text = mDevice?.deviceName ?: ""
            mValveGeekData = it!!.getSerializable("command_data") as Command

            view?.findViewById<SimpleDraweeView>(R.id.img_device)?.setImageURI(mDevice?.deviceType?.imageUrl ?: "")

            // Serializes the command values to JSON and parses them back, so whatever form
            // commandValues holds is converted to CommandValues before its value is tested.
            val commandValue: CommandValues = mGson.fromJson(
                mGson.toJson(mValveGeekData?.commandValues),
                CommandValues::class.java)
            // Shows the stored state with the disconnected flag false: a value that
            // ValveWaterGeekLinkService.isActive accepts shows "active", and any other value shows
            // "off".
            updateStatus(false,
                if (ValveWaterGeekLinkService().isActive(commandValue.value)) {
                    "active"
                } else {
                    "off"
                })
        }
    }

    override fun initLayout(): Int? {
        return null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The header action is hidden but still wired to save, so template_frag_tv_save is the
        // visible way to save unless something else shows txt_action.
        view.findViewById<TextView>(R.id.txt_action)?.visibility = View.GONE
        view.findViewById<TextView>(R.id.txt_action)?.setTextColor(resources.getColor(R.color.btn_login_blue))
        view.findViewById<TextView>(R.id.txt_action)?.text = getString(R.string.save)
        view.findViewById<TextView>(R.id.txt_action)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                handlePlugCommand()
            }
        })
        setVisibleBtnSave(true)
        view.findViewById<TextView>(R.id.template_frag_tv_save)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                handlePlugCommand()
            }
        })
    }

    private fun handlePlugCommand() {
        try {
            // The toggle's current selection becomes the saved value, whatever value initDevice
            // loaded: selected gives "ON", unselected gives "OFF".
            val commandValue: CommandValues = DeviceUtils.getCommandValues(mGson, mValveGeekData!!)
            commandValue.value = if (view!!.findViewById<ImageView>(R.id.btn_onoff).isSelected) {
                "ON"
            } else {
                "OFF"
            }
            mValveGeekData?.commandValues = commandValue
            // The Command is posted before leaving the screen, so the receiver gets the updated
            // object; nothing is sent to the device here.
            EventBus.getDefault().post(mValveGeekData)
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

    /**
     * Updates only the displayed state, with disconnected false, because no device command is sent
     * while a command is being composed.
     */
    override fun sendCommand(isOn: Boolean) {
        updateStatus(false,
            if (isOn) {
                "active"
            } else {
                "off"
            })
    }

    override fun callCmdInSW(channelLink: String, command: String) {
    }
}
