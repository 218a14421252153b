/*
 * Lets the user pick the on or off state that a saved plug command should carry, then hands the
 * edited command back. newInstance stores the device and command as arguments, and initDevice
 * reads them back. initDevice shows the device name and image, and a status worked out from the
 * command's stored value, not from the live device. Both the title-bar action text and the save
 * text view call handlePlugCommand. It writes "ON" or "OFF" into the command, posts it on the
 * default EventBus and steps back one fragment. sendCommand only changes what is shown, so nothing
 * reaches the device from this screen.
 */
package com.galrelia.smarthome.ui.device.template.xiaomi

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
import com.galrelia.smarthome.ui.device.template.BaseCreateTemplateFragment
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils

import org.greenrobot.eventbus.EventBus

class XiaomiPlugCreateFragment : BaseCreateTemplateFragment() {

    /**
     * Set from the "command_data" argument in initDevice, then changed and posted by
     * handlePlugCommand. Until initDevice has run it is null, and saving then fails into the retry
     * alert.
     */
    private var mXiaomiPlugData: Command? = null

    override fun initLayout(): Int? {
        return null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The action text is hidden first, yet the next lines still give it a colour, the save
        // label and a click handler.
        val txtAction = (requireView().findViewById<View>(R.id.txt_action) as TextView?)
        if (txtAction != null) {
            txtAction.visibility = View.GONE
        }
        val txt_action = requireView().findViewById<View>(R.id.txt_action) as TextView?
        if (txt_action != null) {
            txt_action.setTextColor(resources.getColor(R.color.btn_login_blue))
        }
        val txt_action2 = requireView().findViewById<View>(R.id.txt_action) as TextView?
        if (txt_action2 != null) {
            txt_action2.text = getString(R.string.save)
        }
        val txt_action3 = requireView().findViewById<View>(R.id.txt_action) as TextView?
        if (txt_action3 != null) {
            txt_action3.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    handlePlugCommand()
                }
            })
        }
        // The save text view and the action text both lead to handlePlugCommand, so either click
        // saves in the same way.
        setVisibleBtnSave(true)
        val template_frag_tv_save = requireView().findViewById<View>(R.id.template_frag_tv_save) as TextView?
        if (template_frag_tv_save != null) {
            template_frag_tv_save.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    handlePlugCommand()
                }
            })
        }
    }

    override fun initDevice() {
        val arguments: Bundle? = arguments
        // Needs the "device_data" argument from newInstance; without it the non-null cast throws.
        mDevice = arguments?.getSerializable("device_data") as DeviceEntity
        val title_bar = requireView().findViewById<View>(R.id.title_bar) as TextView
        setTitle(title_bar, mDevice?.deviceName ?: "")
        mXiaomiPlugData = arguments?.getSerializable("command_data") as Command
        (requireView().findViewById<View>(R.id.img_device) as SimpleDraweeView).setImageURI(
            mDevice?.deviceType?.imageUrl ?: ""
        )
        // Turns the command values into JSON with Gson and reads them back, giving a typed
        // CommandValues whatever object commandValues holds.
        val commandValues: CommandValues = mGson.fromJson(
            mGson.toJson(
                mXiaomiPlugData?.commandValues
            ), CommandValues::class.java
        )

        // The first status comes only from the stored command value, as judged by
        // SmartPlugService.isActive.
        val iCommandService: ICommandService = SmartPlugService()
        updateStatus(
            isDisconnected = false,
            status = if (iCommandService.isActive(commandValues.value)) "active" else "off"
        )
    }

    /**
     * Takes the on or off choice from the selected state of the on/off button and puts it into a
     * fresh copy of the command values. It then posts the same Command instance on the default
     * EventBus and goes back one fragment.
     */
    private fun handlePlugCommand() {
        try {
            val commandValues = DeviceUtils.getCommandValues(
                mGson, mXiaomiPlugData!!
            )
            val btn_onoff = requireView().findViewById<View>(R.id.btn_onoff) as ImageView
            commandValues.value = if (btn_onoff.isSelected) "ON" else "OFF"
            mXiaomiPlugData?.commandValues = commandValues
            EventBus.getDefault().post(mXiaomiPlugData)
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
     * Only the shown status changes here. The choice is kept only when handlePlugCommand runs.
     */
    override fun sendCommand(isOn: Boolean) {
        updateStatus(
            isDisconnected = false,
            status = if (isOn) "active" else "off"
        )
    }

    override fun callCmdInSW(channelLink: String, command: String) {

    }

    companion object {
        /**
         * Java callers also get a two-argument overload, with isAutoAction set to false.
         */
        @JvmOverloads
        fun newInstance(
            device: DeviceEntity, command: Command, isAutoAction: Boolean = false
        ): XiaomiPlugCreateFragment {
            val f = XiaomiPlugCreateFragment()

            val args = Bundle()
            args.putSerializable("device_data", device)
            args.putSerializable("command_data", command)
            args.putBoolean("auto_action", isAutoAction)
            f.arguments = args

            return f
        }
    }


}
