/*
 * Shows a screen where the user picks a device's previous and new on/off state, then builds a
 * state-change Trigger and posts it on the default EventBus. newInstance packs the device, an
 * optional trigger, existing rules and an update flag into the arguments, and onCreateView unpacks
 * them. onViewCreated wires the buttons, sets the title and switch labels, then looks in the
 * passed rules for a trigger whose item name matches this device. A match replaces the trigger
 * argument, and the chosen trigger fills the switches. setupSwitchData then keeps the two switches
 * opposite, and saveTrigger reads them back into a new Trigger.
 */
package com.galrelia.smarthome.ui.automation

import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import com.kyleduo.switchbutton.SwitchButton
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.automation.BaseRule
import com.galrelia.smarthome.service.model.automation.Configuration
import com.galrelia.smarthome.service.model.automation.RuleType
import com.galrelia.smarthome.service.model.automation.Trigger
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.utils.AppUtils
import org.greenrobot.eventbus.EventBus

class TriggerDeviceFragment : BaseFragment() {
    private var mDevice: DeviceEntity? = null
    /**
     * Copied from the device's type token in onCreateView, and written into the saved
     * configuration's deviceType.
     */
    private var mDeviceType: String? = null
    private var mTrigger: Trigger? = null
    /**
     * Existing rules searched in onViewCreated for a trigger on the same item. They are never
     * modified here.
     */
    private var mRules: ArrayList<BaseRule>? = null
    /**
     * Chooses both the message code posted in saveTrigger and how many fragments are popped
     * afterwards.
     */
    private var mIsUpdateRule: Boolean = false

    override fun getDarkMode(): Boolean {
        return false
    }

    companion object {
        private const val KEY_DEVICE_ENTITY = "device_entity"
        private const val KEY_TRIGGER = "trigger"
        private const val KEY_IS_UPDATE = "is_update_rule"

        /**
         * Generates Java overloads, so Java callers can leave out trailing arguments.
         */
        @JvmOverloads
        fun newInstance(deviceEntity: DeviceEntity? = null, trigger: Trigger? = null, listRule: ArrayList<BaseRule>? = null, isUpdateRule: Boolean = false): TriggerDeviceFragment {
            val controlDevice = TriggerDeviceFragment()
            val bundle = Bundle()
            // The flag is stored only when true, and onCreateView leaves mIsUpdateRule false when
            // the key is absent.
            if (isUpdateRule) {
                bundle.putBoolean(KEY_IS_UPDATE, isUpdateRule)
            }
            if (deviceEntity != null) {
                bundle.putSerializable(KEY_DEVICE_ENTITY, deviceEntity)
            }
            if (trigger != null) {
                bundle.putSerializable(KEY_TRIGGER, trigger)
            }
            // A null or empty list is not stored, so mRules stays null and no matching trigger is
            // searched for.
            if (!listRule.isNullOrEmpty()) {
                bundle.putSerializable("list_rule", listRule)
            }
            controlDevice.arguments = bundle
            return controlDevice
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (requireArguments().containsKey(KEY_DEVICE_ENTITY)) {
            mDevice = requireArguments().getSerializable(KEY_DEVICE_ENTITY) as DeviceEntity
            mDeviceType = mDevice?.deviceTypeToken
        }
        if (requireArguments().containsKey(KEY_IS_UPDATE)) {
            mIsUpdateRule = requireArguments().getBoolean(KEY_IS_UPDATE, false)
        }
        if (requireArguments().containsKey(KEY_TRIGGER)) {
            mTrigger = requireArguments().getSerializable(KEY_TRIGGER) as Trigger
        }
        if (requireArguments().containsKey("list_rule")) {
            @Suppress("UNCHECKED_CAST")
            val listRule = requireArguments().getSerializable("list_rule") as ArrayList<BaseRule>
            mRules = listRule
        }
        return inflater.inflate(R.layout.fragment_trigger_sensor, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returning true consumes every touch on this root view, so taps on its empty areas do not
        // reach views lying beneath it.
        view.setOnTouchListener { _: View?, _: MotionEvent? -> true }
        setMarginStatusBar(view, R.id.height_status_bar)

        requireView().findViewById<AppCompatButton>(R.id.btn_save).setOnClickListener {
            saveTrigger()
        }

        requireView().findViewById<AppCompatImageButton>(R.id.btn_back).setOnClickListener {
            backFragment(1)
        }

        loadTriggerSensor(view)
        val rules = mRules
        // The first rule whose configuration itemName equals getItemName() wins. That item name is
        // "" when there is no device, so a rule with an empty itemName would match. The cast
        // throws if that rule is not a Trigger.
        if (!rules.isNullOrEmpty()) {
            val currentName = getItemName()
            val findTrigger = rules.filter {
                val config = it.configuration
                config != null && currentName == config.itemName
            }
            if (findTrigger.isNotEmpty()) {
                mTrigger = findTrigger[0] as Trigger
            }
        }
        val trigger = mTrigger
        if (trigger != null) {
            loadDataValue()
        }

        // This runs after loadDataValue, so it forces switchState to the inverse of
        // switchPreviousState. For example, a stored trigger with previousState ON and state ON
        // reopens showing previous ON, state OFF.
        setupSwitchData()
    }

    private fun setupSwitchData(){
        requireView().findViewById<SwitchButton>(R.id.switchState).isChecked = !requireView().findViewById<SwitchButton>(R.id.switchPreviousState).isChecked
        // Each listener writes the inverse of its own switch into the other, so the two switches
        // always show opposite states.
        requireView().findViewById<SwitchButton>(R.id.switchPreviousState).setOnCheckedChangeListener { _, isChecked ->
            requireView().findViewById<SwitchButton>(R.id.switchState).isChecked = !isChecked
        }
        requireView().findViewById<SwitchButton>(R.id.switchState).setOnCheckedChangeListener { _, isChecked ->
            requireView().findViewById<SwitchButton>(R.id.switchPreviousState).isChecked = !isChecked
        }
    }
    /**
     * Matching is case-insensitive against "ON". Any other value, or a missing configuration,
     * leaves that switch unchecked.
     */
    private fun loadDataValue() {
        val config = mTrigger?.configuration
        requireView().findViewById<SwitchButton>(R.id.switchPreviousState)?.let { switch ->
            switch.isChecked = "ON".equals(config?.previousState, ignoreCase = true)
        }
        requireView().findViewById<SwitchButton>(R.id.switchState)?.let { switch ->
            switch.isChecked = "ON".equals(config?.state, ignoreCase = true)
        }
    }

    private fun loadTriggerSensor(view: View) {
        val title = mDevice?.deviceName ?: ""
        val off = getString(R.string.off)
        val on = getString(R.string.on)
        setTitle(view, title)

        // Sets the on/off label text on both switches from string resources.
        requireView().findViewById<SwitchButton>(R.id.switchPreviousState).setText(on, off)
        requireView().findViewById<SwitchButton>(R.id.switchState).setText(on, off)
    }

    /**
     * Builds a fresh Trigger every time instead of editing mTrigger. Label, itemName and
     * deviceType are set only when a device was supplied.
     */
    private fun saveTrigger() {
        val trigger = Trigger()
        trigger.type = RuleType.RULE_TRIGGER_STATE.type
        val configuration = Configuration()
        mDevice?.let {
            trigger.label = it.deviceName
            configuration.itemName = getItemName()
            configuration.deviceType = mDeviceType
        }
        val previousState = if (requireView().findViewById<SwitchButton>(R.id.switchPreviousState).isChecked) {
            getString(R.string.state_on)
        } else {
            getString(R.string.state_off)
        }
        configuration.previousState = previousState
        val state = if (requireView().findViewById<SwitchButton>(R.id.switchState).isChecked) {
            getString(R.string.state_on)
        } else {
            getString(R.string.state_off)
        }
        configuration.state = state
        trigger.configuration = configuration
        // For example, with the two states resolved as ON and OFF, this reads "Previous State: ON
        // --> State: OFF". The actual words come from the state_on and state_off strings.
        trigger.description = "Previous State: $previousState --> State: $state"
        // Subscribers tell a new trigger from an edited one by msg.what. The Trigger travels in
        // msg.obj.
        val msg = Message()
        if (mIsUpdateRule) {
            msg.what = ParamsConstant.RULE_TRIGGER_DEVICE_UPDATED
        } else {
            msg.what = ParamsConstant.RULE_TRIGGER_DEVICE
        }
        msg.obj = trigger
        EventBus.getDefault().post(msg)
        // A new trigger pops two fragments off the back stack, and an update pops one.
        if (!mIsUpdateRule) {
            backFragment(2)
        } else {
            backFragment(1)
        }
    }

    /**
     * Picks the device's linked item for a channel key chosen by its type token, taking the first
     * value or "" when none exist. For example, SmartPlug uses "plug1_state", while the other
     * listed plug, dimmer and RGB types use "switch". Any other type falls back to the gateway
     * configuration's item_name.
     */
    private fun getItemName(): String {
        return when {
            ThingType.SmartPlug.type == mDevice?.deviceTypeToken  -> {
                AppUtils.getItemValueList(mDevice?.itemChannelLinkHashMap, "plug1_state")?.getOrNull(0) ?: ""
            }
            ThingType.VsmartPlug.type == mDevice?.deviceTypeToken  -> {
                AppUtils.getItemValueList(mDevice?.itemChannelLinkHashMap, "switch")?.getOrNull(0) ?: ""
            }
            ThingType.XiaomiPlug.type == mDevice?.deviceTypeToken  -> {
                AppUtils.getItemValueList(mDevice?.itemChannelLinkHashMap, "switch")?.getOrNull(0) ?: ""
            }
            ThingType.VinSmartDimmer.type == mDevice?.deviceTypeToken || ThingType.VinsmartRgbController.type == mDevice?.deviceTypeToken -> {
                AppUtils.getItemValueList(mDevice?.itemChannelLinkHashMap, "switch")?.getOrNull(0) ?: ""
            }
            else -> {
                mDevice?.configurationGatewayClass?.item_name ?: ""
            }
        }
    }
}
