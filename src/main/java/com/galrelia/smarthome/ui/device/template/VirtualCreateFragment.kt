/*
 * Shows an on/off screen for one device and turns the toggle state into one of two results when
 * the user saves. In automation mode (isAutoAction) it builds an Action and posts it on EventBus
 * inside a Message; otherwise it posts the edited Command itself. initDevice reads the device and
 * command from the arguments and sets the toggle's starting state. onViewCreated reads two update
 * flags that later decide both the message code and the value passed to backFragment.
 */
package com.galrelia.smarthome.ui.device.template

import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.automation.Action
import com.galrelia.smarthome.service.model.automation.Configuration
import com.galrelia.smarthome.service.model.automation.RuleType
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import org.greenrobot.eventbus.EventBus

class VirtualCreateFragment : BaseCreateTemplateFragment() {
    private var mVirtualData: Command? = null
    /**
     * Read from the is_update_rule argument in onViewCreated and used only in saveAction.
     */
    private var mIsUpdateRule = false
    private var mIsUpdateFromAction = false
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing key leaves its flag false, which matches newInstance, since it writes each key
        // only when the flag is true.
        if (arguments != null) {
            if (requireArguments().containsKey(KEY_IS_UPDATE)) {
                mIsUpdateRule = requireArguments().getBoolean(KEY_IS_UPDATE, false)
            }
            if (requireArguments().containsKey(KEY_IS_UPDATE_FROM_ACTION)) {
                mIsUpdateFromAction =
                    requireArguments().getBoolean(KEY_IS_UPDATE_FROM_ACTION, false)
            }
        }

        requireView().findViewById<TextView?>(R.id.txt_action)?.let {
            it.visibility = View.GONE
            it.setTextColor(resources.getColor(R.color.btn_login_blue))
            it.setText(getString(R.string.save))
            // The hidden title-bar button and the save button share this same branch, so both
            // behave identically.
            it.setOnClickListener {
                if (isAutoAction) {
                    saveAction()
                } else {
                    handleAirAction()
                }
            }
        }
        setVisibleBtnSave(true)
        requireView().findViewById<TextView?>(R.id.template_frag_tv_save)?.let {
            it.setOnClickListener {
                if (isAutoAction) {
                    saveAction()
                } else {
                    handleAirAction()
                }
            }
        }
    }

    override fun callCmdInSW(channelLink: String, command: String) {
        //NOT USE
    }

    override fun initLayout(): Int? {
        return null
    }

    override fun initDevice() {
        super.initDevice()
        val bundle = arguments
        mDevice = bundle!!.getSerializable("device_data") as DeviceEntity
        setTitle(
            requireView().findViewById<TextView?>(R.id.title_bar),
            mDevice?.deviceName ?: ""
        )
        mVirtualData = bundle.getSerializable("command_data") as Command
        // The Gson round trip turns whatever object commandValues holds into a CommandValues
        // instance, so its value can be read.
        val commandValues: CommandValues? =
            mGson.fromJson(mGson.toJson(mVirtualData?.commandValues), CommandValues::class.java)
        // The toggle starts off, and a value of exactly "ON" turns it on. An existing mAction then
        // overrides this with its own configuration command, so value "ON" with an action command
        // of "OFF" still shows off. When commandValues is null, updateStatus is never called.
        var currentState = "off"
        if (commandValues != null) {
            if ("ON" == commandValues.value) {
                currentState = "active"
            }
            mAction?.let {
                val configuration = it.configuration!!
                currentState = if (configuration.command == "ON") "active" else "off"
            }
            updateStatus(false, currentState)
        }
    }

    //Xử lí bật tắt cho Device
    private fun handleAirAction() {
        // A missing command or view raises NullPointerException, which is caught here and shown as
        // a retry alert rather than crashing.
        try {
            val commandValues = DeviceUtils.getCommandValues(mGson, mVirtualData!!)
            // The toggle's selected state becomes the string "ON" or "OFF" written into the
            // command.
            commandValues.value = if (view!!.findViewById<ImageView?>(R.id.btn_onoff)!!.isSelected) "ON" else "OFF"
            mVirtualData?.commandValues = commandValues
            EventBus.getDefault().post(mVirtualData)
            // This pops one fragment only after the updated Command has been posted.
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
     * Builds a state-type Action that is labelled with the device name and carries the toggle's ON
     * or OFF command plus the item it applies to.
     */
    private fun saveAction() {
        val action = Action()
        action.label = mDevice?.deviceName ?: ""
        action.type = RuleType.RULE_ACTION_STATE.type
        val configuration = Configuration()
        configuration.command =
            if (requireView().findViewById<ImageView?>(R.id.btn_onoff)!!.isSelected) "ON" else "OFF"
        val deviceTypeToken = mDevice?.deviceTypeToken ?: ""
        // The item name defaults to the gateway item. Plug-like types use the first link of
        // whichever channel entry the HashMap iterates first. An empty map keeps the gateway
        // item.
        var pair = mDevice?.configurationGatewayClass?.item_name ?: ""
        if(ThingType.SmartPlug.type ==  deviceTypeToken
            || ThingType.XiaomiPlug.type ==  deviceTypeToken
            || ThingType.VsmartPlug.type ==  deviceTypeToken
            || ThingType.ValveWaterGeekLink.type ==  deviceTypeToken
            || ThingType.XiaomiGeneric1.type == deviceTypeToken
            || ThingType.XiaomiGeneric2.type == deviceTypeToken
            || ThingType.XiaomiGeneric3.type == deviceTypeToken
            || ThingType.XiaomiGeneric4.type == deviceTypeToken){
            mDevice?.itemChannelLinkHashMap?.entries?.firstOrNull()?.also { pair = it.value?.getOrNull(0) ?: "" }
        }
        // For the siren type, the item is the first warning_device link, or an empty string when
        // that list is empty or missing.
        if(ThingType.VinsmartSiren.type == deviceTypeToken){
            pair = mDevice?.itemChannelLinkClass?.warning_device?.getOrNull(0) ?: ""
        }
        configuration.itemName = pair
        action.configuration = configuration
        // For example, a selected toggle gives the description "State ON".
        action.description = "State " + configuration.command
        val message = Message()
        // The UPDATED code is used only for a rule update that did not start from an action. With
        // both flags true, RULE_ACTION_DEVICE is posted instead.
        if (mIsUpdateRule && !mIsUpdateFromAction) {
            message.what = ParamsConstant.RULE_ACTION_DEVICE_UPDATED
        } else {
            message.what = ParamsConstant.RULE_ACTION_DEVICE
        }
        message.obj = action
        EventBus.getDefault().post(message)
        // backFragment gets 1 when either update flag is set, and 2 for a new action.
        if (mIsUpdateRule || mIsUpdateFromAction) {
            backFragment(1)
        } else {
            backFragment(2)
        }
    }

    companion object {
        private const val KEY_IS_UPDATE = "is_update_rule"
        private const val KEY_IS_UPDATE_FROM_ACTION = "is_update_from_action"
        @JvmOverloads
        fun newInstance(
            device: DeviceEntity,
            command: Command,
            isAutoAction: Boolean = false,
            action: Action? = null,
            isUpdateRule: Boolean = false,
            isUpdateFromAction: Boolean = false
        ): VirtualCreateFragment {
            val fragment = VirtualCreateFragment()
            val extras = Bundle()
            extras.putSerializable("device_data", device)
            extras.putSerializable("command_data", command)
            // Each flag is stored only when true, so readers must treat a missing key as false.
            if (isAutoAction) {
                extras.putBoolean("auto_action", isAutoAction)
            }
            if (action != null) {
                extras.putSerializable("action", action)
            }
            if (isUpdateRule) {
                extras.putBoolean(KEY_IS_UPDATE, isUpdateRule)
            }
            if (isUpdateFromAction) {
                extras.putBoolean(KEY_IS_UPDATE_FROM_ACTION, isUpdateFromAction)
            }
            fragment.arguments = extras
            return fragment
        }
    }

    /**
     * This only refreshes the toggle through updateStatus; nothing is posted until save is
     * pressed.
     */
    override fun sendCommand(isOn: Boolean) {
        updateStatus(false, if (isOn) "active" else "off")
    }
}
