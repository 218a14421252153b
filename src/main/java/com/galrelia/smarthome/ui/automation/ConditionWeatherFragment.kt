/*
 * Builds a weather editor screen for automation rules: the user sets a temperature and a humidity
 * threshold with arc seek bars, picks a comparison operator for each from a row of five chips, and
 * can also browse a list of weather statuses. The fragment arguments say whether to produce
 * triggers or conditions, whether an existing rule is being edited, and which earlier rules to
 * prefill from. onViewCreated wires the widgets and calls displayData to restore earlier rules.
 * The enabled flags and comparator strings that the listeners write are read later by saveTriggers
 * or saveConditions. On save, each enabled measure becomes one rule object; the list goes out as
 * an android Message through EventBus, and the fragment steps back.
 */
package com.galrelia.smarthome.ui.automation

import android.app.Activity
import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.marcinmoskala.arcseekbar.ArcSeekBar
import com.marcinmoskala.arcseekbar.ProgressListener
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.model.automation.BaseRule
import com.galrelia.smarthome.service.model.automation.Condition
import com.galrelia.smarthome.service.model.automation.Configuration
import com.galrelia.smarthome.service.model.automation.RuleType
import com.galrelia.smarthome.service.model.automation.Trigger
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.utils.AppUtils
import org.greenrobot.eventbus.EventBus

/**
 * Uses the BaseFragment helpers setMarginStatusBar, setTitle and backFragment, which are called
 * from onViewCreated and the save methods.
 */
class ConditionWeatherFragment : BaseFragment() {

    /**
     * These flags record the checkbox states. Only the checkbox listeners and displayData set
     * them. A save method builds a rule for temperature or humidity only while its flag is true,
     * no matter which panel is visible.
     */
    private var isTemperatureEnabled = false
    private var isHumidityEnabled = false
    private var isWeatherEnabled = false

    /**
     * Earlier rules passed in through the arguments. This stays null when the caller passed a null
     * or empty list, because newInstance stores no entry in those cases. onDestroy clears it.
     */
    private var mWeatherValues: List<BaseRule>? = null
    private var mWeatherStatusAdapter: WeatherStatusAdapter? = null

    /**
     * These are lateinit, so they must be assigned in onViewCreated before any listener or save
     * reads them. A read before that throws UninitializedPropertyAccessException. Each one holds
     * the visible text of the chosen comparator chip, or the operator restored from a saved rule,
     * and that string is saved unchanged as configuration.operator.
     */
    private lateinit var mComparatorTemp: String
    private lateinit var mComparatorHumidity: String

    /**
     * mIsTrigger decides whether the save button runs saveTriggers or saveConditions. mIsEditRule
     * decides whether the posted message code is the UPDATED one or the ADDED one.
     */
    private var mIsTrigger: Boolean = false
    private var mIsEditRule: Boolean = false

    override fun getDarkMode(): Boolean {
        return false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_condition_weather, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returning true consumes every touch on the root view, so taps on empty areas are not
        // passed on to views under this fragment.
        view.setOnTouchListener { _, _ -> true }
        setMarginStatusBar(view, R.id.height_status_bar)

        // KEY_WEATHER_VALUE is present only when newInstance got a non-empty list. The cast is
        // unchecked, so the list's element type is trusted as BaseRule.
        arguments?.run {
            if (this.containsKey(KEY_WEATHER_VALUE)) {
                mWeatherValues = getSerializable(KEY_WEATHER_VALUE) as List<BaseRule>
            }
            mIsTrigger = getBoolean(KEY_IS_TRIGGER, false)
            mIsEditRule = getBoolean(KEY_IS_EDIT_RULE, false)
        }
        // The default comparator is the comparator_3 string, which matches the comparator3 chip
        // that initComparatorTemperature preselects. displayData may overwrite it later in this
        // method.
        mComparatorTemp = getString(R.string.comparator_3)
        initComparatorTemperature()
        val seekArcTemperature = requireView().findViewById<ArcSeekBar>(R.id.seekTemperature)
        // Each drag writes the unit-formatted value into valueTemp and only the bare number into
        // the temperatureValue header. valueTemp is the text that the save methods store as the
        // state, so the saved state carries the unit text from celcius_value. For example,
        // progress 25 gives celcius_value formatted with "25". displayData relies on that same
        // unit suffix to parse the value back.
        seekArcTemperature?.onProgressChangedListener = object : ProgressListener {
            override fun invoke(progress: Int) {
                val valueTemp = requireView().findViewById<TextView>(R.id.valueTemp)
                valueTemp?.text = getString(R.string.celcius_value, "$progress")
                val layoutTempValue = requireView().findViewById<TextView>(R.id.temperatureValue)
                layoutTempValue?.text = getString(R.string.temperature_value, "$progress")
            }
        }

        // The humidity default mirrors the temperature one: comparator_3 text, matching the
        // preselected comparator3 chip inside layoutComparatorHumidity.
        mComparatorHumidity = getString(R.string.comparator_3)
        initComparatorHumidity()
        val seekArcHumidity = requireView().findViewById<ArcSeekBar>(R.id.seekHumidity)
        // This mirrors the temperature listener. valueHumidity gets the percent_value-formatted
        // text that is later saved as the humidity state, and the header gets the bare number.
        seekArcHumidity?.onProgressChangedListener = object : ProgressListener {
            override fun invoke(progress: Int) {
                val valueHumidity = requireView().findViewById<TextView>(R.id.valueHumidity)
                valueHumidity?.text = getString(R.string.percent_value, "$progress")
                val layoutHumidityValue = requireView().findViewById<TextView>(R.id.humidityValue)
                layoutHumidityValue?.text = getString(R.string.humidity_value, "$progress")
            }
        }

        // Both headers start blank. This must come before displayData so that prefilled summaries
        // overwrite the blanks and are not overwritten by them.
        val layoutTempValue = requireView().findViewById<TextView>(R.id.temperatureValue)
        layoutTempValue.text = getString(R.string.temperature_value, "")
        val layoutHumidityValue = requireView().findViewById<TextView>(R.id.humidityValue)
        layoutHumidityValue.text = getString(R.string.humidity_value, "")

        // Prefill runs only for a non-empty list. It runs before the checkbox listeners below are
        // attached, so when displayData sets isChecked, no listener fires. That is why displayData
        // sets the enabled flags itself.
        mWeatherValues?.run {
            if (this.isNotEmpty()) {
                displayData()
            }
        }
        setTitle(view, getString(R.string.weather))
        val btnSave = requireView().findViewById<AppCompatButton>(R.id.btn_save)
        // The same button serves both modes. mIsTrigger, read from the arguments, decides which
        // save path builds the rules.
        btnSave?.setOnClickListener {
            if (mIsTrigger) {
                saveTriggers()
            } else {
                saveConditions()
            }
        }
        val btnBack = requireView().findViewById<AppCompatImageButton>(R.id.btn_back)
        btnBack.setOnClickListener {
            backFragment(1)
        }
        // Any toggle, on or off, shows the temperature picker and hides the other two panels. When
        // checked, the header shows the current comparator followed by the seek bar's raw
        // progress. For example, chip text X and progress 30 give X30. When unchecked, the header
        // is blanked. Only isTemperatureEnabled decides whether temperature is saved.
        val temperatureEnabled = requireView().findViewById<CheckBox>(R.id.temperature_checkbox)
        temperatureEnabled.setOnCheckedChangeListener { buttonView, isChecked ->
            isTemperatureEnabled = isChecked
            val layoutTemp = requireView().findViewById<RelativeLayout>(R.id.layout_picker_temperature)
            layoutTemp.visibility = View.VISIBLE
            val layoutHumidity = requireView().findViewById<RelativeLayout>(R.id.layout_picker_humidity)
            layoutHumidity.visibility = View.GONE
            val layoutStatus = requireView().findViewById<RelativeLayout>(R.id.layout_weather_status)
            layoutStatus.visibility = View.GONE
            if (isChecked) {
                val comparator = mComparatorTemp
                val addTime = requireView().findViewById<ArcSeekBar>(R.id.seekTemperature).progress
                val layoutTemperatureValue = requireView().findViewById<TextView>(R.id.temperatureValue)
                layoutTemperatureValue.text =
                    getString(R.string.temperature_value, "$comparator$addTime")
            } else {
                val layoutTemperatureValue = requireView().findViewById<TextView>(R.id.temperatureValue)
                layoutTemperatureValue.text = getString(R.string.temperature_value, "")
            }
        }
        val humidityEnabled = requireView().findViewById<CheckBox>(R.id.humidity_checkbox)
        // This works like the temperature checkbox, but the header value comes from the
        // valueHumidity text instead of the seek bar progress, so the header shows the comparator
        // followed by the unit-formatted humidity text.
        humidityEnabled.setOnCheckedChangeListener { buttonView, isChecked ->
            isHumidityEnabled = isChecked
            val layoutTemp = requireView().findViewById<RelativeLayout>(R.id.layout_picker_temperature)
            layoutTemp.visibility = View.GONE
            val layoutHumidity = requireView().findViewById<RelativeLayout>(R.id.layout_picker_humidity)
            layoutHumidity.visibility = View.VISIBLE
            val layoutStatus = requireView().findViewById<RelativeLayout>(R.id.layout_weather_status)
            layoutStatus.visibility = View.GONE
            if (isChecked) {
                val comparator = mComparatorHumidity
                val humidity = requireView().findViewById<TextView>(R.id.valueHumidity)?.text
                val layoutHumidityValue = requireView().findViewById<TextView>(R.id.humidityValue)
                layoutHumidityValue.text = getString(R.string.humidity_value, "$comparator$humidity")
            } else {
                val layoutHumidityValue = requireView().findViewById<TextView>(R.id.humidityValue)
                layoutHumidityValue.text = getString(R.string.humidity_value, "")
            }
        }
        val weatherEnabled = requireView().findViewById<CheckBox>(R.id.weather_checkbox)
        // Toggling weather only records the flag and shows the status panel. The header text is
        // left alone.
        weatherEnabled.setOnCheckedChangeListener { buttonView, isChecked ->
            isWeatherEnabled = isChecked
            val layoutTemp = requireView().findViewById<RelativeLayout>(R.id.layout_picker_temperature)
            layoutTemp.visibility = View.GONE
            val layoutHumidity = requireView().findViewById<RelativeLayout>(R.id.layout_picker_humidity)
            layoutHumidity.visibility = View.GONE
            val layoutWeatherStatus = requireView().findViewById<RelativeLayout>(R.id.layout_weather_status)
            layoutWeatherStatus.visibility = View.VISIBLE
        }
        // The three section headers switch the visible panel without touching any enabled flag, so
        // opening a panel never enables its measure. The panels are kept so that only one is
        // visible at a time.
        requireView().findViewById<RelativeLayout>(R.id.layoutTemperature)?.setOnClickListener {
            val layoutTemp = requireView().findViewById<RelativeLayout>(R.id.layout_picker_temperature)
            layoutTemp.visibility = View.VISIBLE
            val layoutHumidity = requireView().findViewById<RelativeLayout>(R.id.layout_picker_humidity)
            layoutHumidity.visibility = View.GONE
            val layoutStatus = requireView().findViewById<RelativeLayout>(R.id.layout_weather_status)
            layoutStatus.visibility = View.GONE
        }
        requireView().findViewById<RelativeLayout>(R.id.layoutHumidity)?.setOnClickListener {
            val layoutTemp = requireView().findViewById<RelativeLayout>(R.id.layout_picker_temperature)
            layoutTemp.visibility = View.GONE
            val layoutHumidity = requireView().findViewById<RelativeLayout>(R.id.layout_picker_humidity)
            layoutHumidity.visibility = View.VISIBLE
            val layoutStatus = requireView().findViewById<RelativeLayout>(R.id.layout_weather_status)
            layoutStatus.visibility = View.GONE
        }
        requireView().findViewById<RelativeLayout>(R.id.layoutWeatherStatus)?.setOnClickListener {
            val layoutTemp = requireView().findViewById<RelativeLayout>(R.id.layout_picker_temperature)
            layoutTemp.visibility = View.GONE
            val layoutHumidity = requireView().findViewById<RelativeLayout>(R.id.layout_picker_humidity)
            layoutHumidity.visibility = View.GONE
            val layoutStatus = requireView().findViewById<RelativeLayout>(R.id.layout_weather_status)
            layoutStatus.visibility = View.VISIBLE
        }
        // The status list is a plain vertical list, not reversed.
        val weatherStatusLinearLayoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_status)?.run {
            layoutManager = weatherStatusLinearLayoutManager
        }
        mWeatherStatusAdapter = WeatherStatusAdapter()
        requireView().findViewById<RecyclerView>(R.id.list_status)?.run {
            adapter = mWeatherStatusAdapter
        }
        // A selection tap is dropped while the RecyclerView is computing a layout, because
        // RecyclerView does not allow adapter change notifications during layout.
        mWeatherStatusAdapter?.setItemClickListener(object :
            WeatherStatusAdapter.ItemClickListener {
            override fun onItemSelected(position: Int) {
                if (!requireView().findViewById<RecyclerView>(R.id.list_status).isComputingLayout) {
                    mWeatherStatusAdapter?.setItemSelected(position)
                }
            }
        })
        // The status entries come from the weather_expression string array resource, in resource
        // order.
        val weatherStatuses = resources.getStringArray(R.array.weather_expression)
        mWeatherStatusAdapter?.addDatas(weatherStatuses.toMutableList())
    }

    /**
     * Treats the five chips inside layoutComparatorTemp as a single-choice group. comparator3
     * starts selected. Each tap copies that chip's text into mComparatorTemp, selects it and
     * clears the other four. Because the lookups are scoped to the layoutComparatorTemp container,
     * the same chip ids can be reused under layoutComparatorHumidity without clashing. This needs
     * requireView, so it can only run from onViewCreated onward.
     */
    private fun initComparatorTemperature() {
        requireView().findViewById<View>(R.id.layoutComparatorTemp)
            ?.findViewById<TextView>(R.id.comparator3)?.isSelected = true
        requireView()
            .findViewById<View>(R.id.layoutComparatorTemp)
            ?.findViewById<TextView>(R.id.comparator1)?.setOnClickListener {
                // The operator is taken from the chip's displayed text. If the chip were missing,
                // the null text would become the string "null" through toString.
                val comparator = requireView()
                    .findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator1)?.text
                mComparatorTemp = comparator.toString()
                requireView()
                    .findViewById<View>(R.id.layoutComparatorTemp)
                    ?.findViewById<TextView>(R.id.comparator1)?.isSelected = true
                requireView()
                    .findViewById<View>(R.id.layoutComparatorTemp)
                    ?.findViewById<TextView>(R.id.comparator2)?.isSelected = false
                requireView()
                    .findViewById<View>(R.id.layoutComparatorTemp)
                    ?.findViewById<TextView>(R.id.comparator3)?.isSelected = false
                requireView()
                    .findViewById<View>(R.id.layoutComparatorTemp)
                    ?.findViewById<TextView>(R.id.comparator4)?.isSelected = false
                requireView()
                    .findViewById<View>(R.id.layoutComparatorTemp)
                    ?.findViewById<TextView>(R.id.comparator5)?.isSelected = false
            }
        requireView()
            .findViewById<View>(R.id.layoutComparatorTemp)
            ?.findViewById<TextView>(R.id.comparator2)?.setOnClickListener {
                val comparator = requireView()
                    .findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator2)?.text
                mComparatorTemp = comparator.toString()
                requireView()
                    .findViewById<View>(R.id.layoutComparatorTemp)
                    ?.findViewById<TextView>(R.id.comparator2)?.isSelected = true
                requireView()
                    .findViewById<View>(R.id.layoutComparatorTemp)
                    ?.findViewById<TextView>(R.id.comparator1)?.isSelected = false
                requireView()
                    .findViewById<View>(R.id.layoutComparatorTemp)
                    ?.findViewById<TextView>(R.id.comparator3)?.isSelected = false
                requireView()
                    .findViewById<View>(R.id.layoutComparatorTemp)
                    ?.findViewById<TextView>(R.id.comparator4)?.isSelected = false
                requireView()
                    .findViewById<View>(R.id.layoutComparatorTemp)
                    ?.findViewById<TextView>(R.id.comparator5)?.isSelected = false
            }
        requireView()
            .findViewById<View>(R.id.layoutComparatorTemp)
            ?.findViewById<TextView>(R.id.comparator3)?.setOnClickListener {
                val comparator = requireView()
                    .findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator3)?.text
                mComparatorTemp = comparator.toString()
                requireView()
                    .findViewById<View>(R.id.layoutComparatorTemp)
                    ?.findViewById<TextView>(R.id.comparator3)?.isSelected = true
                requireView()
                    .findViewById<View>(R.id.layoutComparatorTemp)
                    ?.findViewById<TextView>(R.id.comparator2)?.isSelected = false
                requireView()
                    .findViewById<View>(R.id.layoutComparatorTemp)
                    ?.findViewById<TextView>(R.id.comparator1)?.isSelected = false
                requireView()
                    .findViewById<View>(R.id.layoutComparatorTemp)
                    ?.findViewById<TextView>(R.id.comparator4)?.isSelected = false
                requireView()
                    .findViewById<View>(R.id.layoutComparatorTemp)
                    ?.findViewById<TextView>(R.id.comparator5)?.isSelected = false
            }
        requireView()
            .findViewById<View>(R.id.layoutComparatorTemp)
            ?.findViewById<TextView>(R.id.comparator4)?.setOnClickListener {
                val comparator = requireView()
                    .findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator4)?.text
                mComparatorTemp = comparator.toString()
                requireView()
                    .findViewById<View>(R.id.layoutComparatorTemp)
                    ?.findViewById<TextView>(R.id.comparator4)?.isSelected = true
                requireView()
                    .findViewById<View>(R.id.layoutComparatorTemp)
                    ?.findViewById<TextView>(R.id.comparator2)?.isSelected = false
                requireView()
                    .findViewById<View>(R.id.layoutComparatorTemp)
                    ?.findViewById<TextView>(R.id.comparator3)?.isSelected = false
                requireView()
                    .findViewById<View>(R.id.layoutComparatorTemp)
                    ?.findViewById<TextView>(R.id.comparator1)?.isSelected = false
                requireView()
                    .findViewById<View>(R.id.layoutComparatorTemp)
                    ?.findViewById<TextView>(R.id.comparator5)?.isSelected = false
            }
        requireView()
            .findViewById<View>(R.id.layoutComparatorTemp)
            ?.findViewById<TextView>(R.id.comparator5)?.setOnClickListener {
                val comparator = requireView()
                    .findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator5)?.text
                mComparatorTemp = comparator.toString()
                requireView()
                    .findViewById<View>(R.id.layoutComparatorTemp)
                    ?.findViewById<TextView>(R.id.comparator5)?.isSelected = true
                requireView()
                    .findViewById<View>(R.id.layoutComparatorTemp)
                    ?.findViewById<TextView>(R.id.comparator2)?.isSelected = false
                requireView()
                    .findViewById<View>(R.id.layoutComparatorTemp)
                    ?.findViewById<TextView>(R.id.comparator3)?.isSelected = false
                requireView()
                    .findViewById<View>(R.id.layoutComparatorTemp)
                    ?.findViewById<TextView>(R.id.comparator4)?.isSelected = false
                requireView()
                    .findViewById<View>(R.id.layoutComparatorTemp)
                    ?.findViewById<TextView>(R.id.comparator1)?.isSelected = false
            }
    }

    /**
     * This is the same single-choice chip group as the temperature one, scoped to
     * layoutComparatorHumidity and writing mComparatorHumidity. The shared chip ids resolve to the
     * humidity row only because each lookup starts from that container.
     */
    private fun initComparatorHumidity() {
        requireView().findViewById<View>(R.id.layoutComparatorHumidity)
            ?.findViewById<TextView>(R.id.comparator3)?.isSelected = true
        requireView()
            .findViewById<View>(R.id.layoutComparatorHumidity)
            ?.findViewById<TextView>(R.id.comparator1)?.setOnClickListener {
                // As with temperature, the stored operator is the chip's visible label. A missing
                // chip would yield the string "null".
                val comparator = requireView()
                    .findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator1)?.text
                mComparatorHumidity = comparator.toString()
                requireView()
                    .findViewById<View>(R.id.layoutComparatorHumidity)
                    ?.findViewById<TextView>(R.id.comparator1)?.isSelected = true
                requireView()
                    .findViewById<View>(R.id.layoutComparatorHumidity)
                    ?.findViewById<TextView>(R.id.comparator2)?.isSelected = false
                requireView()
                    .findViewById<View>(R.id.layoutComparatorHumidity)
                    ?.findViewById<TextView>(R.id.comparator3)?.isSelected = false
                requireView()
                    .findViewById<View>(R.id.layoutComparatorHumidity)
                    ?.findViewById<TextView>(R.id.comparator4)?.isSelected = false
                requireView()
                    .findViewById<View>(R.id.layoutComparatorHumidity)
                    ?.findViewById<TextView>(R.id.comparator5)?.isSelected = false
            }
        requireView()
            .findViewById<View>(R.id.layoutComparatorHumidity)
            ?.findViewById<TextView>(R.id.comparator2)?.setOnClickListener {
                val comparator = requireView()
                    .findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator2)?.text
                mComparatorHumidity = comparator.toString()
                requireView()
                    .findViewById<View>(R.id.layoutComparatorHumidity)
                    ?.findViewById<TextView>(R.id.comparator2)?.isSelected = true
                requireView()
                    .findViewById<View>(R.id.layoutComparatorHumidity)
                    ?.findViewById<TextView>(R.id.comparator1)?.isSelected = false
                requireView()
                    .findViewById<View>(R.id.layoutComparatorHumidity)
                    ?.findViewById<TextView>(R.id.comparator3)?.isSelected = false
                requireView()
                    .findViewById<View>(R.id.layoutComparatorHumidity)
                    ?.findViewById<TextView>(R.id.comparator4)?.isSelected = false
                requireView()
                    .findViewById<View>(R.id.layoutComparatorHumidity)
                    ?.findViewById<TextView>(R.id.comparator5)?.isSelected = false
            }
        requireView()
            .findViewById<View>(R.id.layoutComparatorHumidity)
            ?.findViewById<TextView>(R.id.comparator3)?.setOnClickListener {
                val comparator = requireView()
                    .findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator3)?.text
                mComparatorHumidity = comparator.toString()
                requireView()
                    .findViewById<View>(R.id.layoutComparatorHumidity)
                    ?.findViewById<TextView>(R.id.comparator3)?.isSelected = true
                requireView()
                    .findViewById<View>(R.id.layoutComparatorHumidity)
                    ?.findViewById<TextView>(R.id.comparator2)?.isSelected = false
                requireView()
                    .findViewById<View>(R.id.layoutComparatorHumidity)
                    ?.findViewById<TextView>(R.id.comparator1)?.isSelected = false
                requireView()
                    .findViewById<View>(R.id.layoutComparatorHumidity)
                    ?.findViewById<TextView>(R.id.comparator4)?.isSelected = false
                requireView()
                    .findViewById<View>(R.id.layoutComparatorHumidity)
                    ?.findViewById<TextView>(R.id.comparator5)?.isSelected = false
            }
        requireView()
            .findViewById<View>(R.id.layoutComparatorHumidity)
            ?.findViewById<TextView>(R.id.comparator4)?.setOnClickListener {
                val comparator = requireView()
                    .findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator4)?.text
                mComparatorHumidity = comparator.toString()
                requireView()
                    .findViewById<View>(R.id.layoutComparatorHumidity)
                    ?.findViewById<TextView>(R.id.comparator4)?.isSelected = true
                requireView()
                    .findViewById<View>(R.id.layoutComparatorHumidity)
                    ?.findViewById<TextView>(R.id.comparator2)?.isSelected = false
                requireView()
                    .findViewById<View>(R.id.layoutComparatorHumidity)
                    ?.findViewById<TextView>(R.id.comparator3)?.isSelected = false
                requireView()
                    .findViewById<View>(R.id.layoutComparatorHumidity)
                    ?.findViewById<TextView>(R.id.comparator1)?.isSelected = false
                requireView()
                    .findViewById<View>(R.id.layoutComparatorHumidity)
                    ?.findViewById<TextView>(R.id.comparator5)?.isSelected = false
            }
        requireView()
            .findViewById<View>(R.id.layoutComparatorHumidity)
            ?.findViewById<TextView>(R.id.comparator5)?.setOnClickListener {
                val comparator = requireView()
                    .findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator5)?.text
                mComparatorHumidity = comparator.toString()
                requireView()
                    .findViewById<View>(R.id.layoutComparatorHumidity)
                    ?.findViewById<TextView>(R.id.comparator5)?.isSelected = true
                requireView()
                    .findViewById<View>(R.id.layoutComparatorHumidity)
                    ?.findViewById<TextView>(R.id.comparator2)?.isSelected = false
                requireView()
                    .findViewById<View>(R.id.layoutComparatorHumidity)
                    ?.findViewById<TextView>(R.id.comparator3)?.isSelected = false
                requireView()
                    .findViewById<View>(R.id.layoutComparatorHumidity)
                    ?.findViewById<TextView>(R.id.comparator4)?.isSelected = false
                requireView()
                    .findViewById<View>(R.id.layoutComparatorHumidity)
                    ?.findViewById<TextView>(R.id.comparator1)?.isSelected = false
            }
    }

    /**
     * Restores the UI from earlier rules. Each rule is matched on the exact configuration
     * itemName. Rules with an empty or unknown itemName are ignored. When two rules share an
     * itemName, the later one wins because it writes the same widgets again. Temperature and
     * humidity rules may both appear, and each enables its own section.
     */
    private fun displayData() {
        if (mWeatherValues?.isNotEmpty() == true) {
            for (rule in mWeatherValues!!) {
                val condition = rule.configuration
                val itemName = condition.itemName
                if (!TextUtils.isEmpty(itemName)) {
                    if ("weather_current_temperature" == itemName) {
                        // This runs before the checkbox listener is attached in onViewCreated, so
                        // setting isChecked here fires nothing. The enabled flag is therefore set
                        // explicitly on the next line.
                        requireView().findViewById<CheckBox>(R.id.temperature_checkbox).isChecked =
                            true
                        isTemperatureEnabled = true
                        // Restoring the operator means a save without touching the chips keeps the
                        // original comparison.
                        mComparatorTemp = condition.operator
                        // The stored state already carries the unit suffix, so it is put back into
                        // valueTemp as it is and would be saved again in the same form.
                        requireView().findViewById<TextView>(R.id.valueTemp)?.text = condition.state
                        val celciusString = getString(R.string.celcius)
                        // The seek bar needs a plain integer, so the celcius suffix is stripped
                        // first. For example, a state of "28" followed by the celcius text gives
                        // progress 28. Any other leftover text, including spaces, makes toInt
                        // throw NumberFormatException.
                        requireView().findViewById<ArcSeekBar>(R.id.seekTemperature)?.progress =
                            condition.state.removeSuffix(celciusString).toInt()

                        // The header shows the operator joined directly to the number, trimmed,
                        // matching what the checkbox listener writes.
                        requireView().findViewById<TextView>(R.id.temperatureValue)?.text =
                            getString(
                                R.string.temperature_value,
                                condition.operator + condition.state.removeSuffix(celciusString)
                                    .trim()
                            )
                    }
                    if ("weather_current_humidity" == itemName) {
                        requireView().findViewById<CheckBox>(R.id.humidity_checkbox).isChecked =
                            true
                        isHumidityEnabled = true
                        // The humidity operator is restored the same way as the temperature one,
                        // so the original comparison survives a save.
                        mComparatorHumidity = condition.operator
                        // The humidity state, unit suffix included, goes back into valueHumidity,
                        // which is the text the save methods read.
                        requireView().findViewById<TextView>(R.id.valueHumidity)?.text =
                            condition.state
                        val percentString = getString(R.string.percent)
                        // The percent suffix is stripped before parsing. A state of "60" followed
                        // by the percent text gives progress 60. A value that is not a whole
                        // number after stripping makes toInt throw.
                        requireView().findViewById<ArcSeekBar>(R.id.seekHumidity)?.progress =
                            condition.state.removeSuffix(percentString).toInt()

                        // As with temperature, the header shows the operator joined directly to
                        // the trimmed number.
                        requireView().findViewById<TextView>(R.id.humidityValue).text =
                            getString(
                                R.string.humidity_value,
                                condition.operator + condition.state.removeSuffix(percentString)
                                    .trim()
                            )
                    }
                }
            }
        }
    }

    /**
     * Hides the keyboard, then builds up to two state triggers: one for temperature and one for
     * humidity. Each gets the weather_and_forecast label, RULE_TRIGGER_STATE as its type, and a
     * Configuration whose itemName matches the names displayData recognizes, so a saved trigger
     * can be reopened and prefilled.
     */
    private fun saveTriggers() {
        AppUtils.hideSoftKeyboard(activity as Activity?)
        val triggers = ArrayList<Trigger>()
        // The text is read even when temperature is disabled. If the view were absent, the
        // null-safe call followed by toString would give the string "null" and not an empty
        // string.
        val tempString = requireView().findViewById<TextView>(R.id.valueTemp)?.text.toString()
        // A measure is added only when its checkbox is on and its value text is non-empty.
        // Otherwise it is skipped without a message.
        if (isTemperatureEnabled) {
            if (!TextUtils.isEmpty(tempString)) {
                if (TextUtils.isEmpty(tempString)) {
                    AppUtils.showAlertMsg(
                        context,
                        getString(R.string.notification),
                        getString(R.string.condition_save_invalid)
                    )
                    return
                }
                val trigger = Trigger()
                trigger.label = getString(R.string.weather_and_forecast)
                trigger.type = RuleType.RULE_TRIGGER_STATE.type
                val configuration = Configuration()
                configuration.itemName = "weather_current_temperature"
                configuration.operator = mComparatorTemp
                configuration.state = tempString
                trigger.configuration = configuration

                // The description joins the localized measure name, the operator and the stored
                // state, unit included, with single spaces, for example the temperature label,
                // then the operator, then 25 with its unit.
                trigger.description =
                    getString(R.string.temperature) + " " + configuration.operator + " " + configuration.state
                triggers.add(trigger)
            }
        }

        // Humidity is read and gated in the same way as temperature, independently of it, so
        // either one, both or neither may be added.
        val humidityString = requireView().findViewById<TextView>(R.id.valueHumidity)?.text.toString()
        if (isHumidityEnabled) {
            if (!TextUtils.isEmpty(humidityString)) {
                if (TextUtils.isEmpty(humidityString)) {
                    AppUtils.showAlertMsg(
                        context,
                        getString(R.string.notification),
                        getString(R.string.condition_save_invalid)
                    )
                    return
                }
                val trigger = Trigger()
                trigger.label = getString(R.string.weather_and_forecast)
                trigger.type = RuleType.RULE_TRIGGER_STATE.type
                val configuration = Configuration()
                configuration.itemName = "weather_current_humidity"
                configuration.operator = mComparatorHumidity
                configuration.state = humidityString
                trigger.configuration = configuration

                trigger.description =
                    getString(R.string.humidity) + " " + configuration.operator + " " + configuration.state
                triggers.add(trigger)
            }
        }

        // The message code is chosen before the empty check. If nothing was built, an alert is
        // shown, nothing is posted, and the fragment stays open so the user can correct the input.
        val message = Message()
        if (mIsEditRule) {
            message.what = ParamsConstant.RULE_TRIGGER_WEATHER_UPDATED
        } else {
            message.what = ParamsConstant.RULE_TRIGGER_WEATHER_ADDED
        }
        if (triggers.isEmpty()) {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.condition_save_invalid)
            )
            return
        }
        // The receiver gets the ArrayList of Trigger in obj and tells add and update apart by the
        // what code. backFragment runs only after a successful post.
        message.obj = triggers
        EventBus.getDefault().post(message)
        backFragment(1)
    }

    /**
     * This mirrors saveTriggers but builds Condition objects with RULE_CONDITION_STATE as their
     * type and posts the separate condition message codes. The rest is the same: item names,
     * operators, the stored state text and the empty-list alert.
     */
    private fun saveConditions() {
        AppUtils.hideSoftKeyboard(activity as Activity?)
        val conditions = ArrayList<Condition>()
        // The temperature value is read from valueTemp even when the checkbox is off, so an absent
        // view yields the string "null" here too.
        val tempString = requireView().findViewById<TextView>(R.id.valueTemp)?.text.toString()
        if (isTemperatureEnabled) {
            if (!TextUtils.isEmpty(tempString)) {
                if (TextUtils.isEmpty(tempString)) {
                    AppUtils.showAlertMsg(
                        context,
                        getString(R.string.notification),
                        getString(R.string.condition_save_invalid)
                    )
                    return
                }
                val condition = Condition()
                condition.label = getString(R.string.weather_and_forecast)
                condition.type = RuleType.RULE_CONDITION_STATE.type
                val configuration = Configuration()
                configuration.itemName = "weather_current_temperature"
                configuration.operator = mComparatorTemp
                configuration.state = tempString
                condition.configuration = configuration
                condition.description =
                    getString(R.string.temperature) + " " + configuration.operator + " " + configuration.state
                conditions.add(condition)
            }
        }

        // Humidity is added independently of temperature. Its state keeps the percent unit text
        // that displayData strips again on prefill.
        val humidityString = requireView().findViewById<TextView>(R.id.valueHumidity)?.text.toString()
        if (isHumidityEnabled) {
            if (!TextUtils.isEmpty(humidityString)) {
                if (TextUtils.isEmpty(humidityString)) {
                    AppUtils.showAlertMsg(
                        context,
                        getString(R.string.notification),
                        getString(R.string.condition_save_invalid)
                    )
                    return
                }
                val condition = Condition()
                condition.label = getString(R.string.weather_and_forecast)
                condition.type = RuleType.RULE_CONDITION_STATE.type
                val configuration = Configuration()
                configuration.itemName = "weather_current_humidity"
                configuration.operator = mComparatorHumidity
                configuration.state = humidityString
                condition.configuration = configuration
                condition.description =
                    getString(R.string.humidity) + " " + configuration.operator + " " + configuration.state
                conditions.add(condition)
            }
        }

        // As with triggers, an empty result posts nothing and keeps the screen open. A non-empty
        // result is posted as the ArrayList of Condition in obj.
        val message = Message()
        if (mIsEditRule) {
            message.what = ParamsConstant.RULE_CONDITION_WEATHER_UPDATED
        } else {
            message.what = ParamsConstant.RULE_CONDITION_WEATHER_ADDED
        }
        if (conditions.isEmpty()) {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.condition_save_invalid)
            )
            return
        }
        message.obj = conditions
        EventBus.getDefault().post(message)
        backFragment(1)
    }

    override fun onDestroy() {
        // Dropping the prefill list when the fragment is destroyed releases the rules passed in
        // through the arguments.
        mWeatherValues = null
        super.onDestroy()
    }

    companion object {
        /**
         * Argument keys are private, so arguments are meant to be built through newInstance.
         */
        private const val KEY_WEATHER_VALUE = "weather_value"

        private const val KEY_IS_TRIGGER = "is_trigger"
        private const val KEY_IS_EDIT_RULE = "edit_rule"

        @JvmOverloads
        fun <T : BaseRule> newInstance(
            weatherValues: ArrayList<T>?, isTrigger: Boolean = false,
            isEditRule: Boolean = false
        ): ConditionWeatherFragment {
            val fragment = ConditionWeatherFragment()
            val args = Bundle()
            if (weatherValues?.isNotEmpty() == true) {
                args.putSerializable(KEY_WEATHER_VALUE, weatherValues)
            }
            args.putBoolean(KEY_IS_TRIGGER, isTrigger)
            args.putBoolean(KEY_IS_EDIT_RULE, isEditRule)
            fragment.arguments = args
            return fragment
        }
    }
}
