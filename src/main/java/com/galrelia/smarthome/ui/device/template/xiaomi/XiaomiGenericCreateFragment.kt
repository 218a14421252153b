/*
 * Lets the user pick the on or off state a Xiaomi generic device should take inside a command
 * being built, then hands the edited command back. newInstance puts the device and command into
 * the arguments, and initDevice reads them to show the stored state. Toggling the state here only
 * redraws the button, because sendCommand never contacts the device. Either save control runs
 * handlePlugCommand, which writes ON or OFF into the command, posts it on the default EventBus and
 * leaves the screen.
 */
package com.galrelia.smarthome.ui.device.template.xiaomi

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.device.XiaomiGenericService
import com.galrelia.smarthome.service.device.service.ICommandService
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.template.BaseCreateTemplateFragment
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import org.greenrobot.eventbus.EventBus

class XiaomiGenericCreateFragment : BaseCreateTemplateFragment() {

    /**
     * Set by initDevice and then edited and posted by handlePlugCommand, so it stays null until
     * initDevice has run.
     */
    private var mXiaomiGenericData: Command? = null

    /**
     * No layout id of its own is given here.
     */
    override fun initLayout(): Int? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The title-bar action text is hidden, yet it is still restyled, labelled and wired below,
        // so it can save too if it is ever shown.
        requireView().findViewById<TextView?>(R.id.txt_action)?.run {
            this.visibility = View.GONE
        }

        requireView().findViewById<TextView?>(R.id.txt_action)?.run {
            this.setTextColor(resources.getColor(R.color.btn_login_blue))
        }

        requireView().findViewById<TextView?>(R.id.txt_action)?.run {
            this.text = getString(R.string.save)
        }

        requireView().findViewById<TextView?>(R.id.txt_action)?.setOnClickListener {
            handlePlugCommand()
        }

        setVisibleBtnSave(true)

        // This button and the hidden action text both run the same save path.
        requireView().findViewById<TextView?>(R.id.template_frag_tv_save)?.setOnClickListener {
            handlePlugCommand()
        }
    }

    override fun initDevice() {
        // The keys read here must match the ones newInstance writes; a missing command_data makes
        // bundle!! or the cast throw.
        arguments.let { bundle ->
            mDevice = bundle?.getSerializable("device_data") as DeviceEntity

            setTitle(requireView().findViewById<TextView>(R.id.title_bar), mDevice?.deviceName ?: "")

            mXiaomiGenericData = bundle!!.getSerializable("command_data") as Command

            requireView().findViewById<SimpleDraweeView>(R.id.img_device).setImageURI(
                    mDevice?.deviceType?.imageUrl ?: "")

            // A JSON round trip through mGson turns commandValues, whatever its declared type,
            // into a CommandValues object. The service then decides from its value alone whether
            // the screen starts as active or off.
            var commandValue =  mGson.fromJson(mGson.toJson(mXiaomiGenericData?.commandValues),
                    CommandValues::class.java)
            val itemService: ICommandService = XiaomiGenericService()
            val isSwitchOn = itemService.isActive(commandValue.value)
            updateStatus(false, if (isSwitchOn) "active" else "off")
        }
    }

    private fun handlePlugCommand() {
        try {
            val commandValues =
                    DeviceUtils.getCommandValues(mGson, mXiaomiGenericData!!)
            // The button's selection at save time decides the value: selected gives ON and
            // unselected gives OFF.
            view!!.findViewById<ImageView>(R.id.btn_onoff).run {
                commandValues.value = if (isSelected) "ON" else "OFF"
            }
            mXiaomiGenericData?.commandValues = commandValues
            // Subscribers receive the Command held in mXiaomiGenericData with its updated
            // commandValues, and backFragment(1) then leaves this screen.
            EventBus.getDefault().post(mXiaomiGenericData)
            backFragment(1)
        } catch (e: NullPointerException) {
            LogUtils.e("Device null in send command")
            AppUtils.showAlertMsg(requireContext(), getString(R.string.notification),
                    getString(R.string.retry_process))
        }
    }

    override fun sendCommand(isOn: Boolean) {
        // Only the displayed state changes; no command goes to the device from this screen.
        updateStatus(false, if (isOn) "active" else "off")
    }

    /**
     * Has no effect here, because the edited command leaves only through handlePlugCommand.
     */
    override fun callCmdInSW(channelLink: String, command: String) {}

    companion object {
        @JvmOverloads
        fun newInstance(
            device: DeviceEntity,
            command: Command,
            isAutoAction: Boolean = false
        ): XiaomiGenericCreateFragment {
            val fragment = XiaomiGenericCreateFragment()

            val bundle = Bundle().apply {
                putSerializable("device_data", device)
                putSerializable("command_data", command)
                putBoolean("auto_action", isAutoAction)
            }

            fragment.arguments = bundle
            return fragment
        }
    }
}
