/*
 * Lists the two states of a sensor device and turns the chosen one into a state Trigger for that
 * device's item. Arguments are read in onCreateView, and the rest depends on them: onViewCreated
 * builds the adapter, then loadTriggerSensor fills it from mDeviceType and preselects a stored
 * state. The stored state comes from the trigger passed in, unless the rule list holds a rule on
 * the same item; that rule then replaces it. Save builds a new Trigger from the selected row,
 * posts it over EventBus inside a Message, and pops one or two screens.
 */
package com.galrelia.smarthome.ui.automation

import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.automation.BaseRule
import com.galrelia.smarthome.service.model.automation.Configuration
import com.galrelia.smarthome.service.model.automation.RuleType
import com.galrelia.smarthome.service.model.automation.Trigger
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.ui.dialog.AcceptDialog
import org.greenrobot.eventbus.EventBus

/**
 * Picks the state of a sensor (door, motion, water leak, smoke, lock) that starts an automation.
 * The trigger counterpart of ConditionSensorFragment: same states and item, posted as a state
 * trigger with what = 30, which AddAutoWhenFragment lists as a sensor trigger.
 */
class TriggerSensorFragment : BaseFragment(), ConditionSensorAdapter.ItemClickListener {
    /**
     * Holds the device's type token as text. When the device or its token is null, toString gives
     * the text "null".
     */
    private var mDeviceType: String = ""
    private var mAdapter: ConditionSensorAdapter? = null
    private var mDevice: DeviceEntity? = null
    private var mIsUpdateRule = false
    private var mTrigger: Trigger? = null
    /**
     * Holds the rules already in the automation. When states load, a rule on this device's item
     * takes the place of mTrigger.
     */
    private var mRules: ArrayList<BaseRule>? = null

    companion object {
        private const val KEY_DEVICE = "device_type"
        private const val KEY_TRIGGER = "trigger"
        private const val KEY_IS_UPDATE = "is_update_rule"

        /**
         * Lets Java callers pass only the leading arguments. A null trigger, or a null or empty
         * rule list, is left out of the bundle, so reading it back in onCreateView yields null.
         */
        @JvmOverloads
        fun newInstance(
            device: DeviceEntity,
            trigger: Trigger? = null,
            rules: ArrayList<BaseRule>? = null,
            isUpdateRule: Boolean = false
        ): TriggerSensorFragment = TriggerSensorFragment().apply {
            arguments = Bundle().apply {
                putSerializable(KEY_DEVICE, device)
                putBoolean(KEY_IS_UPDATE, isUpdateRule)
                if (trigger != null) putSerializable(KEY_TRIGGER, trigger)
                if (!rules.isNullOrEmpty()) putSerializable("list_rule", rules)
            }
        }
    }

    /**
     * The rule list comes back from the bundle untyped, so its cast to ArrayList<BaseRule> is
     * unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        arguments?.let {
            mDevice = it.getSerializable(KEY_DEVICE) as DeviceEntity?
            mDeviceType = mDevice?.deviceTypeToken.toString()
            mRules = it.getSerializable("list_rule") as ArrayList<BaseRule>?
            mIsUpdateRule = it.getBoolean(KEY_IS_UPDATE, false)
            mTrigger = it.getSerializable(KEY_TRIGGER) as Trigger?
        }
        return inflater.inflate(R.layout.fragment_condition_sensor, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        mDevice?.deviceName?.let { setTitle(view, it) }
        view.findViewById<AppCompatImageButton>(R.id.btn_back).setOnClickListener { backFragment(1) }
        view.findViewById<AppCompatButton?>(R.id.btn_save)?.setOnClickListener {
            // A save with no row chosen (selected position below zero) shows a notice and keeps
            // the screen open. mAdapter is assigned further down in this same method, so it is set
            // before any click can run.
            if (mAdapter!!.getSelectedPos() < 0) {
                AcceptDialog.newInstance(
                    getString(R.string.notification),
                    getString(R.string.condition_save_invalid),
                    getString(R.string.close)
                ).show(requireFragmentManager(), "SetTrigger")
                return@setOnClickListener
            }
            saveTrigger()
        }
        view.findViewById<RecyclerView?>(R.id.list_status)?.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        mAdapter = ConditionSensorAdapter()
        view.findViewById<RecyclerView?>(R.id.list_status)?.adapter = mAdapter
        mAdapter?.setItemClickListener(this)
        // Called only after the adapter and its listener are attached, so the preselection lands
        // in the adapter the list shows.
        loadTriggerSensor()
    }

    private fun loadTriggerSensor() {
        // Each pair of device types shares one two-state string array. Any other type returns
        // here, which leaves the list empty and nothing selected.
        val states = when (mDeviceType) {
            ThingType.LumiMotionSensor.type, ThingType.MotionSensor.type -> R.array.condition_sensor_motion
            ThingType.VinWaterLeak.type, ThingType.XiaomiWaterLeak.type -> R.array.condition_sensor_water_leak
            ThingType.VinDoorSensor.type, ThingType.XiaomiLock.type -> R.array.condition_sensor_door
            ThingType.SmokeSensor.type, ThingType.XiaomiSmoke.type -> R.array.condition_sensor_smoke
            else -> return
        }
        mAdapter?.addDatas(resources.getStringArray(states).toMutableList())
        val linkItem = getItemName()
        // Looks for an existing rule on this device's item. A match replaces the trigger passed
        // in, so editing starts from the state stored in the automation.
        mRules?.firstOrNull { it.configuration?.itemName == linkItem }?.let { mTrigger = it as Trigger }
        val state = mTrigger?.configuration?.state ?: return
        // Row 0 is chosen when "the state is ON" equals isOnFirst. Door sensor with "on": true ==
        // true gives 0. Motion sensor with "ON": true == false gives 1. Motion sensor with "OFF":
        // false == false gives 0. No stored state returns above with no row selected.
        mAdapter?.setItemSelected(if ("ON".equals(state, ignoreCase = true) == isOnFirst()) 0 else 1)
    }

    /** The door sensor lists "ON" first; the other sensors list it second. */
    private fun isOnFirst() = ThingType.VinDoorSensor.type == mDeviceType

    /**
     * Picks the link field for the device type and returns its first entry. No device, no links,
     * an unknown type or an empty entry all give an empty string.
     */
    private fun getItemName(): String {
        val links = mDevice?.itemChannelLinkClass
        val itemName = when (mDeviceType) {
            ThingType.LumiMotionSensor.type -> links?.occupancy
            ThingType.MotionSensor.type -> links?.contactsensor
            ThingType.VinWaterLeak.type, ThingType.XiaomiWaterLeak.type -> links?.waterleak
            ThingType.VinDoorSensor.type -> links?.doorsensor
            ThingType.XiaomiLock.type -> links?.lock
            ThingType.SmokeSensor.type, ThingType.XiaomiSmoke.type -> links?.smokesensor
            else -> null
        }
        return itemName?.getOrNull(0) ?: ""
    }

    /**
     * Builds a fresh Trigger instead of editing mTrigger, so the receiver always gets the current
     * item, device type and state.
     */
    private fun saveTrigger() {
        val device = mDevice ?: return
        val selected = mAdapter!!.getSelectedPos()
        val trigger = Trigger()
        trigger.label = device.deviceName
        trigger.type = RuleType.RULE_TRIGGER_STATE.type
        // The description is the string resource filled with the label of the selected row.
        trigger.description = getString(R.string.des_home_status_condition, mAdapter?.getItem(selected))
        val configuration = Configuration()
        configuration.itemName = getItemName()
        configuration.deviceType = mDeviceType
        // Maps the row back to a state with the same rule loading uses. For the door sensor, row 0
        // is on and row 1 is off. For the other sensors, row 0 is off and row 1 is on.
        configuration.state = getString(if ((selected == 0) == isOnFirst()) R.string.state_on else R.string.state_off)
        trigger.configuration = configuration
        val msg = Message()
        // The Trigger travels as the Message's obj. The what value tells the receiver which kind
        // of rule it carries.
        msg.what = ParamsConstant.RULE_TRIGGER_SENSOR
        msg.obj = trigger
        EventBus.getDefault().post(msg)
        // Adding a rule pops the device list too; updating pops only this screen.
        backFragment(if (mIsUpdateRule) 1 else 2)
    }

    /**
     * A row click only moves the selection; nothing is saved until the save button is pressed.
     */
    override fun onItemSelected(position: Int) {
        mAdapter?.setItemSelected(position)
    }

    override fun getDarkMode(): Boolean = false
}
