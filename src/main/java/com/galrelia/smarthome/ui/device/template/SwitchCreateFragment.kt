/*
 * Lets the user pick ON or OFF for a switch device and hands the choice back over EventBus, then
 * pops back off the fragment stack. Its arguments come from newInstance and are read in
 * onViewCreated and initDevice. Both save buttons route to saveAction or handleAirAction. Each
 * path reads the selected state of btn_onoff and posts either a rule Action wrapped in a Message
 * or the edited Command itself. The update flag picks the message code and how many fragments are
 * popped.
 */
package com.galrelia.smarthome.ui.device.template

import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.automation.Action
import com.galrelia.smarthome.service.model.automation.Configuration
import com.galrelia.smarthome.service.model.automation.RuleType
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.ui.device.DeviceUtils
import org.greenrobot.eventbus.EventBus

class SwitchCreateFragment : BaseCreateTemplateFragment() {

    /**
     * Read from the "auto_action" argument in initDevice; inside handleAirAction it decides
     * between posting a rule Action and posting the raw Command.
     */
    private var mIsAutoAction = false

    /**
     * True only when the bundle holds KEY_IS_UPDATE. It selects RULE_ACTION_DEVICE_UPDATED over
     * RULE_ACTION_DEVICE and pops one fragment instead of two.
     */
    private var mIsUpdateRule = false

    /**
     * The Command passed to newInstance; handleAirAction overwrites its commandValues.value before
     * posting it.
     */
    private var mSwitchData: Command? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // newInstance writes KEY_IS_UPDATE only when it is true, so a missing key leaves the flag
        // false.
        arguments?.let { bundle ->
            if (bundle.containsKey(KEY_IS_UPDATE)) {
                mIsUpdateRule = bundle.getBoolean(KEY_IS_UPDATE, false)
            }
        }
        // txt_action is hidden but gets the same listener as template_frag_tv_save, so both run
        // the same save logic.
        requireView().findViewById<TextView>(R.id.txt_action)?.visibility = View.GONE

        requireView().findViewById<TextView>(R.id.txt_action)?.setTextColor(resources.getColor(R.color.btn_login_blue))
        requireView().findViewById<TextView>(R.id.txt_action)?.text = getString(R.string.save)
        requireView().findViewById<TextView>(R.id.txt_action)?.setOnClickListener {
            if (isAutoAction) {
                saveAction()
            } else {
                handleAirAction()
            }
        }

        setVisibleBtnSave(true)
        requireView().findViewById<TextView>(R.id.template_frag_tv_save)?.setOnClickListener {
            if (isAutoAction) {
                saveAction()
            } else {
                handleAirAction()
            }
        }
    }

    override fun initDevice() {
        mDevice = arguments?.getSerializable("device_data") as DeviceEntity
        setTitle(requireView().findViewById(R.id.title_bar), mDevice?.deviceName ?: "")
        // These non-null casts require the "command_data" argument that newInstance always puts in
        // the bundle.
        mSwitchData = arguments!!.getSerializable("command_data") as Command
        mIsAutoAction = arguments!!.getBoolean("auto_action")

        val imageURL = mDevice?.deviceType?.imageUrl ?: ""
        requireView().findViewById<SimpleDraweeView>(R.id.img_device).setImageURI(imageURL)
        // The Gson round trip turns whatever object commandValues holds into a CommandValues; a
        // value of "ON" shows "active", any other value shows "off".
        val json: String = mGson.toJson(mSwitchData?.commandValues)
        val commandValues: CommandValues = mGson.fromJson(json, CommandValues::class.java)
        val status = if (commandValues.value == "ON") "active" else "off"
        updateStatus(mDevice?.isDisconnected ?: false, status)
    }

    private fun saveAction() {
        val action = Action()
        action.label = mDevice?.deviceName ?: ""
        action.type = RuleType.RULE_ACTION_STATE.type
        val configuration = Configuration()
        // The selected state of btn_onoff is the user's choice, so selected maps to "ON" and
        // unselected to "OFF".
        val statusCommand =
            if (requireView().findViewById<ImageView>(R.id.btn_onoff).isSelected) "ON" else "OFF"
        configuration.command = statusCommand

        // The item name is the first switch2 channel link; when that is missing or empty, it falls
        // back to the gateway item_name, then to an empty string.
        var switchValue = mDevice?.itemChannelLinkClass?.switch2?.getOrNull(0) ?: ""
        if (TextUtils.isEmpty(switchValue)) {
            switchValue = mDevice?.configurationGatewayClass?.item_name ?: ""
        }

        configuration.itemName = switchValue
        action.configuration = configuration
        action.description = "State $statusCommand"

        // Subscribers tell new actions from edited ones by message.what, and message.obj carries
        // the Action.
        val message = Message()
        if (mIsUpdateRule) {
            message.what = ParamsConstant.RULE_ACTION_DEVICE_UPDATED
        } else {
            message.what = ParamsConstant.RULE_ACTION_DEVICE
        }
        message.obj = action
        EventBus.getDefault().post(message)

        if (mIsUpdateRule == false) {
            backFragment(2) // x2 2 man hinhf
        } else {
            backFragment(1)
        }
    }

    private fun handleAirAction() {
        // This call requires a non-null mSwitchData. The ON/OFF value is written into the command
        // values and stored back, so the posted Command carries the new state.
        val commandValues = DeviceUtils.getCommandValues(mGson, mSwitchData!!)
        val status = if (requireView().findViewById<ImageView>(R.id.btn_onoff).isSelected) "ON" else "OFF"
        commandValues.value = status
        mSwitchData?.commandValues = commandValues
        // Unlike saveAction, this branch also sets configuration.state and uses deviceTypeToken as
        // the item name.
        if (mIsAutoAction == true) {
            val action = Action()
            action.label = mDevice?.deviceName ?: ""
            action.type = RuleType.RULE_ACTION_STATE.type
            val configuration = Configuration()
            configuration.command = status
            configuration.state = status
            configuration.itemName = mDevice?.deviceTypeToken ?: ""
            action.configuration = configuration

            val message = Message()
            if (mIsUpdateRule) {
                message.what = ParamsConstant.RULE_ACTION_DEVICE_UPDATED
            } else {
                message.what = ParamsConstant.RULE_ACTION_DEVICE
            }

            message.obj = action
            EventBus.getDefault().post(message)
            if (mIsUpdateRule == false) {
                backFragment(2) // x2 2 man hinhf
            } else {
                backFragment(1)
            }
        } else {
            // Outside automation, the Command object is posted directly, not wrapped in a Message.
            EventBus.getDefault().post(mSwitchData)
            backFragment(1)
        }
    }

    override fun initLayout(): Int? = null

    /**
     * It only changes the displayed status; no command reaches the device from here.
     */
    override fun sendCommand(onOff: Boolean) {
        updateStatus(false, if (onOff) "active" else "off")
    }

    override fun callCmdInSW(channelLink: String, command: String) {

    }

    companion object {

        private const val KEY_IS_UPDATE = "is_update_rule"

        @JvmOverloads
        fun newInstance(
            device: DeviceEntity, command: Command, isAutoAction: Boolean = false, isUpdateRule: Boolean = false
        ): SwitchCreateFragment {
            val fragment = SwitchCreateFragment()
            val bundle = Bundle()
            bundle.putSerializable("device_data", device)
            bundle.putSerializable("command_data", command)
            bundle.putBoolean("auto_action", isAutoAction)
            if (isUpdateRule) {
                bundle.putBoolean(KEY_IS_UPDATE, isUpdateRule)
            }
            fragment.arguments = bundle
            return fragment
        }
    }
}
