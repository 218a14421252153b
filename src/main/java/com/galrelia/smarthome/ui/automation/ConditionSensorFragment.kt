/*
 * Lets the user choose a sensor state as an automation condition for one device, then sends the
 * result out over EventBus. newInstance packs the device, an optional condition, an optional rule
 * list and an update flag into the arguments, and onCreateView copies them into fields before any
 * view exists. onViewCreated sets up the adapter and calls loadConditionSensor, which fills the
 * list by device type and preselects a row from a matching rule or condition. Saving builds a
 * Condition from the selected row, posts it as a Message and calls backFragment with 1 or 2.
 * getItemName is used by both loading and saving, so rules are matched on the same linked item.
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
import com.galrelia.smarthome.service.model.automation.Condition
import com.galrelia.smarthome.service.model.automation.Configuration
import com.galrelia.smarthome.service.model.automation.RuleType
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.ui.dialog.AcceptDialog
import org.greenrobot.eventbus.EventBus

class ConditionSensorFragment : BaseFragment(), ConditionSensorAdapter.ItemClickListener {

    /**
     * Set from deviceTypeToken.toString(); when mDevice is null this becomes the string "null",
     * which falls through to the else branches of both type switches.
     */
    private var mDeviceType: String = ""
    private var mAdapter: ConditionSensorAdapter? = null
    private var mDevice: DeviceEntity? = null
    /**
     * mIsUpdateFromCondition is set only when a condition arrives without the update flag, so the
     * two flags are never both true.
     */
    private var mIsUpdateRule = false
    private var mIsUpdateFromCondition = false
    private var mCondition: Condition? = null
    /**
     * Searched in loadConditionSensor for a rule on the same item; its first match replaces
     * mCondition.
     */
    private var mRules: ArrayList<BaseRule>? = null

    companion object {
        private const val KEY_DEVICE = "device_type"
        private const val KEY_CONDITION = "condition"
        private const val KEY_IS_UPDATE = "is_update_rule"

        /**
         * Generates Java overloads for the default parameters.
         */
        @JvmOverloads
        fun newInstance(
            device: DeviceEntity,
            condition: Condition? = null,
            rules: ArrayList<BaseRule>? = null,
            isUpdateRule: Boolean = false
        ): ConditionSensorFragment =
            ConditionSensorFragment().apply {
                val bundle = Bundle()
                bundle.putSerializable(KEY_DEVICE, device)
                // The flag is stored only when true, and onCreateView falls back to false when the
                // key is missing.
                if (isUpdateRule) {
                    bundle.putBoolean(KEY_IS_UPDATE, isUpdateRule)
                }
                if (condition != null) {
                    bundle.putSerializable(KEY_CONDITION, condition)
                }
                // An empty list is not stored, so mRules stays null rather than empty.
                if (!rules.isNullOrEmpty()) {
                    // This literal key must match the containsKey and getSerializable calls in
                    // onCreateView.
                    bundle.putSerializable("list_rule", rules)
                }
                arguments = bundle
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (arguments != null) {
            mDevice = requireArguments().getSerializable(KEY_DEVICE) as DeviceEntity?
            mDeviceType = mDevice?.deviceTypeToken.toString()
            if (requireArguments().containsKey("list_rule")) {
                mRules = requireArguments().getSerializable("list_rule") as ArrayList<BaseRule>?
            }
            if (requireArguments().containsKey(KEY_IS_UPDATE)) {
                mIsUpdateRule = requireArguments().getBoolean(KEY_IS_UPDATE, false)
            }
            if (requireArguments().containsKey(KEY_CONDITION)) {
                mCondition = requireArguments().getSerializable(KEY_CONDITION) as Condition?
                if (!mIsUpdateRule) {
                    mIsUpdateFromCondition = true
                }
            }
        }

        return inflater.inflate(R.layout.fragment_condition_sensor, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        // A local copy lets the compiler smart-cast the mutable field.
        val device = mDevice
        if (device != null) {
            val deviceName = device.deviceName
            if (deviceName != null) {
                setTitle(view, deviceName)
            }
        }
        view.findViewById<AppCompatImageButton>(R.id.btn_back).setOnClickListener {
            backFragment(1)
        }

        view.findViewById<AppCompatButton?>(R.id.btn_save)?.setOnClickListener {
            // A negative position means no row is selected, so the dialog is shown and nothing is
            // saved. mAdapter is assigned further down in this method, before any click can
            // happen.
            if (mAdapter!!.getSelectedPos() < 0) {
                AcceptDialog.newInstance(
                    getString(R.string.notification),
                    getString(R.string.condition_save_invalid),
                    getString(R.string.close)
                ).show(requireFragmentManager(), "SetCondition")
                return@setOnClickListener
            }
            saveCondition()
        }

        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        view.findViewById<RecyclerView?>(R.id.list_status)?.layoutManager = layoutManager
        mAdapter = ConditionSensorAdapter()
        view.findViewById<RecyclerView?>(R.id.list_status)?.adapter = mAdapter
        // The adapter reports clicks to onItemSelected, which writes the choice back into the
        // adapter, so the adapter alone holds the selection.
        mAdapter?.setItemClickListener(this)
        // Must run after mAdapter is assigned, because it fills and selects rows through it.
        loadConditionSensor()
    }

    private fun loadConditionSensor() {

        // Device types map to arrays in pairs. An unknown type gives null, which leaves the list
        // empty and skips preselection.
        val conditions: MutableList<String>? = when (mDeviceType) {
            ThingType.LumiMotionSensor.type, ThingType.MotionSensor.type -> {
                val arr = resources.getStringArray(R.array.condition_sensor_motion)
                arr.toMutableList()
            }
            ThingType.VinWaterLeak.type, ThingType.XiaomiWaterLeak.type -> {
                val arr = resources.getStringArray(R.array.condition_sensor_water_leak)
                arr.toMutableList()
            }
            ThingType.VinDoorSensor.type, ThingType.XiaomiLock.type -> {
                val arr = resources.getStringArray(R.array.condition_sensor_door)
                arr.toMutableList()
            }
            ThingType.SmokeSensor.type, ThingType.XiaomiSmoke.type -> {
                val arr = resources.getStringArray(R.array.condition_sensor_smoke)
                arr.toMutableList()
            }
            else -> null
        }

        if (conditions != null) {
            mAdapter?.addDatas(conditions)
            val linkItem = getItemName()
            if (!mRules.isNullOrEmpty()) {
                // Reuse an existing rule bound to the same item as the current condition
                val rulesItems = mRules!!.filter { it.configuration?.itemName == linkItem }.toMutableList()
                if (rulesItems.isNotEmpty()) {
                    mCondition = rulesItems[0] as Condition
                }
            }
            if (mCondition != null) {
                // Non-null assertions: a condition with no configuration throws here.
                val state = mCondition!!.configuration!!.state
                // Door sensor lists "ON" first; the other sensors list it second
                val selected = if (ThingType.VinDoorSensor.type == mDeviceType) {
                    if (!"ON".equals(state, ignoreCase = true)) 1 else 0
                } else {
                    if ("ON".equals(state, ignoreCase = true)) 1 else 0
                }
                // For example, a motion sensor with state "ON" selects row 1, while a door sensor
                // with "ON" selects row 0. A null state gives row 1 for the door sensor and row 0
                // for every other type.
                mAdapter!!.setItemSelected(selected)
            }
        }
    }

    /**
     * Picks the linked-item list for the device type and returns its first entry, or an empty
     * string when the type is unknown or the list is null or empty.
     */
    private fun getItemName(): String {

        val itemName = when (mDeviceType) {
            ThingType.LumiMotionSensor.type -> mDevice?.itemChannelLinkClass?.occupancy
            ThingType.MotionSensor.type -> mDevice?.itemChannelLinkClass?.contactsensor
            ThingType.VinWaterLeak.type -> mDevice?.itemChannelLinkClass?.waterleak
            ThingType.XiaomiWaterLeak.type -> mDevice?.itemChannelLinkClass?.waterleak
            ThingType.VinDoorSensor.type -> mDevice?.itemChannelLinkClass?.doorsensor
            ThingType.XiaomiLock.type -> mDevice?.itemChannelLinkClass?.lock
            ThingType.SmokeSensor.type -> mDevice?.itemChannelLinkClass?.smokesensor
            ThingType.XiaomiSmoke.type -> mDevice?.itemChannelLinkClass?.smokesensor
            else -> null
        }

        if (!itemName.isNullOrEmpty()) {
            return itemName.getOrNull(0) ?: ""
        }
        return ""
    }

    private fun saveCondition() {
        if (mDevice == null) return
        val condition = Condition()
        condition.label = mDevice!!.deviceName
        condition.description =
            getString(R.string.des_home_status_condition, mAdapter?.let { it.getItem(it.getSelectedPos()) })
        val configuration = Configuration()
        configuration.itemName = getItemName()

        // This mirrors the row order in loadConditionSensor. Row 0 means on for the door sensor
        // and off for every other type, so a saved condition can preselect the same row later.
        if (ThingType.VinDoorSensor.type == mDeviceType) {
            configuration.state = if (mAdapter!!.getSelectedPos() == 0) {
                getString(R.string.state_on)
            } else {
                getString(R.string.state_off)
            }
        } else {
            configuration.state = if (mAdapter!!.getSelectedPos() == 0) {
                getString(R.string.state_off)
            } else {
                getString(R.string.state_on)
            }
        }
        configuration.state = configuration.state
        // Equality comparison against the chosen state.
        configuration.operator = "="
        condition.configuration = configuration
        condition.type = RuleType.RULE_CONDITION_STATE.type
        val msg = Message()
        // 13: add condition, 14: update condition
        if (!mIsUpdateRule || mIsUpdateFromCondition) {
            msg.what = ParamsConstant.RULE_CONDITION_SENSOR
        } else {
            msg.what = ParamsConstant.RULE_CONDITION_SENSOR_UPDATED
        }
        // Subscribers tell add from update by what and read the Condition from obj.
        msg.obj = condition
        EventBus.getDefault().post(msg)
        // backFragment(2) runs only for a fresh add with no condition passed in. Every other case
        // uses backFragment(1).
        if (!mIsUpdateRule && !mIsUpdateFromCondition) {
            backFragment(2)
        } else {
            backFragment(1)
        }
    }

    override fun onItemSelected(position: Int) {
        mAdapter?.setItemSelected(position)
    }

    /**
     * This screen always reports false, whatever the system theme.
     */
    override fun getDarkMode(): Boolean {
        return false
    }
}
