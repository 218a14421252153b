/*
 * Lets the user pick on or off for a siren command in a template and hands the edited command back
 * through EventBus. newInstance packs the device and command into the arguments. initDevice
 * unpacks them, shows the device name and image, and passes the command's current value to
 * updateStatus. Tapping save runs handleSirentCommand. It reads the selected state of the on/off
 * button, writes "ON" or "OFF" into the command's values, posts the Command and pops back one
 * fragment. sendCommand only changes the displayed status, and callCmdInSW is empty.
 */
package com.galrelia.smarthome.ui.device.template

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import org.greenrobot.eventbus.EventBus

class SirentCreateFragment : BaseCreateTemplateFragment() {
    /**
     * The command being edited. Only initDevice assigns it, from the "command_data" argument, and
     * handleSirentCommand mutates and posts this same instance.
     */
    private var mSirentData: Command? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The title-bar action text is hidden, styled and given an empty listener, so saving
        // happens only through template_frag_tv_save.
        requireView().findViewById<TextView>(R.id.txt_action)?.isVisible = false
        requireView().findViewById<TextView>(R.id.txt_action)?.setTextColor(
            resources.getColor(R.color.btn_login_blue)
        )
        requireView().findViewById<TextView>(R.id.txt_action)?.text = getString(R.string.save)
        requireView().findViewById<TextView>(R.id.txt_action)?.setOnClickListener { }
        setVisibleBtnSave(true)
        requireView().findViewById<TextView>(R.id.template_frag_tv_save)?.setOnClickListener {
           handleSirentCommand()
        }
    }

    private fun handleSirentCommand() {
        try {
            // If mSirentData was never assigned, the !! throws NullPointerException. The catch
            // below turns that into a log line and a retry alert instead of a crash.
            val res = DeviceUtils.getCommandValues(mGson, mSirentData!!)
            // The button's selected state decides the stored value: selected gives "ON", anything
            // else "OFF".
            if (view!!.findViewById<ImageView>(R.id.btn_onoff).isSelected) {
                res.value = "ON"
            } else {
                res.value = "OFF"
            }
            mSirentData?.commandValues = res
            // Posts the mutated Command itself before backFragment(1) leaves this screen, so a
            // subscriber receives the new values.
            EventBus.getDefault().post(mSirentData)
            backFragment(1)
        } catch (e: NullPointerException) {
            LogUtils.e("Device null in send command")
            AppUtils.showAlertMsg(requireContext(),
                getString(R.string.notification),
                getString(R.string.retry_process)
            )
        }
    }

    @Suppress("SameParameterValue")
    companion object {
        @JvmOverloads
        fun newInstance(
            device: DeviceEntity,
            command: Command,
            isAutoAction: Boolean = false
        ) = SirentCreateFragment().apply {
                // These keys must match the ones read in initDevice. "auto_action" is written here
                // but not read in this class.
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
        mDevice = bundle?.getSerializable("device_data") as DeviceEntity
        setTitle(requireView().findViewById<TextView>(R.id.title_bar), mDevice?.deviceName ?: "")
        mSirentData = bundle!!.getSerializable("command_data") as Command
        val imageUrl = mDevice?.deviceType?.imageUrl ?: ""

        requireView().findViewById<SimpleDraweeView>(R.id.img_device).setImageURI(imageUrl)
        // Serializes commandValues to JSON and parses it back as CommandValues to read its value.
        // For example, "ON" gives status "active", while "OFF" or any other string gives "off".
        val dimmerValue = mGson.fromJson(mGson.toJson(
            mSirentData?.commandValues),
            CommandValues::class.java
        )
        updateStatus(false, if (dimmerValue.value == "ON") "active" else "off")
    }
    //endregion

    override fun sendCommand(isOn: Boolean) {
        // Only the displayed status changes here, and nothing is sent to a device.
        updateStatus(false, if (isOn) "active" else "off")
    }

    override fun callCmdInSW(channelLink: String, command: String) {
    }

}
