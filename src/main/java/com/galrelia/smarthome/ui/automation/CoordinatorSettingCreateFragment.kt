/*
 * A screen for configuring a device's vibration and LED brightness. It turns those settings into
 * two state actions and posts them on the EventBus. newInstance packs the device, the optional
 * saved actions and two flags into the arguments. onViewCreated reads them back, then initDevice
 * resolves the device's item names and parses any saved commands into mVibValue and mLedValue.
 * saveAction writes those fields back as "VIB n" and "LED n" commands. The two flags decide both
 * the message code posted and the number passed to backFragment.
 */
package com.galrelia.smarthome.ui.automation

import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat

import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.DeviceCreateBaseFragment
import com.galrelia.smarthome.service.model.automation.Action
import com.galrelia.smarthome.service.model.automation.BaseRule
import com.galrelia.smarthome.service.model.automation.Configuration
import com.galrelia.smarthome.service.model.automation.RuleType
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.DeviceEntity

import org.greenrobot.eventbus.EventBus

class CoordinatorSettingCreateFragment : DeviceCreateBaseFragment(), View.OnClickListener {

    /**
     * Returns null until initDevice has read "device_data" from the arguments.
     */
    override fun getDevice(): DeviceEntity? {
        return mDevice
    }

    private var mDevice: DeviceEntity? = null
    /**
     * Empty when the device links no vibration item; the saved action is still written with an
     * empty item name.
     */
    private var mItemNameVibration: String = ""
    private var mItemNameBrightness: String = ""
    /**
     * Stays 0 when no matching saved action exists, so a fresh save sends "VIB 0".
     */
    private var mVibValue: Int = 0
    private var mLedValue: Int = 0
    /**
     * Set only when newInstance received a non-empty list, because an empty list is never stored
     * under "action".
     */
    private var mListActionConfig: ArrayList<BaseRule>? = null
    private var mLedValueAction = 0
    private var mIsEditAction: Boolean = false
    private var mIsUpdateFromAction = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_coordinator_setting_create, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Ignore event touch
        view.setOnTouchListener { _, _ ->
            true
        }
        setMarginStatusBar(view, R.id.height_status_bar)
        setTitle(view.findViewById(R.id.title_bar), getString(R.string.config_led))
        view.findViewById<TextView>(R.id.txt_action).text = getString(R.string.save)
        view.findViewById<TextView>(R.id.txt_action).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.txt_action).setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.blue
            )
        )
        view.findViewById<TextView>(R.id.txt_action).setOnClickListener { saveAction() }
        // INVISIBLE rather than GONE, so these views keep their layout space.
        view.findViewById<TextView>(R.id.txt_led_on).visibility = View.INVISIBLE
        view.findViewById<AppCompatButton>(R.id.color_on).visibility = View.INVISIBLE
        view.findViewById<TextView>(R.id.txt_led_off).visibility = View.INVISIBLE
        view.findViewById<AppCompatButton>(R.id.color_off).visibility = View.INVISIBLE
        view.findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener(this)
        // The !! throws when the fragment has no arguments, so it must be created through
        // newInstance.
        if (arguments?.containsKey("action")!!) {
            mListActionConfig = arguments?.getSerializable("action") as ArrayList<BaseRule>
        }
        mIsEditAction = arguments?.getBoolean(IS_EDIT_ACTION, false)!!
        mIsUpdateFromAction = arguments?.getBoolean(IS_UPDATE_FROM_ACTION, false)!!
        initDevice()
    }

    private fun initDevice() {
        (arguments?.getSerializable("device_data") as DeviceEntity?)?.let {
            mDevice = it
            // Only the first linked item is used; a null or empty list gives "".
            mItemNameVibration = it.itemChannelLinkClass?.vibrationIntensity?.getOrNull(0) ?: ""
            mItemNameBrightness = it.itemChannelLinkClass?.ledIntensity?.getOrNull(0) ?: ""
            // When isDestroyed is true, the method returns after the device and item names are
            // set. Setup and parsing are skipped, so both values stay 0.
            if (isDestroyed) {
                return
            }
            setupVibration()
            setupLedIntensity()
            // Read the saved command values of this device's items
            if (!mListActionConfig.isNullOrEmpty()) {
                // Matches by item name only. If mItemNameVibration is "", only actions whose item
                // name is also "" match; a null item name never matches.
                val vibrationConfig = mListActionConfig!!.filter { action ->
                    if (action?.configuration?.itemName.equals(mItemNameVibration)) {
                        return@filter true
                    }
                    false
                }
                val ledBrightNessConfig = mListActionConfig!!.filter { action ->
                    if (action?.configuration?.itemName.equals(mItemNameBrightness)) {
                        return@filter true
                    }
                    false
                }
                if (vibrationConfig.isNotEmpty()) {
                    // Only the first match is read, and a missing configuration or command throws
                    // here. For example, "VIB 200.0" has its prefix stripped, parses as 200.0 and
                    // is truncated to 200; "VIB abc" does not parse and falls back to 128.
                    val value = vibrationConfig[0].configuration!!.command!!.replace(COMMAND_VIBRATION, "")
                    mVibValue = value.toFloatOrNull()?.toInt() ?: VAL_NORMAL
                }
                if (ledBrightNessConfig.isNotEmpty()) {
                    // Same parsing as vibration: "LED 75" becomes 75.
                    val value = ledBrightNessConfig[0].configuration!!.command!!.replace(COMMAND_BRIGHTNESS, "")
                    mLedValue = value.toFloatOrNull()?.toInt() ?: VAL_NORMAL
                }
            }
        }

    }

    private val REF_255 = 255
    private val REF_100 = 100
    /**
     * Fallback value used when a saved command is not numeric.
     */
    private val VAL_NORMAL = 128

    private fun displayProcess(value: String?, seekBar: SeekBar?) {
        value?.let {
            try {
                val numberValue = it.toFloat().toInt()
                seekBar?.progress = numberValue
            } catch (e: NumberFormatException) {
                seekBar?.progress = VAL_NORMAL
            }
        }
    }


    private fun setupLedIntensity() {
    }

    private fun setupVibration() {
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> backFragment(1)
            R.id.txt_action -> handleEditAction()
            else -> {
            }
        }
    }

    /**
     * Always builds both actions, vibration first and then brightness, from the current field
     * values. For example, mVibValue 200 becomes the command "VIB 200".
     */
    private fun saveAction() {
        val listData = ArrayList<Action>()
        listData.add(Action()
            .apply {
                label = mDevice?.deviceName
                description = "Config vibration should be actives"
                configuration = Configuration()
                    .apply {
                        itemName = mItemNameVibration
                        command = "$COMMAND_VIBRATION$mVibValue"
                    }
                type = RuleType.RULE_ACTION_STATE.type
            })
        listData.add(Action()
            .apply {
                label = mDevice?.deviceName
                description = "Config led brightness should be actives"
                configuration = Configuration()
                    .apply {
                        itemName = mItemNameBrightness
                        command = "$COMMAND_BRIGHTNESS$mLedValue"
                    }
                type = RuleType.RULE_ACTION_STATE.type
            })
        val message = Message()
        // Editing that did not come from an action posts the UPDATED code; every other combination
        // posts RULE_ACTION_DEVICE.
        if (mIsEditAction && !mIsUpdateFromAction){
            message.what = ParamsConstant.RULE_ACTION_DEVICE_UPDATED
        } else {
            message.what = ParamsConstant.RULE_ACTION_DEVICE
        }
        message.obj = listData
        EventBus.getDefault().post(message)
        // A fresh creation (both flags false) passes 2 to backFragment; any edit or update passes
        // 1.
        if (mIsEditAction || mIsUpdateFromAction) {
            backFragment(1)
        } else {
            backFragment(2)
        }
    }

    companion object {

        private const val IS_EDIT_ACTION = "edit_action"
        private const val COMMAND_BRIGHTNESS = "LED "
        private const val COMMAND_VIBRATION = "VIB "
        private const val IS_UPDATE_FROM_ACTION = "update_from_action"

        /**
         * Makes Java callers get overloads for the default parameters.
         */
        @JvmOverloads
        fun newInstance(
            curtainDevice: DeviceEntity,
            actions: ArrayList<BaseRule>? = null,
            isEditAction: Boolean = false,
            isUpdateFromAction: Boolean = false
        ): CoordinatorSettingCreateFragment {
            return CoordinatorSettingCreateFragment().apply {
                arguments = Bundle().apply {
                    // The key must match the one initDevice reads, or mDevice stays null.
                    putSerializable("device_data", curtainDevice)
                    putBoolean(IS_EDIT_ACTION, isEditAction)
                    putBoolean(IS_UPDATE_FROM_ACTION, isUpdateFromAction)
                    // Null and empty lists are both left out, so onViewCreated then finds no
                    // "action" key.
                    if (!actions.isNullOrEmpty()) {
                        putSerializable(
                            "action",
                            actions
                        )
                    }
                }
            }
        }
    }

    override fun getDarkMode(): Boolean {
        return isNightMode()
    }
}
