/*
 * Edits the trigger (the "when" part) of an automation rule. It splits the incoming rule list into
 * one home status trigger, weather triggers, sensor triggers and the remaining device triggers,
 * and shows each group in its own section. Tapping a section or an item opens an editor fragment
 * on top; those editors report back through EventBus Message events, which onMessageEvent applies
 * to the matching list and adapter. Each group's list and its adapter must be changed together.
 * When the fragment detaches, saveTriggers rebuilds mTriggers in a fixed order and posts it as a
 * RULE_TRIGGERS_SAVE message. Device data used to match a trigger to its device comes from
 * DeviceViewModel LiveData observed in onCreateView.
 */
package com.galrelia.smarthome.ui.automation

import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Bundle
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.device.AreaStatusService
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.automation.BaseRule
import com.galrelia.smarthome.service.model.automation.RuleType
import com.galrelia.smarthome.service.model.automation.Trigger
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.dialog.AcceptDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AddAutoWhenFragment : BaseFragment(), View.OnClickListener {

    /**
     * All triggers of the rule; after onCreateView reads its arguments it is the same list object
     * as mRules, so changes here also change mRules.
     */
    private var mTriggers: MutableList<Trigger> = mutableListOf()
    /**
     * Triggers whose item name contains "weather", shown by mTriggerWeatherAdapter.
     */
    private var mWeatherTriggers: MutableList<Trigger> = mutableListOf()
    /**
     * Triggers whose item name contains one of the sensor ThingType type strings listed in
     * onCreateView, shown by mTriggerSensorAdapter.
     */
    private var mSensorTriggers: MutableList<Trigger> = mutableListOf()
    /**
     * Triggers that are neither home status, weather nor sensor triggers, shown by
     * mTriggerDeviceAdapter.
     */
    private var mDeviceTriggers: MutableList<Trigger> = mutableListOf()

    /**
     * The single home status trigger, or null; it is shown in its own row instead of a list.
     */
    private var mTriggerHome: Trigger? = null
    private var mRules: ArrayList<BaseRule>? = null
    private var mOtherRules: ArrayList<BaseRule>? = null
    /**
     * Item names used by the other rules; a copy is handed to DeviceStatusConditionFragment on
     * each open.
     */
    private var mOtherItemNames: MutableList<String>? = null
    private var mTriggerSensorAdapter: AutomationRuleAdapter? = null
    private var mTriggerDeviceAdapter: AutomationRuleAdapter? = null
    private var mTriggerWeatherAdapter: AutomationRuleAdapter? = null
    /**
     * Gateway value whose "<value>_" prefix is stripped from device tokens when matching a trigger
     * to a device.
     */
    private var mGwId: String? = null
    private var mDeviceViewModel: DeviceViewModel? = null
    /**
     * Area status device passed to TriggerHomeStatusFragment; null until the device observer has
     * delivered data.
     */
    private var mDeviceAreaStatus: DeviceEntity? = null
    /**
     * Home devices from the last non-empty LiveData emission, searched by onTriggerClicked.
     */
    private var mDeviceEntities: List<DeviceEntity>? = null
    private var mDeviceWeatherForecast: DeviceEntity? = null

    override fun getDarkMode(): Boolean {
        return false
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_auto_add_when, container, false)
        setMarginStatusBar(rootView, R.id.height_status_bar)
        // Returning true consumes every touch on the root, so touches don't reach views under this
        // fragment.
        rootView.setOnTouchListener { _: View?, _: MotionEvent? -> true }
        // Arguments are read only when "list_rule" exists; without it every trigger list stays
        // empty.
        if (arguments != null && requireArguments().containsKey("list_rule")) {
            mRules = requireArguments().getSerializable("list_rule") as ArrayList<BaseRule>
            mOtherRules = requireArguments().getSerializable("list_other_rule") as ArrayList<BaseRule>?
            mOtherItemNames =
                mOtherRules?.filter { !TextUtils.isEmpty(it.configuration?.itemName) }
                    ?.mapNotNull { it.configuration?.itemName }?.toMutableList()
            // The rule list itself is used as the trigger list, not a copy
            mTriggers = mRules as MutableList<Trigger>
            // The first trigger whose item name contains "area_status" or "areastatus" becomes the
            // home status trigger, for example an item name "gw_areastatus_1" would match.
            mTriggerHome = mTriggers.find {
                val itemName = it.configuration?.itemName
                itemName != null && itemName.isNotEmpty() && (itemName.contains("area_status") || itemName.contains("areastatus"))
            }
            mWeatherTriggers = mTriggers.filter {
                val itemName = it.configuration?.itemName
                itemName != null && itemName.isNotEmpty() && (itemName.contains("weather"))
            }.toMutableList()
            mSensorTriggers = mTriggers.filter {
                val itemName = it.configuration?.itemName
                // A trigger counts as a sensor trigger when its item name contains any of these
                // eight type strings; a trigger can also land in the weather list, in which case
                // it is removed from the device list twice without effect.
                itemName != null && itemName.isNotEmpty() && listOf(
                    ThingType.LumiMotionSensor.type,
                    ThingType.MotionSensor.type,
                    ThingType.VinWaterLeak.type,
                    ThingType.XiaomiWaterLeak.type,
                    ThingType.VinDoorSensor.type,
                    ThingType.XiaomiLock.type,
                    ThingType.SmokeSensor.type,
                    ThingType.XiaomiSmoke.type
                ).any { itemName.contains(it) }
            }.toMutableList()

            // With no home trigger this is the same object as mTriggers, so the removeAll calls
            // below also drop weather and sensor triggers from mTriggers and mRules; with a home
            // trigger it is a new filtered list.
            mDeviceTriggers = mTriggers
            if (mTriggerHome != null) {
                // Drops every trigger whose item name equals the home trigger's item name; each
                // trigger and the home trigger need a non-null configuration here.
                mDeviceTriggers =
                    mTriggers.filter { it.configuration!!.itemName != mTriggerHome!!.configuration!!.itemName }
                        .toMutableList()
            }
            if (mWeatherTriggers.isNotEmpty()) {
                mDeviceTriggers.removeAll(mWeatherTriggers)
            }
            if (mSensorTriggers.isNotEmpty()) {
                mDeviceTriggers.removeAll(mSensorTriggers)
            }
        }
        mGwId = AppTokenManager.getInstance().getGatewayPw(context)
        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        mDeviceViewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
        // The weather section is shown only while a WeatherForecast device exists for this home.
        mDeviceViewModel!!.getDeviceByDeviceTypeToken(ThingType.WeatherForecast.type, homeToken)
            .observe(viewLifecycleOwner) {
                if (it != null) {
                    mDeviceWeatherForecast = it
                    rootView.findViewById<View>(R.id.weather_layout).visibility = View.VISIBLE
                } else {
                    rootView.findViewById<View>(R.id.weather_layout).visibility = View.GONE
                }
            }
        mDeviceViewModel!!.getDeviceHome(homeToken).observe(viewLifecycleOwner) {
            // Null or empty emissions are ignored, so the previously stored devices stay in place.
            if (it.isNullOrEmpty().not()) {
                mDeviceEntities = it
                // Prefers an AreaStatus device that has an item channel link class;
                // AreaStatusService supplies one when the list has none.
                mDeviceAreaStatus = it.firstOrNull { device ->
                    (ThingType.AreaStatus.type == device.deviceTypeToken && device.itemChannelLinkClass != null)
                }
                if (mDeviceAreaStatus == null) {
                    mDeviceAreaStatus = AreaStatusService.getAreaStatus()
                }
            }
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatButton>(R.id.btn_save)?.setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.weather_layout)?.setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.sensor_status_layout)?.setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.device_status_layout)?.setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.home_status_layout)?.setOnClickListener(this)
        // Removing the home status trigger resets its title style, hides its row and takes it out
        // of mTriggers, so saveTriggers will not post it.
        requireView().findViewById<ImageView>(R.id.homeStatusRemoveIcon).setOnClickListener {
            requireView().findViewById<TextView>(R.id.homeStatusText).typeface = Typeface.DEFAULT
            requireView().findViewById<RelativeLayout>(R.id.homeStatusItem).visibility = View.GONE
            mTriggerHome?.let { mTriggers.remove(it) }
            mTriggerHome = null
        }
        // The home trigger found in onCreateView is shown now that the view exists;
        // showHomeStatusTrigger also appends it to mTriggers again.
        if (mTriggerHome != null) {
            showHomeStatusTrigger()
        }
        val layoutManagerSensor = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        val layoutManagerDevice = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        val layoutManagerWeather = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.listTriggerSensor).layoutManager =
            layoutManagerSensor
        requireView().findViewById<RecyclerView>(R.id.listTriggerDevice).layoutManager =
            layoutManagerDevice
        requireView().findViewById<RecyclerView>(R.id.listTriggerWeather).layoutManager =
            layoutManagerWeather
        requireView().findViewById<RecyclerView>(R.id.listTriggerSensor).isNestedScrollingEnabled =
            false
        requireView().findViewById<RecyclerView>(R.id.listTriggerDevice).isNestedScrollingEnabled =
            false
        requireView().findViewById<RecyclerView>(R.id.listTriggerWeather).isNestedScrollingEnabled =
            false

        // The three adapters share one pattern: removal updates both the category list and the
        // adapter, and the section title goes back to the normal typeface once its list is empty.
        mTriggerWeatherAdapter =
            AutomationRuleAdapter(context, object : AutomationRuleAdapter.OnItemClickListener {
                override fun onRuleRemove(i: Int) {
                    val ruleItem = mTriggerWeatherAdapter!!.getRuleItem(i)
                    mWeatherTriggers.remove(ruleItem)
                    mTriggerWeatherAdapter!!.removeAutomationRule(ruleItem)
                    if (mTriggerWeatherAdapter!!.itemCount == 0) {
                        requireView().findViewById<TextView>(R.id.weatherText).typeface = Typeface.DEFAULT
                    }
                }

                override fun onItemClicked(i: Int) {
                    // Any weather item opens the weather editor with the whole weather list rather
                    // than the single item.
                    transitToAddWhenWeather(mTriggerWeatherAdapter!!.getRuleItem(i) as Trigger)
                }
            })
        mTriggerSensorAdapter =
            AutomationRuleAdapter(context, object : AutomationRuleAdapter.OnItemClickListener {
                override fun onRuleRemove(i: Int) {
                    val ruleItem = mTriggerSensorAdapter!!.getRuleItem(i)
                    mSensorTriggers.remove(ruleItem)
                    mTriggerSensorAdapter!!.removeAutomationRule(ruleItem)
                    if (mTriggerSensorAdapter!!.itemCount == 0) {
                        requireView().findViewById<TextView>(R.id.sensorStatusText).typeface = Typeface.DEFAULT
                    }
                }

                override fun onItemClicked(i: Int) {
                    // true selects the sensor editor in onTriggerClicked.
                    onTriggerClicked(mTriggerSensorAdapter!!.getRuleItem(i) as Trigger, true)
                }
            })
        mTriggerDeviceAdapter =
            AutomationRuleAdapter(context, object : AutomationRuleAdapter.OnItemClickListener {
                override fun onRuleRemove(i: Int) {
                    val ruleItem = mTriggerDeviceAdapter!!.getRuleItem(i)
                    mDeviceTriggers.remove(ruleItem)
                    mTriggerDeviceAdapter!!.removeAutomationRule(ruleItem)
                    if (mTriggerDeviceAdapter!!.itemCount == 0) {
                        requireView().findViewById<TextView>(R.id.deviceStatusText).typeface = Typeface.DEFAULT
                    }
                }

                override fun onItemClicked(i: Int) {
                    // false selects the device editor in onTriggerClicked.
                    onTriggerClicked(mTriggerDeviceAdapter!!.getRuleItem(i) as Trigger, false)
                }
            })

        mTriggerSensorAdapter!!.setIsRuleConditionView(true)
        mTriggerDeviceAdapter!!.setIsRuleConditionView(true)
        mTriggerWeatherAdapter!!.setIsRuleConditionView(true)
        // One decoration object is shared by all three lists.
        val dividerItemDecoration = DividerRuleItemDecoration(
            activity, R.drawable.item_divider_rule_auto
        )
        requireView().findViewById<RecyclerView>(R.id.listTriggerSensor)
            .addItemDecoration(dividerItemDecoration)
        requireView().findViewById<RecyclerView>(R.id.listTriggerDevice)
            .addItemDecoration(dividerItemDecoration)
        requireView().findViewById<RecyclerView>(R.id.listTriggerWeather)
            .addItemDecoration(dividerItemDecoration)
        requireView().findViewById<RecyclerView>(R.id.listTriggerSensor).adapter =
            mTriggerSensorAdapter
        requireView().findViewById<RecyclerView>(R.id.listTriggerDevice).adapter =
            mTriggerDeviceAdapter
        requireView().findViewById<RecyclerView>(R.id.listTriggerWeather).adapter =
            mTriggerWeatherAdapter
        // A section list becomes visible with a bold title only when it starts with at least one
        // trigger.
        if (mWeatherTriggers.isNotEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.listTriggerWeather).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.weatherText).typeface = Typeface.DEFAULT_BOLD
            mTriggerWeatherAdapter!!.addTriggerRules(mWeatherTriggers)
        }
        if (mSensorTriggers.isNotEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.listTriggerSensor).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.sensorStatusText).typeface =
                Typeface.DEFAULT_BOLD
            mTriggerSensorAdapter!!.addTriggerRules(mSensorTriggers)
        }
        if (mDeviceTriggers.isNotEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.listTriggerDevice).visibility =
                View.VISIBLE
            requireView().findViewById<TextView>(R.id.deviceStatusText).typeface =
                Typeface.DEFAULT_BOLD
            mTriggerDeviceAdapter!!.addTriggerRules(mDeviceTriggers)
        }
    }

    /**
     * The header is set up here because it looks up views with requireView, which needs the view
     * created.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initHeader()
    }

    /**
     * Saving on detach means every way of leaving this screen, back or save, posts the current
     * triggers; it needs the adapters built in onViewCreated.
     */
    override fun onDetach() {
        super.onDetach()
        saveTriggers()
    }

    private fun transitToAddWhenWeather(trigger: Trigger?) {
        val condition = trigger!!.configuration
        val itemName = condition!!.itemName
        if (itemName.isNullOrEmpty().not()) {
            // Only weather items open the editor; an empty or non-weather item name does nothing.
            if (itemName.contains("weather")) {
                val weatherTriggers =
                    mWeatherTriggers.toList()
                // The editor gets a new ArrayList copy of the weather triggers, so it cannot
                // change mWeatherTriggers directly; its result comes back as
                // RULE_TRIGGER_WEATHER_ADDED.
                val fragment = ConditionWeatherFragment.newInstance(ArrayList(weatherTriggers), true)
                val fragmentTransaction = fragmentManager
                FragmentUtils.addFragment(fragmentTransaction, fragment, com.mukesh.R.id.content, true)
            }
        }
    }

    private fun onTriggerClicked(trigger: Trigger?, isSensorDevice: Boolean) {
        // Clicks within TIME_CLICK of the last accepted click are ignored; the same check guards
        // each button in onClick except back.
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()
        if (trigger == null) return
        // Only state triggers open an editor; other trigger types are ignored.
        if (RuleType.RULE_TRIGGER_STATE.type == trigger.type) {
            val itemName = trigger.configuration?.itemName ?: ""
            if (itemName.isNotEmpty() && mDeviceEntities.isNullOrEmpty().not()) {
                val triggerName = trigger.label
                val deviceEntity =
                    mDeviceEntities!!.firstOrNull {
                        itemName.contains(it.deviceToken?.removePrefix("${mGwId}_").toString()
                        ) || (triggerName == it.deviceName)
                    }
                // If no device matches, nothing opens.
                if (deviceEntity != null) {
                    val fragment = if (isSensorDevice) {
                        // The editor also receives mRules, the full trigger list.
                        TriggerSensorFragment.newInstance(deviceEntity, trigger, mRules)
                    } else {
                        TriggerDeviceFragment.newInstance(deviceEntity, trigger, mRules)
                    }
                    FragmentUtils.addFragment(fragmentManager, fragment, com.mukesh.R.id.content, true)
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(message: Message?) {
        message?.let {
            // Each editor reports its result with a what code; unknown codes are ignored.
            when (message.what) {
                // Weather conditions chosen
                ParamsConstant.RULE_TRIGGER_WEATHER_ADDED -> {
                    val listWeather = message.obj as List<Trigger>
                    requireView().findViewById<TextView>(R.id.weatherText).typeface =
                        Typeface.DEFAULT_BOLD
                    requireView().findViewById<RecyclerView>(R.id.listTriggerWeather).visibility =
                        View.VISIBLE
                    // The weather list is replaced as a whole rather than merged, so triggers left
                    // out by the editor are dropped.
                    mWeatherTriggers.clear()
                    mTriggerWeatherAdapter!!.clearAllData()
                    if (listWeather.isNotEmpty()) {
                        // A new mutable copy is stored, so mWeatherTriggers no longer shares an
                        // object with the posted message list.
                        mWeatherTriggers = listWeather.toMutableList()
                        mTriggerWeatherAdapter!!.addTriggerRules(listWeather)
                    }
                }

                // Device trigger added or edited
                ParamsConstant.RULE_TRIGGER_DEVICE -> {
                    val trigger = message.obj as Trigger
                    requireView().findViewById<TextView>(R.id.deviceStatusText).typeface =
                        Typeface.DEFAULT_BOLD
                    requireView().findViewById<RecyclerView>(R.id.listTriggerDevice).visibility =
                        View.VISIBLE
                    // An edited trigger replaces the old one with the same item name at the same
                    // position; a new item name gives -1 and the trigger is added at the adapter's
                    // default place.
                    val ruleItemPos = removeDeviceTrigger(trigger)
                    if (ruleItemPos != -1) mTriggerDeviceAdapter!!.addAutomationRule(
                        trigger as BaseRule, ruleItemPos
                    )
                    else mTriggerDeviceAdapter!!.addAutomationRule(trigger as BaseRule)
                }

                // Sensor trigger added or edited
                ParamsConstant.RULE_TRIGGER_SENSOR -> {
                    val trigger = message.obj as Trigger
                    requireView().findViewById<TextView>(R.id.sensorStatusText).typeface =
                        Typeface.DEFAULT_BOLD
                    requireView().findViewById<RecyclerView>(R.id.listTriggerSensor).visibility =
                        View.VISIBLE
                    val ruleItemPos = removeSensorTrigger(trigger)
                    if (ruleItemPos != -1) mTriggerSensorAdapter!!.addAutomationRule(
                        trigger as BaseRule, ruleItemPos
                    )
                    else mTriggerSensorAdapter!!.addAutomationRule(trigger as BaseRule)
                }

                // Home status trigger chosen
                ParamsConstant.RULE_TRIGGER_HOME -> {
                    // The old home trigger is taken out of mTriggers before showHomeStatusTrigger
                    // adds the new one, so mTriggers does not keep both.
                    mTriggerHome?.let { mTriggers.remove(it) }
                    mTriggerHome = message.obj as Trigger
                    showHomeStatusTrigger()
                }
            }
        }
    }

    private fun initHeader() {
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back).setOnClickListener(this)
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)
            .setColorFilter(resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP)
        requireView().findViewById<TextView>(R.id.title_bar).text = resources.getString(R.string.`when`)
    }

    private fun showHomeStatusTrigger() {
        // previousState and state are resource names turned into display strings by AppUtils, then
        // formatted into the home_status_two_state text as previous state then new state.
        val previousState = mTriggerHome?.configuration?.previousState
        val state = mTriggerHome?.configuration?.state
        val previousStateString = AppUtils.getStringResourceByName(context, previousState)
        val stateString = AppUtils.getStringResourceByName(context, state)
        requireView().findViewById<TextView>(R.id.homeStatusText).typeface = Typeface.DEFAULT_BOLD
        requireView().findViewById<RelativeLayout>(R.id.homeStatusItem).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.homeStatusValue).text = getString(
            R.string.home_status_two_state, previousStateString, stateString
        )
        // Appends the home trigger to mTriggers; mTriggerHome must be non-null when this is
        // called.
        mTriggers.add(mTriggerHome!!)
    }

    /**
     * Returns the position of the sensor trigger that has the same item name as triggerItem and
     * removes it from the list and adapter, or returns -1 when none matches. For example with item
     * names [a, b, c] and an incoming trigger named b, it returns 1, and onMessageEvent reinserts
     * the edited trigger at 1.
     */
    private fun removeSensorTrigger(triggerItem: Trigger): Int {
        val triggerName = triggerItem.configuration!!.itemName
        val positionInSensorList: Int
        // The adapter's list is taken as the current sensor list, since removals and additions
        // happen through the adapter.
        mSensorTriggers = mTriggerSensorAdapter!!.getRuleList() as MutableList<Trigger>
        if (mSensorTriggers.isNotEmpty()) {
            val ruleItem =
                mSensorTriggers.find {
                    it.configuration!!.itemName == triggerName
                }
            if (ruleItem != null) {
                positionInSensorList = mSensorTriggers.indexOf(ruleItem)
                mSensorTriggers.remove(ruleItem)
                mTriggerSensorAdapter!!.removeAutomationRule(ruleItem as BaseRule)
                return positionInSensorList
            }
        }
        return -1
    }

    /**
     * Same lookup as removeSensorTrigger, applied to the device list and adapter; returns the old
     * position or -1.
     */
    private fun removeDeviceTrigger(triggerItem: Trigger): Int {
        val triggerName = triggerItem.configuration!!.itemName
        val positionInDeviceList: Int
        // The adapter's list is taken as the current device list, the same way as for sensors.
        mDeviceTriggers = mTriggerDeviceAdapter!!.getRuleList() as MutableList<Trigger>
        if (mDeviceTriggers.isNotEmpty()) {
            val ruleItem = mDeviceTriggers.find { it.configuration!!.itemName == triggerName }
            if (ruleItem != null) {
                positionInDeviceList = mDeviceTriggers.indexOf(ruleItem)
                mDeviceTriggers.remove(ruleItem)
                mTriggerDeviceAdapter!!.removeAutomationRule(ruleItem as BaseRule)
                return positionInDeviceList
            }
        }
        return -1
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_save -> {
                if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
                    return
                }
                lastClickTime = SystemClock.elapsedRealtime()
                backFragment(1)
            }

            R.id.sensor_status_layout -> {
                if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
                    return
                }
                lastClickTime = SystemClock.elapsedRealtime()
                val otherItem = mutableListOf<String?>()
                if (mOtherItemNames.isNullOrEmpty().not()) {
                    otherItem.addAll(mOtherItemNames!!)
                }
                // The sensor and device sections open the same editor with a copy of that
                // section's current triggers and the other rules' item names; the calls differ
                // only in the second argument, true here and false for devices.
                val fragmentManager = requireFragmentManager()
                val fragment: Fragment = DeviceStatusConditionFragment.newInstance(
                    true,
                    true,
                    ArrayList<BaseRule>(mTriggerSensorAdapter!!.getRuleList()),
                    otherItem
                )
                FragmentUtils.addFragment(fragmentManager, fragment, com.mukesh.R.id.content, true)
            }

            R.id.device_status_layout -> {
                if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
                    return
                }
                lastClickTime = SystemClock.elapsedRealtime()
                val otherItem = mutableListOf<String?>()
                if (mOtherItemNames.isNullOrEmpty().not()) {
                    otherItem.addAll(mOtherItemNames!!)
                }
                val fragmentManager = requireFragmentManager()
                val fragment: Fragment = DeviceStatusConditionFragment.newInstance(
                    true,
                    false,
                    ArrayList<BaseRule>(mTriggerDeviceAdapter!!.getRuleList()),
                    otherItem
                )
                FragmentUtils.addFragment(fragmentManager, fragment, com.mukesh.R.id.content, true)
            }

            R.id.home_status_layout -> {
                if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
                    return
                }
                lastClickTime = SystemClock.elapsedRealtime()
                // The home editor gets a list with the current home trigger, or an empty list when
                // there is none, plus the area status device, which may still be null if the
                // device observer has not delivered data.
                val triggerSelected = arrayListOf<Trigger>()
                if (mTriggerHome != null) triggerSelected.add(mTriggerHome!!)
                val fragment =
                    TriggerHomeStatusFragment.newInstance(null, mDeviceAreaStatus, triggerSelected)
                FragmentUtils.addFragment(requireFragmentManager(), fragment, com.mukesh.R.id.content, true)
            }

            R.id.btn_back -> backFragment(1)
            R.id.weather_layout -> {
                if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
                    return
                }
                lastClickTime = SystemClock.elapsedRealtime()
                // A copy of the adapter's weather triggers is passed, or null when the adapter
                // does not exist yet.
                val listWeatherCondition = mTriggerWeatherAdapter?.getRuleList()
                val fragment =
                    ConditionWeatherFragment.newInstance(
                        if (listWeatherCondition != null) ArrayList(listWeatherCondition) else null, true
                    )
                FragmentUtils.addFragment(requireFragmentManager(), fragment, com.mukesh.R.id.content, true)
            }
        }
    }

    private fun saveTriggers() {
        // Sensor and device triggers are read back from their adapters, while weather triggers
        // come from mWeatherTriggers, which onMessageEvent keeps in step with its adapter.
        mSensorTriggers = mTriggerSensorAdapter!!.getRuleList() as MutableList<Trigger>
        mDeviceTriggers = mTriggerDeviceAdapter!!.getRuleList() as MutableList<Trigger>
        val message = Message()
        // Sends the collected triggers back to the automation editor
        message.what = ParamsConstant.RULE_TRIGGERS_SAVE
        // When every group is empty the posted list is simply emptied.
        if (mTriggerHome == null && mSensorTriggers.isEmpty() && mDeviceTriggers.isEmpty() && mWeatherTriggers.isEmpty()) {
            mTriggers.clear()
        } else {
            // The posted order is the home status trigger first, then sensor triggers, then device
            // triggers, then weather triggers.
            mTriggers.clear()
            if (mTriggerHome != null) mTriggers.add(mTriggerHome!!)
            mTriggers.addAll(mSensorTriggers)
            mTriggers.addAll(mDeviceTriggers)
            mTriggers.addAll(mWeatherTriggers)
        }
        // The posted object is mTriggers itself, not a copy, so it is also the list that came in
        // as "list_rule".
        message.obj = mTriggers
        EventBus.getDefault().post(message)
    }

    private fun showDialogCannotSetWeather() {
        // Builds a notification dialog with the cannot_set_weather text and a close button whose
        // listener does nothing, so it only shows the message.
        val dialog = AcceptDialog.newInstance(
            getString(R.string.notification), getString(R.string.cannot_set_weather), getString(R.string.close)
        )
        dialog.setConfirmListener {
        }
        dialog.show(requireFragmentManager(), "CannotSetWeather")
    }

    companion object {
        /**
         * Stores rules under "list_rule" and otherRules, which may be null, under
         * "list_other_rule" for onCreateView to read.
         */
        fun newInstance(
            rules: ArrayList<BaseRule>, otherRules: ArrayList<BaseRule>? = null
        ): AddAutoWhenFragment {
            val args = Bundle()
            val fragment = AddAutoWhenFragment()
            args.putSerializable("list_rule", rules)
            args.putSerializable("list_other_rule", otherRules)
            fragment.arguments = args
            return fragment
        }
    }
}
