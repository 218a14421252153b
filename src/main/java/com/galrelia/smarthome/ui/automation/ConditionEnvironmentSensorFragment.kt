/*
 * Lets the user set state conditions on up to four readings of one device (temperature, humidity,
 * brightness, and a dust level held in CO2-named fields and views) and hands them back to the
 * previous screen as a list of Condition objects. newInstance packs the device, any existing
 * conditions and two mode flags into the arguments. onViewCreated reads them and wires each
 * reading's checkbox, arc seek bar and row of five comparator buttons; when conditions were
 * passed, displayData then refills those controls. The comparator strings, enabled flags and value
 * TextViews are the shared state: listeners and displayData write them, and saveConditions reads
 * them back. saveConditions turns each enabled reading into a Condition, posts the list in a
 * Message on the default EventBus and pops one or two screens, or shows an alert if it built
 * nothing.
 */
package com.galrelia.smarthome.ui.automation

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
import com.marcinmoskala.arcseekbar.ArcSeekBar
import com.marcinmoskala.arcseekbar.ProgressListener
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.model.automation.Condition
import com.galrelia.smarthome.service.model.automation.Configuration
import com.galrelia.smarthome.service.model.automation.RuleType
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.utils.AppUtils
import org.greenrobot.eventbus.EventBus

/**
 * Create it through newInstance: saveConditions dereferences mDevice with !!, and only the
 * arguments supply mDevice.
 */
class ConditionEnvironmentSensorFragment : BaseFragment() {
    /**
     * These hold the comparator text chosen for each reading. They are lateinit, so onViewCreated
     * assigns each one before its init method runs and before displayData can replace it with a
     * stored operator. Reading one earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var mComparatorTemp: String
    private lateinit var mComparatorHumidity: String
    private lateinit var mComparatorCO2: String
    private lateinit var mComparatorBrightness: String

    /**
     * Set only from the KEY_DEVICE argument. saveConditions takes the condition label and the item
     * names from it.
     */
    private var mDevice: DeviceEntity? = null
    /**
     * These are the conditions being edited. The field stays null when newInstance got none,
     * because the key is only written for a non-empty list.
     */
    private var mEnvironmentConditions: List<Condition>? = null
    /**
     * These flags decide which readings saveConditions turns into conditions. Only the checkbox
     * listeners and displayData set them, so a reading whose box was never ticked is left out even
     * if its arc was moved.
     */
    private var isCo2Enabled: Boolean = false
    private var isBrightnessEnabled: Boolean = false
    private var isHumidityEnabled: Boolean = false
    private var isTemperatureEnabled: Boolean = false

    /**
     * Together these two flags choose the Message code and how many screens are popped after
     * saving.
     */
    private var mIsEditRule: Boolean = false
    private var mIsUpdateFromCondition: Boolean = false


    override fun getDarkMode(): Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is inflated without attaching it to container, because the fragment manager
        // adds the returned view itself. requireView() in the later methods works only after this
        // returns.
        val view = inflater.inflate(R.layout.fragment_condition_environment_sensor, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // consume touches so they don't reach the screen underneath
        view.setOnTouchListener { _, _ -> true }
        setMarginStatusBar(view, R.id.height_status_bar)

        // Arguments are null only when the fragment was built without newInstance. In that case
        // every field below keeps its default.
        if (arguments != null) {
            mDevice = requireArguments().getSerializable(KEY_DEVICE) as DeviceEntity?
            if (requireArguments().containsKey(KEY_SENSOR_VALUE)) {
                // This cast is unchecked: the stored ArrayList is read back as List<Condition>
                // without checking element types.
                mEnvironmentConditions = requireArguments().getSerializable(KEY_SENSOR_VALUE) as List<Condition>?
            }
            // Both flags default to false when their keys are missing.
            mIsEditRule = requireArguments().getBoolean(KEY_IS_EDIT_RULE, false)
            mIsUpdateFromCondition = requireArguments().getBoolean(KEY_IS_UPDATE_FROM_CONDITION, false)
        }

        // The default comparator is the comparator_3 string, and initComparatorTemperature
        // preselects the third button to match it. Keep the two in step, or the highlighted button
        // and the saved operator will describe different choices.
        mComparatorTemp = getString(R.string.comparator_3)
        initComparatorTemperature()
        // Each arc move writes the number twice. valueTemp gets the celcius format, and
        // saveConditions later strips and saves it. The summary line gets the bare number, which
        // drops any comparator prefix the checkbox listener had added, whether or not the box is
        // ticked.
        requireView().findViewById<ArcSeekBar>(R.id.seekTemperature)?.onProgressChangedListener = object : ProgressListener {
            override fun invoke(progress: Int) {
                requireView().findViewById<TextView>(R.id.valueTemp)?.text = getString(R.string.celcius_value, progress.toString())
                requireView().findViewById<TextView>(R.id.temperatureValue)?.text = getString(R.string.temperature_value, progress.toString())
            }
        }

        // This uses the same default as temperature: the comparator_3 string, with the third
        // button preselected.
        mComparatorHumidity = getString(R.string.comparator_3)
        initComparatorHumidity()
        // This follows the temperature pattern: valueHumidity feeds saveConditions and
        // humidityValue is the summary.
        requireView().findViewById<ArcSeekBar>(R.id.seekHumidity)?.onProgressChangedListener = object : ProgressListener {
            override fun invoke(progress: Int) {
                requireView().findViewById<TextView>(R.id.valueHumidity)?.text = getString(R.string.percent_value, progress.toString())
                requireView().findViewById<TextView>(R.id.humidityValue)?.text = getString(R.string.humidity_value, progress.toString())
            }
        }

        // Brightness also starts on the comparator_3 default with the third button selected.
        mComparatorBrightness = getString(R.string.comparator_3)
        initComparatorBrightness()
        requireView().findViewById<ArcSeekBar>(R.id.seekBrightness)?.onProgressChangedListener = object : ProgressListener {
            override fun invoke(progress: Int) {
                requireView().findViewById<TextView>(R.id.valueBrightness)?.text = getString(R.string.lux_value, progress.toString())
                requireView().findViewById<TextView>(R.id.brightnessValue)?.text = getString(R.string.brightness_value, progress.toString())
            }
        }

        // The dust-level reading uses the CO2-named fields and views and the same default
        // comparator.
        mComparatorCO2 = getString(R.string.comparator_3)
        initComparatorCO2()
        requireView().findViewById<ArcSeekBar>(R.id.seekCO2)?.onProgressChangedListener = object : ProgressListener {
            override fun invoke(progress: Int) {
                // The dust_level_sensor format fills valueCO2, and saveConditions strips the
                // micro_meter suffix from that text.
                requireView().findViewById<TextView>(R.id.valueCO2)?.text = getString(R.string.dust_level_sensor, progress.toString())
                requireView().findViewById<TextView>(R.id.co2Value)?.text = getString(R.string.dust_level_value, progress.toString())
            }
        }

        // Summaries start blank. These lines run after the arc listeners are attached but before
        // displayData, which overwrites the summary of every reading that has a stored condition.
        requireView().findViewById<TextView>(R.id.temperatureValue).text = getString(R.string.temperature_value, "")
        requireView().findViewById<TextView>(R.id.humidityValue).text = getString(R.string.humidity_value, "")
        requireView().findViewById<TextView>(R.id.brightnessValue).text = getString(R.string.brightness_value, "")
        requireView().findViewById<TextView>(R.id.co2Value).text = getString(R.string.dust_level_value, "")

        // displayData runs before the checkbox listeners below are attached, so its isChecked =
        // true calls trigger none of them. That is why displayData sets the flags and summaries
        // itself.
        if (!mEnvironmentConditions.isNullOrEmpty()) {
            displayData()
        }

        setTitle(view, getString(R.string.environment_sensor))
        // Saving may post a Message and navigate away, or it may only show an alert.
        requireView().findViewById<AppCompatButton>(R.id.btn_save).setOnClickListener {
            saveConditions()
        }
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back).setOnClickListener {
            // Back pops one screen and posts no Message.
            backFragment(1)
        }

        // Ticking or unticking shows the temperature picker and hides the other three, so exactly
        // one picker is open after any checkbox change.
        requireView().findViewById<CheckBox>(R.id.temperature_checkbox).setOnCheckedChangeListener { _, isChecked ->
            requireView().findViewById<RelativeLayout>(R.id.layout_picker_temperature).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.layout_picker_humidity).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.layout_picker_brightness).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.layout_picker_co2).visibility = View.GONE

            isTemperatureEnabled = isChecked

            if (isChecked) {
                val prefixState = mComparatorTemp
                val valueState = requireView().findViewById<ArcSeekBar>(R.id.seekTemperature)?.progress
                // The summary is the comparator text followed directly by the arc progress:
                // comparator text T and progress 30 give the argument T30. Picking a different
                // comparator afterwards does not rewrite it until the box is toggled again.
                requireView().findViewById<TextView>(R.id.temperatureValue).text = getString(R.string.temperature_value, "${prefixState}${valueState}")
            } else {
                // Unticking clears the summary but leaves the arc and valueTemp alone, so ticking
                // again shows the previous number.
                requireView().findViewById<TextView>(R.id.temperatureValue).text = getString(R.string.temperature_value, "")
            }
        }

        // Humidity follows the temperature pattern: it opens its own picker, sets
        // isHumidityEnabled and builds its summary from mComparatorHumidity and the humidity arc.
        requireView().findViewById<CheckBox>(R.id.humidity_checkbox).setOnCheckedChangeListener { _, isChecked ->
            requireView().findViewById<RelativeLayout>(R.id.layout_picker_temperature).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.layout_picker_humidity).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.layout_picker_brightness).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.layout_picker_co2).visibility = View.GONE

            isHumidityEnabled = isChecked

            if (isChecked) {
                val prefixState = mComparatorHumidity
                val valueState = requireView().findViewById<ArcSeekBar>(R.id.seekHumidity)?.progress
                requireView().findViewById<TextView>(R.id.humidityValue).text = getString(R.string.humidity_value, "${prefixState}${valueState}")
            } else {
                requireView().findViewById<TextView>(R.id.humidityValue).text = getString(R.string.humidity_value, "")
            }
        }

        // Brightness follows the same pattern, using mComparatorBrightness and the brightness arc.
        requireView().findViewById<CheckBox>(R.id.brightness_checkbox).setOnCheckedChangeListener { _, isChecked ->
            requireView().findViewById<RelativeLayout>(R.id.layout_picker_temperature).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.layout_picker_humidity).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.layout_picker_brightness).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.layout_picker_co2).visibility = View.GONE

            isBrightnessEnabled = isChecked

            if (isChecked) {
                val prefixState = mComparatorBrightness
                val valueState = requireView().findViewById<ArcSeekBar>(R.id.seekBrightness)?.progress
                requireView().findViewById<TextView>(R.id.brightnessValue).text = getString(R.string.brightness_value, "${prefixState}${valueState}")
            } else {
                requireView().findViewById<TextView>(R.id.brightnessValue).text = getString(R.string.brightness_value, "")
            }
        }

        // The dust-level checkbox follows the same pattern, using the CO2-named comparator, arc
        // and summary.
        requireView().findViewById<CheckBox>(R.id.co2_checkbox).setOnCheckedChangeListener { _, isChecked ->
            requireView().findViewById<RelativeLayout>(R.id.layout_picker_temperature).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.layout_picker_humidity).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.layout_picker_brightness).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.layout_picker_co2).visibility = View.VISIBLE

            isCo2Enabled = isChecked

            if (isChecked) {
                val prefixState = mComparatorCO2
                val valueState = requireView().findViewById<ArcSeekBar>(R.id.seekCO2)?.progress
                requireView().findViewById<TextView>(R.id.co2Value).text = getString(R.string.dust_level_value, "${prefixState}${valueState}")
            } else {
                requireView().findViewById<TextView>(R.id.co2Value).text = getString(R.string.dust_level_value, "")
            }
        }

        // region Hide/Show Layout
        requireView().findViewById<RelativeLayout>(R.id.layoutTemperature)?.setOnClickListener {
            // Tapping a reading's row only switches which picker is open. Unlike the checkbox, it
            // leaves the enabled flag and the summary untouched.
            requireView().findViewById<RelativeLayout>(R.id.layout_picker_temperature).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.layout_picker_humidity).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.layout_picker_brightness).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.layout_picker_co2).visibility = View.GONE
        }
        requireView().findViewById<RelativeLayout>(R.id.layoutHumidity)?.setOnClickListener {
            requireView().findViewById<RelativeLayout>(R.id.layout_picker_temperature).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.layout_picker_humidity).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.layout_picker_brightness).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.layout_picker_co2).visibility = View.GONE
        }
        requireView().findViewById<RelativeLayout>(R.id.layoutBrightness)?.setOnClickListener {
            requireView().findViewById<RelativeLayout>(R.id.layout_picker_temperature).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.layout_picker_humidity).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.layout_picker_brightness).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.layout_picker_co2).visibility = View.GONE
        }
        requireView().findViewById<RelativeLayout>(R.id.layoutCo2)?.setOnClickListener {
            requireView().findViewById<RelativeLayout>(R.id.layout_picker_temperature).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.layout_picker_humidity).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.layout_picker_brightness).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.layout_picker_co2).visibility = View.VISIBLE
        }
        // endregion
    }

    /**
     * Wires the five comparator buttons inside layoutComparatorTemp as a single-choice group. A
     * tap copies that button's text into mComparatorTemp and makes it the only selected button.
     * Every lookup goes through the container, so the ids comparator1 to comparator5, shared by
     * all four readings, resolve to this reading's buttons.
     */
    private fun initComparatorTemperature() {
        // Preselects the third button to match the comparator_3 default assigned just before this
        // call.
        requireView().findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator3)?.isSelected = true
        requireView().findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator1)?.setOnClickListener {
            // The stored value is the button's displayed text. It becomes configuration.operator
            // and part of the description, so changing the label text changes what gets saved.
            mComparatorTemp = "${requireView().findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator1)?.text}"
            requireView().findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator1)?.isSelected = true
            requireView().findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator2)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator3)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator4)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator5)?.isSelected = false
        }
        requireView().findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator2)?.setOnClickListener {
            mComparatorTemp = "${requireView().findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator2)?.text}"
            requireView().findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator2)?.isSelected = true
            requireView().findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator1)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator3)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator4)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator5)?.isSelected = false
        }
        requireView().findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator3)?.setOnClickListener {
            mComparatorTemp = "${requireView().findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator3)?.text}"
            requireView().findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator3)?.isSelected = true
            requireView().findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator2)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator1)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator4)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator5)?.isSelected = false
        }
        requireView().findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator4)?.setOnClickListener {
            mComparatorTemp = "${requireView().findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator4)?.text}"
            requireView().findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator4)?.isSelected = true
            requireView().findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator2)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator3)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator1)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator5)?.isSelected = false
        }
        requireView().findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator5)?.setOnClickListener {
            mComparatorTemp = "${requireView().findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator5)?.text}"
            requireView().findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator5)?.isSelected = true
            requireView().findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator2)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator3)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator4)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorTemp)?.findViewById<TextView>(R.id.comparator1)?.isSelected = false
        }
    }

    /**
     * Same single-choice wiring as initComparatorTemperature, but scoped to
     * layoutComparatorHumidity and writing mComparatorHumidity.
     */
    private fun initComparatorHumidity() {
        requireView().findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator3)?.isSelected = true
        requireView().findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator1)?.setOnClickListener {
            mComparatorHumidity = "${requireView().findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator1)?.text}"
            requireView().findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator1)?.isSelected = true
            requireView().findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator2)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator3)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator4)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator5)?.isSelected = false
        }
        requireView().findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator2)?.setOnClickListener {
            mComparatorHumidity = "${requireView().findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator2)?.text}"
            requireView().findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator2)?.isSelected = true
            requireView().findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator1)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator3)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator4)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator5)?.isSelected = false
        }
        requireView().findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator3)?.setOnClickListener {
            mComparatorHumidity = "${requireView().findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator3)?.text}"
            requireView().findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator3)?.isSelected = true
            requireView().findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator2)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator1)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator4)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator5)?.isSelected = false
        }
        requireView().findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator4)?.setOnClickListener {
            mComparatorHumidity = "${requireView().findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator4)?.text}"
            requireView().findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator4)?.isSelected = true
            requireView().findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator2)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator3)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator1)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator5)?.isSelected = false
        }
        requireView().findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator5)?.setOnClickListener {
            mComparatorHumidity = "${requireView().findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator5)?.text}"
            requireView().findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator5)?.isSelected = true
            requireView().findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator2)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator3)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator4)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorHumidity)?.findViewById<TextView>(R.id.comparator1)?.isSelected = false
        }
    }

    /**
     * Same single-choice wiring, scoped to layoutComparatorBrightness and writing
     * mComparatorBrightness.
     */
    private fun initComparatorBrightness() {
        requireView().findViewById<View>(R.id.layoutComparatorBrightness)?.findViewById<TextView>(R.id.comparator3)?.isSelected = true
        requireView().findViewById<View>(R.id.layoutComparatorBrightness)?.findViewById<TextView>(R.id.comparator1)?.setOnClickListener {
            mComparatorBrightness = "${requireView().findViewById<View>(R.id.layoutComparatorBrightness)?.findViewById<TextView>(R.id.comparator1)?.text}"
            requireView().findViewById<View>(R.id.layoutComparatorBrightness)?.findViewById<TextView>(R.id.comparator1)?.isSelected = true
            requireView().findViewById<View>(R.id.layoutComparatorBrightness)?.findViewById<TextView>(R.id.comparator2)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorBrightness)?.findViewById<TextView>(R.id.comparator3)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorBrightness)?.findViewById<TextView>(R.id.comparator4)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorBrightness)?.findViewById<TextView>(R.id.comparator5)?.isSelected = false
        }
        requireView().findViewById<View>(R.id.layoutComparatorBrightness)?.findViewById<TextView>(R.id.comparator2)?.setOnClickListener {
            mComparatorBrightness = "${requireView().findViewById<View>(R.id.layoutComparatorBrightness)?.findViewById<TextView>(R.id.comparator2)?.text}"
            requireView().findViewById<View>(R.id.layoutComparatorBrightness)?.findViewById<TextView>(R.id.comparator2)?.isSelected = true
            requireView().findViewById<View>(R.id.layoutComparatorBrightness)?.findViewById<TextView>(R.id.comparator1)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorBrightness)?.findViewById<TextView>(R.id.comparator3)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorBrightness)?.findViewById<TextView>(R.id.comparator4)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorBrightness)?.findViewById<TextView>(R.id.comparator5)?.isSelected = false
        }
        requireView().findViewById<View>(R.id.layoutComparatorBrightness)?.findViewById<TextView>(R.id.comparator3)?.setOnClickListener {
            mComparatorBrightness = "${requireView().findViewById<View>(R.id.layoutComparatorBrightness)?.findViewById<TextView>(R.id.comparator3)?.text}"
            requireView().findViewById<View>(R.id.layoutComparatorBrightness)?.findViewById<TextView>(R.id.comparator3)?.isSelected = true
            requireView().findViewById<View>(R.id.layoutComparatorBrightness)?.findViewById<TextView>(R.id.comparator2)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorBrightness)?.findViewById<TextView>(R.id.comparator1)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorBrightness)?.findViewById<TextView>(R.id.comparator4)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorBrightness)?.findViewById<TextView>(R.id.comparator5)?.isSelected = false
        }
        requireView().findViewById<View>(R.id.layoutComparatorBrightness)?.findViewById<TextView>(R.id.comparator4)?.setOnClickListener {
            mComparatorBrightness = "${requireView().findViewById<View>(R.id.layoutComparatorBrightness)?.findViewById<TextView>(R.id.comparator4)?.text}"
            requireView().findViewById<View>(R.id.layoutComparatorBrightness)?.findViewById<TextView>(R.id.comparator4)?.isSelected = true
            requireView().findViewById<View>(R.id.layoutComparatorBrightness)?.findViewById<TextView>(R.id.comparator2)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorBrightness)?.findViewById<TextView>(R.id.comparator3)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorBrightness)?.findViewById<TextView>(R.id.comparator1)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorBrightness)?.findViewById<TextView>(R.id.comparator5)?.isSelected = false
        }
        requireView().findViewById<View>(R.id.layoutComparatorBrightness)?.findViewById<TextView>(R.id.comparator5)?.setOnClickListener {
            mComparatorBrightness = "${requireView().findViewById<View>(R.id.layoutComparatorBrightness)?.findViewById<TextView>(R.id.comparator5)?.text}"
            requireView().findViewById<View>(R.id.layoutComparatorBrightness)?.findViewById<TextView>(R.id.comparator5)?.isSelected = true
            requireView().findViewById<View>(R.id.layoutComparatorBrightness)?.findViewById<TextView>(R.id.comparator2)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorBrightness)?.findViewById<TextView>(R.id.comparator3)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorBrightness)?.findViewById<TextView>(R.id.comparator4)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorBrightness)?.findViewById<TextView>(R.id.comparator1)?.isSelected = false
        }
    }

    /**
     * Same single-choice wiring, scoped to layoutComparatorCO2 and writing mComparatorCO2.
     */
    private fun initComparatorCO2() {
        requireView().findViewById<View>(R.id.layoutComparatorCO2)?.findViewById<TextView>(R.id.comparator3)?.isSelected = true
        requireView().findViewById<View>(R.id.layoutComparatorCO2)?.findViewById<TextView>(R.id.comparator1)?.setOnClickListener {
            mComparatorCO2 = "${requireView().findViewById<View>(R.id.layoutComparatorCO2)?.findViewById<TextView>(R.id.comparator1)?.text}"
            requireView().findViewById<View>(R.id.layoutComparatorCO2)?.findViewById<TextView>(R.id.comparator1)?.isSelected = true
            requireView().findViewById<View>(R.id.layoutComparatorCO2)?.findViewById<TextView>(R.id.comparator2)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorCO2)?.findViewById<TextView>(R.id.comparator3)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorCO2)?.findViewById<TextView>(R.id.comparator4)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorCO2)?.findViewById<TextView>(R.id.comparator5)?.isSelected = false
        }
        requireView().findViewById<View>(R.id.layoutComparatorCO2)?.findViewById<TextView>(R.id.comparator2)?.setOnClickListener {
            mComparatorCO2 = "${requireView().findViewById<View>(R.id.layoutComparatorCO2)?.findViewById<TextView>(R.id.comparator2)?.text}"
            requireView().findViewById<View>(R.id.layoutComparatorCO2)?.findViewById<TextView>(R.id.comparator2)?.isSelected = true
            requireView().findViewById<View>(R.id.layoutComparatorCO2)?.findViewById<TextView>(R.id.comparator1)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorCO2)?.findViewById<TextView>(R.id.comparator3)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorCO2)?.findViewById<TextView>(R.id.comparator4)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorCO2)?.findViewById<TextView>(R.id.comparator5)?.isSelected = false
        }
        requireView().findViewById<View>(R.id.layoutComparatorCO2)?.findViewById<TextView>(R.id.comparator3)?.setOnClickListener {
            mComparatorCO2 = "${requireView().findViewById<View>(R.id.layoutComparatorCO2)?.findViewById<TextView>(R.id.comparator3)?.text}"
            requireView().findViewById<View>(R.id.layoutComparatorCO2)?.findViewById<TextView>(R.id.comparator3)?.isSelected = true
            requireView().findViewById<View>(R.id.layoutComparatorCO2)?.findViewById<TextView>(R.id.comparator2)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorCO2)?.findViewById<TextView>(R.id.comparator1)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorCO2)?.findViewById<TextView>(R.id.comparator4)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorCO2)?.findViewById<TextView>(R.id.comparator5)?.isSelected = false
        }
        requireView().findViewById<View>(R.id.layoutComparatorCO2)?.findViewById<TextView>(R.id.comparator4)?.setOnClickListener {
            mComparatorCO2 = "${requireView().findViewById<View>(R.id.layoutComparatorCO2)?.findViewById<TextView>(R.id.comparator4)?.text}"
            requireView().findViewById<View>(R.id.layoutComparatorCO2)?.findViewById<TextView>(R.id.comparator4)?.isSelected = true
            requireView().findViewById<View>(R.id.layoutComparatorCO2)?.findViewById<TextView>(R.id.comparator2)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorCO2)?.findViewById<TextView>(R.id.comparator3)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorCO2)?.findViewById<TextView>(R.id.comparator1)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorCO2)?.findViewById<TextView>(R.id.comparator5)?.isSelected = false
        }
        requireView().findViewById<View>(R.id.layoutComparatorCO2)?.findViewById<TextView>(R.id.comparator5)?.setOnClickListener {
            mComparatorCO2 = "${requireView().findViewById<View>(R.id.layoutComparatorCO2)?.findViewById<TextView>(R.id.comparator5)?.text}"
            requireView().findViewById<View>(R.id.layoutComparatorCO2)?.findViewById<TextView>(R.id.comparator5)?.isSelected = true
            requireView().findViewById<View>(R.id.layoutComparatorCO2)?.findViewById<TextView>(R.id.comparator2)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorCO2)?.findViewById<TextView>(R.id.comparator3)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorCO2)?.findViewById<TextView>(R.id.comparator4)?.isSelected = false
            requireView().findViewById<View>(R.id.layoutComparatorCO2)?.findViewById<TextView>(R.id.comparator1)?.isSelected = false
        }
    }

    /**
     * Refills the controls from mEnvironmentConditions. It is only called when that list is
     * non-empty, which is why the !! holds. Each condition is routed by substrings of its item
     * name. A name containing several keys fills several readings, and a name containing none is
     * ignored.
     */
    private fun displayData() {
        for (condition in mEnvironmentConditions!!) {
            // A condition whose configuration is null throws here.
            val configuration = condition.configuration!!

            val itemName =  configuration.itemName

            // Null or empty item names are skipped.
            if (!TextUtils.isEmpty(itemName)) {
                // Matching is case-sensitive, so a name that spells the word with a capital T does
                // not match.
                if (itemName!!.contains("temperature")) {
                    // display Temperature
                    requireView().findViewById<CheckBox>(R.id.temperature_checkbox).isChecked = true
                    isTemperatureEnabled = true

                    // The stored operator replaces the comparator_3 default, so saving without
                    // touching the buttons keeps it. The highlighted button is not changed here.
                    mComparatorTemp = configuration.operator
                    // valueTemp gets the raw state, which saveConditions later reads back and
                    // strips of the celcius suffix.
                    requireView().findViewById<TextView>(R.id.valueTemp)?.text = (configuration.state)
                    // The arc position is the state with the celcius suffix removed, parsed as
                    // Int: 25 followed by that suffix gives progress 25. toInt throws
                    // NumberFormatException if anything non-numeric remains, such as a space
                    // before the unit or a decimal like 25.5.
                    requireView().findViewById<ArcSeekBar>(R.id.seekTemperature)?.progress = (configuration.state.removeSuffix(getString(R.string.celcius)).toInt())
                    // This runs after the progress is set, so whatever the arc listener wrote, the
                    // summary ends as the operator followed by the trimmed number.
                    requireView().findViewById<TextView>(R.id.temperatureValue).text = getString(R.string.temperature_value, "${configuration.operator}${configuration.state.removeSuffix(getString(R.string.celcius)).trim()}")

                }
                // These are separate ifs rather than else-if, so each key is tested against every
                // condition.
                if (itemName.contains("humidity")) {
                    // display Humidity
                    requireView().findViewById<CheckBox>(R.id.humidity_checkbox).isChecked = true
                    isHumidityEnabled = true

                    mComparatorHumidity = configuration.operator
                    requireView().findViewById<TextView>(R.id.valueHumidity)?.text = (configuration.state)
                    // Parsed the same way as temperature, but with the percent suffix removed.
                    requireView().findViewById<ArcSeekBar>(R.id.seekHumidity)?.progress = (configuration.state.removeSuffix(getString(R.string.percent)).toInt())
                    requireView().findViewById<TextView>(R.id.humidityValue).text = getString(R.string.humidity_value, "${configuration.operator}${configuration.state.removeSuffix(getString(R.string.percent)).trim()}")

                }
                // The key here is lightLevel with a capital L.
                if (itemName.contains("lightLevel")) {
                    // display Brightness
                    requireView().findViewById<CheckBox>(R.id.brightness_checkbox).isChecked = true
                    isBrightnessEnabled = true

                    mComparatorBrightness = configuration.operator
                    requireView().findViewById<TextView>(R.id.valueBrightness)?.text = (configuration.state)
                    // Parsed the same way, with the lux suffix removed before toInt.
                    requireView().findViewById<ArcSeekBar>(R.id.seekBrightness)?.progress = (configuration.state.removeSuffix(getString(R.string.lux)).toInt())
                    requireView().findViewById<TextView>(R.id.brightnessValue).text = getString(R.string.brightness_value, "${configuration.operator}${configuration.state.removeSuffix(getString(R.string.lux)).trim()}")

                }
                // Items whose name contains dustLevel fill the CO2-named controls.
                if (itemName.contains("dustLevel")) {
                    // display CO2
                    requireView().findViewById<CheckBox>(R.id.co2_checkbox).isChecked = true
                    isCo2Enabled = true

                    mComparatorCO2 = configuration.operator
                    requireView().findViewById<TextView>(R.id.valueCO2)?.text = (configuration.state)
                    // Parsed the same way, with the micro_meter suffix removed before toInt.
                    requireView().findViewById<ArcSeekBar>(R.id.seekCO2)?.progress = (configuration.state.removeSuffix(getString(R.string.micro_meter)).toInt())
                    requireView().findViewById<TextView>(R.id.co2Value).text = getString(R.string.dust_level_value, "${configuration.operator}${configuration.state.removeSuffix(getString(R.string.micro_meter)).trim()}")

                }
            }
        }
    }

    /**
     * Builds one Condition for each reading that is ticked and has a non-empty value text, then
     * publishes the list. Values come from the value TextViews, not from the arcs, so whatever the
     * arc listener or displayData last wrote there is what gets saved.
     */
    private fun saveConditions() {
        // The keyboard is closed before any alert or navigation.
        AppUtils.hideSoftKeyboard(activity)

        // Unit suffixes are stripped so the state holds only the number: valueTemp reading 30
        // followed by the celcius string gives 30. Text without the suffix passes through
        // unchanged.
        val temperatureValue = requireView().findViewById<TextView>(R.id.valueTemp)?.text.toString().removeSuffix(getString(R.string.celcius))
        val humidityValue = requireView().findViewById<TextView>(R.id.valueHumidity)?.text.toString().removeSuffix(getString(R.string.percent))
        val brightnessValue = requireView().findViewById<TextView>(R.id.valueBrightness)?.text.toString().removeSuffix(getString(R.string.lux))
        val co2Value = requireView().findViewById<TextView>(R.id.valueCO2)?.text.toString().removeSuffix(getString(R.string.micro_meter))

        val conditions = mutableListOf<Condition>()

        // A ticked reading whose value text is empty is left out without any message.
        if (isTemperatureEnabled && !TextUtils.isEmpty(temperatureValue)) {

            val condition = Condition()
            // mDevice!! throws if the fragment was created without arguments.
            condition.label = mDevice!!.deviceName
            // Every condition built here has the RULE_CONDITION_STATE type.
            condition.type = RuleType.RULE_CONDITION_STATE.getType()

            val configuration = Configuration()
            // This is the device's first temperature item name, or an empty string when the device
            // has none; the condition is still built in that case.
            configuration.itemName = mDevice!!.itemChannelLinkClass?.temperature?.getOrNull(0) ?: ""
            configuration.operator = mComparatorTemp
            configuration.state = temperatureValue
            condition.configuration = configuration

            // The readable summary uses spaces between its parts: comparator text T and value 30
            // give the temperature label, T, 30 and the celcius unit.
            condition.description = "${getString(R.string.temperature)} ${configuration.operator} ${configuration.state} ${getString(R.string.celcius)}"
            conditions.add(condition)
        }

        if (isHumidityEnabled && !TextUtils.isEmpty(humidityValue)) {

            val condition = Condition()
            condition.label = mDevice!!.deviceName
            condition.type = RuleType.RULE_CONDITION_STATE.getType()

            val configuration = Configuration()
            // Humidity reads its item name from the typed humidity list, with an empty string as
            // the fallback.
            configuration.itemName = mDevice!!.itemChannelLinkClass?.humidity?.getOrNull(0) ?: ""
            configuration.operator = mComparatorHumidity
            configuration.state = humidityValue?.removeSuffix(getString(R.string.percent))
            condition.configuration = configuration

            condition.description = "${getString(R.string.humidity)} ${configuration.operator} ${configuration.state} ${getString(R.string.percent)}"
            conditions.add(condition)
        }

        if (isBrightnessEnabled && !TextUtils.isEmpty(brightnessValue)) {

            val condition = Condition()
            condition.label = mDevice!!.deviceName
            condition.type = RuleType.RULE_CONDITION_STATE.getType()

            val configuration = Configuration()
            // Brightness and dust level look up item names with AppUtils.getItemValueList on
            // itemChannelLinkHashMap and a key string. Temperature and humidity read typed lists
            // from itemChannelLinkClass instead.
            configuration.itemName = AppUtils.getItemValueList(mDevice?.itemChannelLinkHashMap, "lightlevel")?.getOrNull(0) ?: ""
            configuration.operator = mComparatorBrightness
            configuration.state = brightnessValue
            condition.configuration = configuration

            condition.description = "${getString(R.string.brightness)} ${configuration.operator} ${configuration.state} ${getString(R.string.lux)}"
            conditions.add(condition)
        }

        if (isCo2Enabled && !TextUtils.isEmpty(co2Value)) {

            val condition = Condition()
            condition.label = mDevice!!.deviceName
            condition.type = RuleType.RULE_CONDITION_STATE.getType()

            val configuration = Configuration()
            // The dust-level item name comes from the dustLevel key, with an empty string as the
            // fallback.
            configuration.itemName = AppUtils.getItemValueList(mDevice?.itemChannelLinkHashMap, "dustLevel")?.getOrNull(0) ?: ""
            configuration.operator = mComparatorCO2
            configuration.state = co2Value
            condition.configuration = configuration

            // The description uses the dust_level label and the micro_meter unit.
            condition.description = "${getString(R.string.dust_level)} ${configuration.operator} ${configuration.state} ${getString(R.string.micro_meter)}"
            conditions.add(condition)
        }

        // If no reading qualified, an alert is shown, nothing is posted and the screen stays open.
        if (conditions.isEmpty()) {
            AppUtils.showAlertMsg(context, getString(R.string.notification), getString(R.string.condition_save_invalid))
        } else {
            val message = Message()
            // Only an edit that did not come from a condition gives
            // RULE_CONDITION_SENSOR_ENV_UPDATED. Every other combination, including both flags
            // true, gives RULE_CONDITION_SENSOR_ENV.
            if (mIsEditRule && !mIsUpdateFromCondition) {
                message.what = ParamsConstant.RULE_CONDITION_SENSOR_ENV_UPDATED
            } else {
                message.what = ParamsConstant.RULE_CONDITION_SENSOR_ENV
            }
            // The list travels as message.obj, so receivers must cast it back to a list of
            // Condition.
            message.obj = conditions
            // The message is posted before any screen is popped.
            EventBus.getDefault().post(message)

            // pop one screen when editing, two when creating a new condition
            if (mIsEditRule || mIsUpdateFromCondition) {
                // Worked cases: edit true and update false pops 1; edit false and update true pops
                // 1; both true pops 1; both false pops 2.
                backFragment(1)
            } else {
                backFragment(2)
            }
        }
    }

    /**
     * The argument keys are private, so newInstance is the only outside way to fill them.
     */
    companion object {
        private const val KEY_DEVICE = "device"
        private const val KEY_SENSOR_VALUE = "sensor_value"
        private const val KEY_IS_EDIT_RULE = "edit_rule"
        private const val KEY_IS_UPDATE_FROM_CONDITION = "update_rule_from_condition"

        @JvmOverloads
        fun newInstance(device: DeviceEntity, environmentConditions: ArrayList<Condition>? = null
                        , isEditRule: Boolean = false, isUpdateFromCondition: Boolean = false) = ConditionEnvironmentSensorFragment().apply {
            arguments = Bundle().apply {
                putSerializable(KEY_DEVICE, device)
                // Null or empty lists are not stored. The key is then absent, so onViewCreated
                // leaves mEnvironmentConditions null and skips displayData.
                if (!environmentConditions.isNullOrEmpty()) {
                    putSerializable(KEY_SENSOR_VALUE, environmentConditions)
                }
                putBoolean(KEY_IS_EDIT_RULE, isEditRule)
                putBoolean(KEY_IS_UPDATE_FROM_CONDITION, isUpdateFromCondition)
            }
        }
    }
}
