/*
 * Runs the screen that edits the conditions of one automation rule. The rule list from the
 * arguments is split into home status, time, weekday, weather, sensor and device groups, and each
 * group is shown in its own section. Tapping a section or list row opens an editor fragment on
 * top. The editor returns its result as an EventBus Message, and onMessageEvent merges that result
 * into the fields and adapters. When the fragment detaches, saveConditions reads the lists back
 * from the three adapters and posts the time pair and the combined condition list as two Messages.
 */
package com.galrelia.smarthome.ui.automation

import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Bundle
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mukesh.R as MukeshR
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.device.AreaStatusService
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.automation.BaseRule
import com.galrelia.smarthome.service.model.automation.Condition
import com.galrelia.smarthome.service.model.automation.RuleType
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.dialog.AcceptDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.StringUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale

/**
 * Single home status, time and weekday conditions live in their own fields. Weather, sensor and
 * device conditions live in lists that mirror the three RecyclerView adapters.
 */
class AddAutoConditionFragment : BaseFragment(), View.OnClickListener {
    /**
     * Holds the argument list. onCreateView casts this same object to mConditions, so any removal
     * from mConditions also changes this list, and this list is what the sensor and device editors
     * receive.
     */
    private var mRules: ArrayList<BaseRule>? = null
    /**
     * Read only to build mOtherItemNames. It stays null when the caller passed no other rules.
     */
    private var mOtherRules: ArrayList<BaseRule>? = null

    /**
     * Kept outside the three lists. It is matched by an itemName containing "area_status" or
     * "areastatus", and it has no adapter of its own.
     */
    private var mConditionHomeStatus: Condition? = null
    /**
     * Holds either a condition-time or a trigger-time rule. saveConditions posts it together with
     * mConditionWeek, and either may be null.
     */
    private var mConditionTime: Condition? = null
    private var mConditionWeek: Condition? = null

    private var mConditionSensorAdapter: AutomationRuleAdapter? = null
    private var mConditionDeviceAdapter: AutomationRuleAdapter? = null
    private var mConditionWeatherAdapter: AutomationRuleAdapter? = null

    /**
     * After the arguments are read, this is the mRules object itself. saveConditions clears and
     * refills it in the order home status, weather, sensor, device.
     */
    private var mConditions: MutableList<Condition> = mutableListOf()
    private var mWeatherConditions: MutableList<Condition> = mutableListOf()
    private var mSensorConditions: MutableList<Condition> = mutableListOf()
    /**
     * With no home status condition, this starts as the same object as mConditions. The removeAll
     * calls below then also strip weather and sensor conditions from mConditions and mRules.
     */
    private var mDeviceConditions: MutableList<Condition> = mutableListOf()
    /**
     * Filled only by a non-empty device list from the view model. onConditionClicked returns early
     * while it is null or empty.
     */
    private var mDeviceEntities: List<DeviceEntity>?= null
    /**
     * Passed to ConditionHomeStatusFragment. It stays null until the home device list arrives,
     * then falls back to AreaStatusService when no matching device is found.
     */
    private var mDeviceAreaStatus: DeviceEntity?= null
    private var mDeviceViewModel: DeviceViewModel?= null
    private var mDeviceWeatherForecast: DeviceEntity?= null
    /**
     * onConditionClicked removes this value plus "_" from the front of each deviceToken before
     * matching it against a condition's itemName.
     */
    private var mGwId: String?= null

    /**
     * Non-empty itemNames of the other rules. They go to DeviceStatusConditionFragment as items
     * that are already selected.
     */
    private var mOtherItemNames: MutableList<String>? = null

    companion object {
        /**
         * Stores both lists as Serializable under "list_rule" and "list_other_rule". A null
         * otherRules is stored as null, and onCreateView reads it back as a null mOtherRules.
         */
        fun newInstance(
            rules: ArrayList<BaseRule>, otherRules: ArrayList<BaseRule>? = null
        ): AddAutoConditionFragment {
            val args = Bundle()
            args.putSerializable("list_rule", rules)
            args.putSerializable("list_other_rule", otherRules)
            val fragment = AddAutoConditionFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun getDarkMode(): Boolean {
        return false
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_add_auto_conditon, container, false)
        setMarginStatusBar(rootView, R.id.height_status_bar)

        // Returning true consumes every touch on the root, so touches do not reach views behind
        // this screen.
        rootView.setOnTouchListener { v, event -> true }

        arguments?.let {
            // Without "list_rule", every list keeps its empty default and every single condition
            // stays null.
            if (requireArguments().containsKey("list_rule")) {
                mRules =
                    requireArguments().getSerializable("list_rule") as ArrayList<BaseRule>
                // The cast allows null, so a missing other-rule list leaves mOtherRules and
                // mOtherItemNames null.
                val listRules = requireArguments().getSerializable("list_other_rule")
                mOtherRules = listRules as ArrayList<BaseRule>?
                mOtherItemNames = mOtherRules?.filter { !it.configuration?.itemName.isNullOrEmpty() }
                    ?.map { it.configuration!! }
                    ?.map { it.itemName }?.toMutableList()

                // Split rules by condition kind
                mConditions = mRules as MutableList<Condition>
                // Only the first match is taken. It also stays in mConditions, unlike the time and
                // weekday conditions below.
                mConditionHomeStatus = mConditions.find {
                    it.configuration?.itemName?.isNotEmpty() == true && it.configuration?.itemName?.run {
                        contains("area_status") || contains("areastatus")
                    } == true
                }
                // Takes the first condition whose type is either the condition-time or the
                // trigger-time rule type.
                mConditionTime =
                    mConditions.find { it.type == RuleType.RULE_CONDITION_TIME.type || it.type == RuleType.RULE_TRIGGER_TIME.type }
                mConditionWeek =
                    mConditions.find { it.type == RuleType.RULE_CONDITION_DAY_OF_WEEK.type }
                // The time and weekday conditions are removed so they land in none of the weather,
                // sensor or device lists. Because mConditions is mRules, they leave mRules too.
                mConditionTime?.let {
                    mConditions.remove(it)
                }
                mConditionWeek?.let {
                    mConditions.remove(it)
                }
                // Weather conditions are those whose itemName contains "weather_current".
                mWeatherConditions = mConditions.filter {
                    it.configuration?.itemName?.isNotEmpty() == true && it.configuration?.itemName?.run {
                        contains("weather_current")
                    } == true
                }.toMutableList()
                // A condition counts as a sensor when its itemName contains the type string of any
                // listed sensor-like ThingType.
                mSensorConditions = mConditions.filter {
                    it.configuration?.itemName?.isNotEmpty() == true && it.configuration?.itemName?.run {
                        contains(ThingType.LumiMotionSensor.type)
                                || contains(ThingType.MotionSensor.type)
                                || contains(ThingType.VinWaterLeak.type)
                                || contains(ThingType.XiaomiWaterLeak.type)
                                || contains(ThingType.VinDoorSensor.type)
                                || contains(ThingType.XiaomiLock.type)
                                || contains(ThingType.SmokeSensor.type)
                                || contains(ThingType.XiaomiSmoke.type)
                                || contains(ThingType.SensorEnvironment.type)
                    } == true
                }.toMutableList()
                // By default every remaining condition is a device condition. Weather and sensor
                // entries are removed below.
                mDeviceConditions = mConditions

                // When a home status exists, the device list becomes a new filtered copy without
                // any entry sharing its itemName. Each remaining condition must have a
                // configuration here, because it is dereferenced with !!.
                mConditionHomeStatus?.let { area ->
                    mDeviceConditions = mConditions
                        .filter { it.configuration!!.itemName != area.configuration!!.itemName }
                        .toMutableList()
                }

                // Example: remaining items [area_status, weather_current_temp, a motion sensor
                // item, a light]. Home status is the first, weather holds the second, sensor holds
                // the third, and the device copy ends as [light].
                if (mWeatherConditions.isNotEmpty()) {
                    mDeviceConditions.removeAll(mWeatherConditions)
                }

                if (mSensorConditions.isNotEmpty()) {
                    mDeviceConditions.removeAll(mSensorConditions)
                }
            }
        }

        // Check weather device
        mGwId = AppTokenManager.getInstance().getGatewayPw(context)
        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        mDeviceViewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
        // The weather section is shown only while a weather-forecast device exists for the home
        // token. Both observers are bound to the view lifecycle.
        mDeviceViewModel?.getDeviceByDeviceTypeToken(ThingType.WeatherForecast.type, homeToken)
            ?.observe(viewLifecycleOwner) {
                if (it != null) {
                    mDeviceWeatherForecast = it
                    rootView.findViewById<View>(R.id.weather_layout).visibility = View.VISIBLE
                } else {
                    rootView.findViewById<View>(R.id.weather_layout).visibility = View.GONE
                }
            }
        // A null or empty result is ignored, so the previous devices and area status are kept.
        mDeviceViewModel?.getDeviceHome(homeToken)?.observe(viewLifecycleOwner) {
            if (it.isNullOrEmpty()) {
                return@observe
            }

            mDeviceEntities = it

            // The first device of the area-status type that has a non-null itemChannelLinkClass is
            // taken.
            mDeviceAreaStatus = mDeviceEntities?.find { dev ->
                ThingType.AreaStatus.type == dev.deviceTypeToken && dev.itemChannelLinkClass != null
            }

            if (mDeviceAreaStatus == null) mDeviceAreaStatus = AreaStatusService.getAreaStatus()
        }

        return rootView
    }

    /**
     * Wires the section clicks, then shows the single conditions, builds the three adapters and
     * finally fills them. initHeader and the list filling call requireView and the adapters, so
     * they must come after the adapters exist.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<AppCompatImageButton>(R.id.btn_back)
            ?.setOnClickListener(this)
        view.findViewById<AppCompatButton>(R.id.btn_save)
            ?.setOnClickListener(this)
        view.findViewById<RelativeLayout>(R.id.setup_time_layout)
            ?.setOnClickListener(this)
        view.findViewById<RelativeLayout>(R.id.weather_layout)
            ?.setOnClickListener(this)
        view.findViewById<RelativeLayout>(R.id.sensor_status_layout)
            ?.setOnClickListener(this)
        view.findViewById<RelativeLayout>(R.id.device_status_layout)
            ?.setOnClickListener(this)
        view.findViewById<RelativeLayout>(R.id.home_status_layout)
            ?.setOnClickListener(this)
        // Hides the home status row and drops the condition from mConditions. Nulling the field
        // keeps it out of saveConditions.
        view.findViewById<ImageView>(R.id.homeStatusRemoveIcon)
            ?.setOnClickListener {
                view.findViewById<TextView>(R.id.homeStatusText)?.typeface = Typeface.DEFAULT
                view.findViewById<RelativeLayout>(R.id.homeStatusItem)?.visibility = View.GONE
                if (mConditionHomeStatus != null) {
                    mConditions.remove(mConditionHomeStatus!!)
                }
                mConditionHomeStatus = null
            }

        // Here the field comes from the arguments, and showHomeStatusCondition appends it to
        // mConditions.
        if (mConditionHomeStatus != null) {
            showHomeStatusCondition()
        }

        // A loaded time condition is drawn only together with a weekday condition.
        if (mConditionTime != null && mConditionWeek != null) {
            showTimeCondition()
        }

        // Clears both halves, so saveConditions later posts [null, null] as the time pair.
        view.findViewById<ImageView>(R.id.setupTimeRemoveIcon)
            ?.setOnClickListener {
                mConditionTime = null
                mConditionWeek = null
                view.findViewById<RelativeLayout>(R.id.setupTimeItem)?.visibility = View.GONE
            }

        // Each RecyclerView needs its own LinearLayoutManager, because a layout manager can be
        // attached to only one RecyclerView at a time.
        val layoutManagerSensor = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        val layoutManagerDevice = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        val layoutManagerWeather = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        view.findViewById<RecyclerView>(R.id.listConditionSensor)?.layoutManager = layoutManagerSensor
        view.findViewById<RecyclerView>(R.id.listConditionDevice)?.layoutManager = layoutManagerDevice
        view.findViewById<RecyclerView>(R.id.listConditionWeather)?.layoutManager = layoutManagerWeather
        view.findViewById<RecyclerView>(R.id.listConditionSensor)?.isNestedScrollingEnabled = false
        view.findViewById<RecyclerView>(R.id.listConditionDevice)?.isNestedScrollingEnabled = false
        view.findViewById<RecyclerView>(R.id.listConditionWeather)?.isNestedScrollingEnabled = false


        // Tapping a row opens the weather editor. Removing a row drops it from both the field list
        // and the adapter, and the section title returns to normal weight once the adapter is
        // empty.
        mConditionWeatherAdapter =
            AutomationRuleAdapter(context, object :
                AutomationRuleAdapter.OnItemClickListener {
                override fun onItemClicked(position: Int) {
                    // The clicked item is cast to Condition before the editor is opened.
                    val condition = mConditionWeatherAdapter?.getRuleItem(position)
                    transitToAddConditionWeather(condition as Condition)
                }

                override fun onRuleRemove(position: Int) {
                    val condition = mConditionWeatherAdapter?.getRuleItem(position)
                    mWeatherConditions.remove(condition)
                    mConditionWeatherAdapter?.removeAutomationRule(condition)
                    if (mConditionWeatherAdapter?.itemCount == 0) {
                        view.findViewById<TextView>(R.id.weatherText)?.typeface = Typeface.DEFAULT
                    }
                }
            })


        // Sensor rows open their editor through onConditionClicked with isSensorDevice set to
        // true. Removing a row mirrors the weather adapter.
        mConditionSensorAdapter =
            AutomationRuleAdapter(context, object :
                AutomationRuleAdapter.OnItemClickListener {
                override fun onItemClicked(position: Int) {
                    val condition = mConditionSensorAdapter?.getRuleItem(position)
                    onConditionClicked(condition as Condition, true)
                }

                override fun onRuleRemove(position: Int) {
                    val condition = mConditionSensorAdapter?.getRuleItem(position)
                    mSensorConditions.remove(condition)
                    mConditionSensorAdapter?.removeAutomationRule(condition)
                    if (mConditionSensorAdapter?.itemCount == 0) {
                        view.findViewById<TextView>(R.id.sensorStatusText)?.typeface =
                            Typeface.DEFAULT
                    }
                }
            })


        // Device rows use the same path with isSensorDevice set to false.
        mConditionDeviceAdapter = AutomationRuleAdapter(context, object :
            AutomationRuleAdapter.OnItemClickListener {
            override fun onItemClicked(position: Int) {
                val condition = mConditionDeviceAdapter?.getRuleItem(position)
                onConditionClicked(condition as Condition, false)
            }

            override fun onRuleRemove(position: Int) {
                val condition = mConditionDeviceAdapter?.getRuleItem(position)
                mDeviceConditions.remove(condition)
                mConditionDeviceAdapter?.removeAutomationRule(condition)
                if (mConditionDeviceAdapter?.itemCount == 0) {
                    view.findViewById<TextView>(R.id.deviceStatusText)?.typeface =
                        Typeface.DEFAULT
                }
            }
        })

        mConditionSensorAdapter?.setIsRuleConditionView(true)
        mConditionDeviceAdapter?.setIsRuleConditionView(true)
        mConditionWeatherAdapter?.setIsRuleConditionView(true)
        // One decoration instance is shared by all three lists.
        val itemDecoration = DividerRuleItemDecoration(requireActivity(), R.drawable.item_divider_rule_auto)
        view.findViewById<RecyclerView>(R.id.listConditionSensor)?.addItemDecoration(itemDecoration)
        view.findViewById<RecyclerView>(R.id.listConditionDevice)?.addItemDecoration(itemDecoration)
        view.findViewById<RecyclerView>(R.id.listConditionWeather)?.addItemDecoration(itemDecoration)
        view.findViewById<RecyclerView>(R.id.listConditionSensor)?.adapter = mConditionSensorAdapter
        view.findViewById<RecyclerView>(R.id.listConditionDevice)?.adapter = mConditionDeviceAdapter
        view.findViewById<RecyclerView>(R.id.listConditionWeather)?.adapter = mConditionWeatherAdapter

        // initHeader replaces the back-button listener set above with a lambda that calls
        // backFragment(1) directly, without the click debounce in onClick.
        initHeader()

        // Sections with no conditions keep their layout visibility and title weight. Filled
        // sections are shown with a bold title.
        if (mWeatherConditions.isNotEmpty()) {
            view.findViewById<RecyclerView>(R.id.listConditionWeather)?.visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.weatherText)?.typeface = Typeface.DEFAULT_BOLD
            mConditionWeatherAdapter!!.addConditionRules(mWeatherConditions)
        }

        if (mSensorConditions.isNotEmpty()) {
            view.findViewById<RecyclerView>(R.id.listConditionSensor)?.visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.sensorStatusText)?.typeface = Typeface.DEFAULT_BOLD
            mConditionSensorAdapter!!.addConditionRules(mSensorConditions)
        }

        if (mDeviceConditions.isNotEmpty()) {
            view.findViewById<RecyclerView>(R.id.listConditionDevice)?.visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.deviceStatusText)?.typeface = Typeface.DEFAULT_BOLD
            mConditionDeviceAdapter!!.addConditionRules(mDeviceConditions)
        }

    }

    /**
     * Saving on detach means that leaving by back or by save both publish the current conditions.
     */
    override fun onDetach() {
        super.onDetach()
        saveConditions()
    }

    /**
     * Only weather_current conditions open the editor. The editor gets every weather_current
     * condition currently in the adapter, not only the tapped one.
     */
    private fun transitToAddConditionWeather(condition: Condition) {
        val itemName = condition.configuration!!.itemName
        if (!itemName.isNullOrEmpty() && itemName.contains("weather_current")) {
            // The editor receives every weather condition currently in the weather list.
            val list = (mConditionWeatherAdapter!!.ruleList as MutableList<Condition>).filter {
                it.configuration != null && it.configuration?.itemName?.contains("weather_current") == true
            }

            val fragment = ConditionWeatherFragment.newInstance(ArrayList(list), false, true)
            // Add fragment
            FragmentUtils.addFragment(
                fragmentManager, fragment,
                MukeshR.id.content, true
            )
        }

    }

    /**
     * Opens the editor for a state condition by finding its device. Non-state conditions, a
     * missing itemName, or a device list that has not loaded yet all end without navigation.
     */
    private fun onConditionClicked(condition: Condition?, isSensorDevice: Boolean) {
        // lastClickTime is shared with onClick, so a list tap right after a section tap is also
        // ignored.
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()

        if (condition == null) return
        val conditionLabel = condition.configuration?.itemName
        if (conditionLabel.isNullOrEmpty()) return
        val condName = condition.label
        // Only RULE_CONDITION_STATE conditions can be mapped to a device. Every other type returns
        // here.
        val deviceFound = if (condition.type == RuleType.RULE_CONDITION_STATE.type) {
            if (mDeviceEntities.isNullOrEmpty()) {
                return
            } else {
                // Example: with mGwId "gw1" and deviceToken "gw1_abc", the token becomes "abc". An
                // itemName containing "abc", or a label equal to the device name, selects that
                // device, and the first match wins.
                mDeviceEntities?.find { dev ->
                    val token = dev.deviceToken?.removePrefix("${mGwId}_")
                    conditionLabel.contains(token.toString()) || condName == dev.deviceName
                }
            }
        } else {
            return
        }

        // If there is no fragment manager or no device matched, nothing is opened.
        fragmentManager?.let {
            if (deviceFound != null) {
                val fragment: BaseFragment = if (isSensorDevice) {
                    val deviceType = deviceFound.deviceTypeToken
                    // Environment sensors carry several conditions per device, so their editor
                    // gets every sensor condition with the same label. Other sensors and devices
                    // get the single condition plus mRules.
                    if (deviceType.contains(ThingType.SensorEnvironment.type)) {
                        ConditionEnvironmentSensorFragment.newInstance(
                            deviceFound,
                            ArrayList<Condition>((mConditionSensorAdapter!!.ruleList as MutableList<Condition>).filter { condName == it.label }),
                            false, true
                        )
                    } else {
                        ConditionSensorFragment.newInstance(deviceFound, condition, mRules)
                    }
                } else {
                    ConditionDeviceFragment.newInstance(deviceFound, condition, mRules)
                }

                FragmentUtils.addFragment(it, fragment, MukeshR.id.content, true)
            }
        }
    }

    /**
     * Runs on the main thread and dispatches on Message.what. Each branch casts obj to the type
     * its sender is expected to use.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(msgType: Message?) {
        if (msgType != null) {
            when (msgType.what) {
                // Time or day-of-week condition
                ParamsConstant.RULE_CONDITION_TIME_ADDED -> {
                    // An empty type clears both time and weekday. Otherwise the type decides which
                    // of the two is replaced: the weekdays, or the time (a period or an exact time).
                    val condition = msgType.obj as Condition
                    // An empty type clears both time and weekday.
                    if (TextUtils.isEmpty(condition.type)) {
                        mConditionWeek = null
                        mConditionTime = null
                    } else if (condition.type != RuleType.RULE_CONDITION_DAY_OF_WEEK.type) {
                        mConditionTime = condition
                    } else {
                        mConditionWeek = condition
                    }
                    showTimeCondition()
                }
                // Weather conditions
                ParamsConstant.RULE_CONDITION_WEATHER_ADDED -> {
                    // The whole weather list is replaced. The section is shown and bolded first,
                    // so an empty result leaves a visible, empty, bold section.
                    val conditions = msgType.obj as List<Condition>
                    requireView().findViewById<TextView>(R.id.weatherText)?.typeface =
                        Typeface.DEFAULT_BOLD
                    requireView().findViewById<RecyclerView>(R.id.listConditionWeather)?.visibility =
                        View.VISIBLE
                    mWeatherConditions.clear()
                    mConditionWeatherAdapter?.clearAllData()
                    if (conditions.isNullOrEmpty()) return
                    mWeatherConditions = conditions.toMutableList()
                    mConditionWeatherAdapter!!.addConditionRules(conditions)
                }
                // Environment sensor conditions
                ParamsConstant.RULE_CONDITION_SENSOR_ENV -> {
                    // Each incoming condition first removes any sensor entry with the same
                    // itemName. All incoming conditions are then appended at the end, so replaced
                    // entries do not keep their positions.
                    val condition = msgType.obj as List<Condition>
                    requireView().findViewById<TextView>(R.id.sensorStatusText)?.typeface =
                        Typeface.DEFAULT_BOLD
                    requireView().findViewById<RecyclerView>(R.id.listConditionSensor)?.visibility =
                        View.VISIBLE
                    condition?.let {
                        it.forEach { cond -> removeSensorCondition(cond) }
                    }
                    mConditionSensorAdapter!!.addConditionRules(condition)
                }
                // Sensor condition
                ParamsConstant.RULE_CONDITION_SENSOR -> {
                    val condition = msgType.obj as Condition
                    requireView().findViewById<TextView>(R.id.sensorStatusText)?.typeface =
                        Typeface.DEFAULT_BOLD
                    requireView().findViewById<RecyclerView>(R.id.listConditionSensor)?.visibility =
                        View.VISIBLE
                    // Example: list [A, B, C] and a new B' with B's itemName. B is removed and
                    // index 1 is passed with B' to the adapter. With no match, B' is added without
                    // an index.
                    val deviceSensorIndex = removeSensorCondition(condition)
                    if (deviceSensorIndex != -1) {
                        mConditionSensorAdapter!!.addAutomationRule(condition, deviceSensorIndex)
                    } else {
                        mConditionSensorAdapter!!.addAutomationRule(condition)
                    }
                }
                // Device status condition
                ParamsConstant.RULE_CONDITION_DEVICE -> {
                    val condition = msgType.obj as Condition
                    requireView().findViewById<TextView>(R.id.deviceStatusText)?.typeface =
                        Typeface.DEFAULT_BOLD
                    requireView().findViewById<RecyclerView>(R.id.listConditionDevice)?.visibility =
                        View.VISIBLE
                    val deviceStatusIndex = removeDeviceCondition(condition)
                    if (deviceStatusIndex != -1) {
                        mConditionDeviceAdapter!!.addAutomationRule(condition, deviceStatusIndex)
                    } else {
                        mConditionDeviceAdapter!!.addAutomationRule(condition)
                    }
                }
                // Home status condition
                ParamsConstant.RULE_CONDITION_HOME_STATUS_ADDED -> {
                    // The previous home status is removed from mConditions before the new one is
                    // set, because showHomeStatusCondition appends the new one.
                    mConditionHomeStatus?.let {
                        mConditions.remove(mConditionHomeStatus)
                    }
                    mConditionHomeStatus = msgType.obj as Condition
                    showHomeStatusCondition()
                }
            }
        }
    }

    /**
     * Fills the time row with either an exact time ("at" text) or a "From start to end" range. It
     * then fills the weekday row, which sets the row's final visibility.
     */
    private fun showTimeCondition() {
        // When configuration.time is null, the range text is used, and null start or end values
        // appear as the text "null".
        if (mConditionTime != null) {
            val timeCondition = mConditionTime!!.configuration
            val timeFrom = timeCondition?.startTime
            val timeTo = timeCondition?.endTime
            requireView().findViewById<TextView>(R.id.setupTimeValue)?.typeface =
                Typeface.DEFAULT_BOLD
            requireView().findViewById<TextView>(R.id.setupTimeValue)?.text =
                timeCondition?.time?.let { getString(R.string.condition_time_at, it) } ?:
                "${StringUtils.capitalize(getString(R.string.from))} $timeFrom ${getString(R.string.to)} $timeTo"
            requireView().findViewById<RelativeLayout>(R.id.setupTimeItem)?.visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<RelativeLayout>(R.id.setupTimeItem)?.visibility = View.GONE
        }
        // This branch runs last, so the setupTimeItem row ends visible exactly when a weekday
        // condition exists, whatever the time branch set.
        if (mConditionWeek != null) {
            requireView().findViewById<RelativeLayout>(R.id.setupTimeItem)?.visibility =
                View.VISIBLE
            val weeklyTrigger = mConditionWeek!!.configuration
            val days = StringBuilder()
            if (weeklyTrigger != null) {
                if (!weeklyTrigger.days.isNullOrEmpty()) {
                    // Example: days ["MON", " Tue"] are trimmed and lowercased to "mon" and "tue",
                    // looked up as string resources, and joined as "first, second".
                    for ((index, day) in weeklyTrigger.days.withIndex()) {
                        val localizedDay = AppUtils.getStringResourceByName(
                            context,
                            day.trim { it <= ' ' }.lowercase(Locale.getDefault())
                        )
                        days.append(localizedDay)
                        val lastIndex =
                            index == weeklyTrigger.days.size - 1
                        // Skipping the separator after the last day avoids a trailing comma.
                        if (lastIndex) {
                            continue
                        }
                        days.append(", ")
                    }
                }
            }

            // The repeat title and the joined day list are prefixed with a bullet.
            val contentVal = "• " + getString(R.string.automation_repeat_title) + " $days"
            requireView().findViewById<TextView>(R.id.setupWeekValue)?.text = contentVal
        } else {
            requireView().findViewById<RelativeLayout>(R.id.setupTimeItem)?.visibility = View.GONE
        }

    }

    /**
     * Shows the home status row, with the configuration's state name looked up as a string
     * resource. It appends the condition to mConditions on every call and needs
     * mConditionHomeStatus to be non-null.
     */
    private fun showHomeStatusCondition() {
        val name = mConditionHomeStatus?.configuration?.state
        val state = AppUtils.getStringResourceByName(
            context,
            name
        )

        requireView().findViewById<TextView>(R.id.homeStatusText)?.typeface = Typeface.DEFAULT_BOLD
        requireView().findViewById<RelativeLayout>(R.id.homeStatusItem)?.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.homeStatusValue)?.text =
            getString(R.string.sensor_state_value, state)
        this.mConditions.add(mConditionHomeStatus!!)
    }

    /**
     * Re-points mSensorConditions at the adapter's rule list, then removes the first entry whose
     * itemName matches the incoming condition. Returns that entry's index before removal, or -1
     * when there is none.
     */
    private fun removeSensorCondition(condition: Condition): Int {
        val deviceName = condition.configuration!!.itemName
        // The field now refers to the adapter's list object, so later reads see what the adapter
        // holds.
        mSensorConditions = mConditionSensorAdapter!!.ruleList as MutableList<Condition>
        // Check list sensor already add
        if (mSensorConditions.isNotEmpty()) {
            val deviceTemp =
                mSensorConditions.find { cond -> cond.configuration!!.itemName == deviceName }
            if (deviceTemp != null) {
                val index = mSensorConditions.indexOf(deviceTemp)
                mSensorConditions.remove(deviceTemp)
                mConditionSensorAdapter!!.removeAutomationRule(deviceTemp)
                return index
            }
        }
        return -1
    }

    /**
     * Works the same way as removeSensorCondition, but on the device adapter and
     * mDeviceConditions.
     */
    private fun removeDeviceCondition(condition: Condition): Int {
        val deviceName = condition.configuration!!.itemName
        mDeviceConditions = mConditionDeviceAdapter!!.ruleList as MutableList<Condition>
        // Check list device already add
        if (mDeviceConditions.isNotEmpty()) {
            val deviceTemp =
                mDeviceConditions.find { cond -> cond.configuration!!.itemName == deviceName }
            if (deviceTemp != null) {
                val index = mDeviceConditions.indexOf(deviceTemp)
                mDeviceConditions.remove(deviceTemp)
                mConditionDeviceAdapter!!.removeAutomationRule(deviceTemp)
                return index
            }
        }
        return -1
    }

    /**
     * Ignores clicks that come sooner than TIME_CLICK after the previous one, then routes by view
     * id to the matching editor.
     */
    override fun onClick(v: View) {
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()

        when (v.id) {
            R.id.setup_time_layout -> transitToSetupTime()
            // Unlike a row tap, this passes every rule in the weather adapter, without the
            // weather_current filter, and without the third flag.
            R.id.weather_layout -> {
                val rules = mConditionWeatherAdapter!!.ruleList
                val fragment = ConditionWeatherFragment.newInstance(ArrayList(rules), false)
                FragmentUtils.addFragment(requireFragmentManager(), fragment, MukeshR.id.content, true)
            }
            // Opens the shared status picker with copies of the current sensor rows and the other
            // rules' item names. The second flag is true here and false in the device branch.
            R.id.sensor_status_layout -> {
                val otherSelectedItems = ArrayList<String>()
                if (!mOtherItemNames.isNullOrEmpty()) {
                    otherSelectedItems.addAll(mOtherItemNames!!)
                }
                FragmentUtils.addFragment(
                    requireFragmentManager(),
                    DeviceStatusConditionFragment.newInstance(
                        false,
                        true,
                        ArrayList(mConditionSensorAdapter!!.ruleList),
                        otherSelectedItems
                    ),
                    MukeshR.id.content, true
                )
            }
            R.id.device_status_layout -> {
                val otherSelectedItems = ArrayList<String?>()
                if (!mOtherItemNames.isNullOrEmpty()) {
                    otherSelectedItems.addAll(mOtherItemNames!!)
                }
                FragmentUtils.addFragment(
                    requireFragmentManager(),
                    DeviceStatusConditionFragment.newInstance(
                        false,
                        false,
                        ArrayList(mConditionDeviceAdapter!!.ruleList),
                        otherSelectedItems
                    ),
                    MukeshR.id.content,
                    true
                )
            }
            // mDeviceAreaStatus is still null if the home device list has not arrived yet.
            R.id.home_status_layout -> {
                FragmentUtils.addFragment(
                    requireFragmentManager(), ConditionHomeStatusFragment.newInstance(
                        mDeviceAreaStatus,
                        mConditionHomeStatus, false
                    )
                    , MukeshR.id.content, true
                )
            }
            // Both buttons only leave the screen. Publishing happens in onDetach through
            // saveConditions.
            R.id.btn_back, R.id.btn_save -> {
                backFragment(1)
            }
        }
    }

    private fun initHeader() {
        // Tints the back icon black with SRC_ATOP and sets the title to the condition label.
        requireView().findViewById<AppCompatImageButton?>(R.id.btn_back)
            ?.setColorFilter(
                resources.getColor(R.color.black),
                PorterDuff.Mode.SRC_ATOP
            )
        requireView().findViewById<AppCompatImageButton?>(R.id.btn_back)?.setOnClickListener {
            backFragment(1)
        }

        requireView().findViewById<TextView?>(R.id.title_bar)?.text = getString(R.string.condition)
    }

    /**
     * Existing time and weekday are passed as [time, week] only when both exist. Otherwise a blank
     * time editor opens.
     */
    private fun transitToSetupTime() {
        var fragment: Fragment
        val rules = mutableListOf<BaseRule?>()
        if (mConditionTime != null && mConditionWeek != null) {
            rules.add(mConditionTime)
            rules.add(mConditionWeek)
        }
        fragment = if (rules.isEmpty()) {
            AddConditionTimeFragment()
        } else {
            AddConditionTimeFragment.newInstance(ArrayList(rules))
        }
        FragmentUtils.addFragment(
            fragmentManager, fragment,
            MukeshR.id.content, true
        )
    }

    /**
     * Reads the three lists back from the adapters, because rows may have been removed or replaced
     * there. It then rebuilds mConditions and posts two Messages.
     */
    private fun saveConditions() {
        // Collect the current rules from the adapters
        mWeatherConditions = mConditionWeatherAdapter!!.ruleList as MutableList<Condition>
        mSensorConditions = mConditionSensorAdapter!!.ruleList as MutableList<Condition>
        mDeviceConditions = mConditionDeviceAdapter!!.ruleList as MutableList<Condition>
        val event = Message()
        event.what = ParamsConstant.RULE_CONDITIONS_SAVE
        // Both branches clear mConditions. With nothing selected, the result is the same as the
        // else branch with every group empty.
        if (mConditionHomeStatus == null && mSensorConditions.isEmpty() && mDeviceConditions.isEmpty() &&
            mWeatherConditions.isEmpty()
        ) {
            mConditions.clear()
        } else {
            mConditions.clear()
            mConditionHomeStatus?.let{ mConditions.add(it) }
            mConditions.addAll(mWeatherConditions)
            mConditions.addAll(mSensorConditions)
            mConditions.addAll(mDeviceConditions)
        }

        val messageCondition = Message()
        messageCondition.what = ParamsConstant.RULE_CONDITIONS_TIME_SAVE
        // The pair is always two entries in the order time, weekday, and either entry may be null.
        // It is posted before the condition list.
        messageCondition.obj = mutableListOf(mConditionTime, mConditionWeek)
        EventBus.getDefault().post(messageCondition)
        // The posted object is mConditions itself, not a copy.
        event.obj = mConditions
        EventBus.getDefault().post(event)
    }

    /**
     * Builds a notification dialog with a close button and an empty confirm listener, and shows it
     * under the tag "CannotSetWeather".
     */
    private fun showDialogCannotSetWeather() {
        val acceptDialog = AcceptDialog.newInstance(
            getString(R.string.notification),
            getString(R.string.cannot_set_weather),
            getString(R.string.close)
        )
        acceptDialog.setConfirmListener { }
        acceptDialog.show(requireFragmentManager(), "CannotSetWeather")
    }
}
