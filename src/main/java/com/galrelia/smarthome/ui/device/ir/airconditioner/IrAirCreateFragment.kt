/*
 * Edits an infrared air-conditioner command on top of BaseAirCreateFragment and turns the chosen
 * settings back into an IR command string. newInstance packs the device, the command and the rule
 * flags into the arguments, and onViewCreated reads the rule flags back. updateAirInfo sets the
 * title, gateway ids and item name, then hands the command to updateUI, which fills the controls
 * and wires both save buttons. On save, handleAirAction reads the controls through
 * getCurrentAirInfo and builds the IR command. It then posts either a rule Action message or the
 * edited Command on the default EventBus and pops back.
 */
package com.galrelia.smarthome.ui.device.ir.airconditioner

import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.device.AirService
import com.galrelia.smarthome.service.model.ModeAirInfo
import com.galrelia.smarthome.service.model.automation.Action
import com.galrelia.smarthome.service.model.automation.Configuration
import com.galrelia.smarthome.service.model.automation.RuleType
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.air.AirConditionerInfo
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppUtils
import org.greenrobot.eventbus.EventBus

class IrAirCreateFragment : BaseAirCreateFragment() {

    /**
     * Command being edited; set only by updateUI, and handleAirAction needs it to be non-null.
     */
    private var mAirData: Command? = null
    private var mIsAutoAction = false
    private var mAction: Action? = null
    private var mUid: String? = null
    private var mBridgeId: String? = null
    private var mDeviceViewModel: DeviceViewModel? = null
    /**
     * Name of the first IR command item of the bridge device, filled later by the observer in
     * updateAirInfo; it stays empty if saving happens before the data arrives.
     */
    private var mItemName = ""

    // if action is in rule -> update
    private var mIsUpdateRule = false

    // indicate that update action from the rule
    private var mIsUpdateFromAction = false

    /**
     * Maps degrees 18..30 to slider positions 0..12; getCurrentAirInfo reverses it, so progress 6
     * gives 24 degrees.
     */
    override fun setupMapTemp() {
        mMapTemp = object : HashMap<Int, Int>() {
            init {
                put(18, 0)
                put(19, 1)
                put(20, 2)
                put(21, 3)
                put(22, 4)
                put(23, 5)
                put(24, 6)
                put(25, 7)
                put(26, 8)
                put(27, 9)
                put(28, 10)
                put(29, 11)
                put(30, 12)
            }
        }
    }

    override fun setupMaxTemp() {
        // Equals the highest key in mMapTemp.
        MAX_TEMP = 30
    }

    override fun getViewLayout(inflater: LayoutInflater, viewGroup: ViewGroup): View {
        return inflater.inflate(R.layout.fragment_air_conditioner, viewGroup)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // to block interaction click at the background fragment
        view.setOnTouchListener { _, _ -> true }

        arguments?.let {
            mIsAutoAction = it.getBoolean("auto_action", false)
            // newInstance only writes the optional keys when they are non-default, so each read is
            // guarded and the fields otherwise keep their defaults.
            if (it.containsKey(KEY_ACTION)) {
                mAction = it.getSerializable(KEY_ACTION) as Action
            }
            if (it.containsKey(KEY_IS_UPDATE)) {
                mIsUpdateRule = it.getBoolean(KEY_IS_UPDATE, false)
            }
            if (it.containsKey(KEY_IS_UPDATE_FROM_ACTION)) {
                mIsUpdateFromAction = it.getBoolean(KEY_IS_UPDATE_FROM_ACTION, false)
            }
        }
    }

    private fun updateUI(command: Command?) {
        // A null command also leaves both save buttons unwired.
        if (command == null) return
        mAirData = command
        val commandValues =
            DeviceUtils.getCommandValues(mGson, command)
        commandValues.let {
            // When the command value cannot be parsed into AirConditionerInfo, the controls and
            // on/off state keep whatever they held.
            val infoIr: AirConditionerInfo? = AirService.getInstance().getIrAirCreateInfoScene(commandValues.value)
            if (infoIr != null) {
                // IR units get no separate fan switch, so the row is hidden and the fan is treated
                // as always on.
                mLnFanOnOff?.visibility = View.GONE
                isAirOn = !AirService.isAirOff(commandValues.value)
                isFanOn = true
                fillAirData(infoIr)
                updateStateAir(isAirOn)
            }
        }

        // The header action text is hidden, yet it is still styled, labelled and given the same
        // handler as the save button.
        requireView().findViewById<TextView>(R.id.txt_action)?.apply {
            visibility = View.GONE
        }
        requireView().findViewById<TextView>(R.id.txt_action)?.apply {
            setTextColor(resources.getColor(R.color.btn_login_blue))
        }
        requireView().findViewById<TextView>(R.id.txt_action)?.apply {
            text = getString(R.string.save)
        }
        requireView().findViewById<TextView>(R.id.txt_action)?.apply {
            setOnClickListener {
                handleAirAction()
            }
        }
        setVisibleBtnSave(true)
        requireView().findViewById<TextView>(R.id.air_conditioner_frag_tv_save)?.apply {
            setOnClickListener { handleAirAction() }
        }
    }

    fun setVisibleBtnSave(isShow: Boolean) {
        requireView().findViewById<TextView>(R.id.air_conditioner_frag_tv_save)?.visibility =
            if (isShow) View.VISIBLE else View.GONE
    }

    private fun handleAirAction() {
        // Throws if updateUI never received a command.
        val commandValues =
            DeviceUtils.getCommandValues(mGson, mAirData!!)
        // A device configured as toggle gets "POWER" as the last argument, otherwise an empty
        // string.
        val irCmd = AirService.getInstance().generateAirIrCmdOnScene(
            getCurrentAirInfo(),
            mUid,
            device?.configurationGatewayClass?.ir_codeset ?: "",
            device?.configurationGatewayClass?.ir_type ?: "",
            AppUtils.getValueFromKey(device?.configurationGatewayHashMap, "brandCode") ?: "",
            isAirOn,
            if (device?.configurationGatewayClass?.isToggle ?: false) "POWER" else ""
        )
        // The generated command replaces the value, and the values are reattached so the posted
        // Command carries it.
        commandValues.value = irCmd

        mAirData?.commandValues = commandValues

        // In rule automation the result becomes a state Action whose state is ON or OFF from
        // isAirOn, not the Command itself.
        if (mIsAutoAction) {
            val action = Action().apply {
                label = device?.deviceName
                type = RuleType.RULE_ACTION_STATE.type
                val config = Configuration()
                config.command = irCmd
                config.itemName = mItemName
                if (isAirOn)
                    config.state = "ON"
                else
                    config.state = "OFF"
                description = "State ${config.state}"
                configuration = config
            }
            val msg = Message()
            // Editing an existing rule (not entered from an action) sends
            // RULE_ACTION_DEVICE_UPDATED; every other case sends RULE_ACTION_DEVICE.
            msg.what = if (mIsUpdateRule && !mIsUpdateFromAction) ParamsConstant.RULE_ACTION_DEVICE_UPDATED else ParamsConstant.RULE_ACTION_DEVICE
            msg.obj = action
            EventBus.getDefault().post(msg)
            // Both flags false means the fragment was reached through one extra screen, so two
            // entries are popped; otherwise one.
            if (mIsUpdateRule || mIsUpdateFromAction)
                backFragment(1)
            else
                backFragment(2)
        } else {
            // Outside rules, listeners receive the edited Command directly.
            EventBus.getDefault().post(mAirData)
            backFragment(1)
        }
    }

    private fun getCurrentAirInfo(): AirConditionerInfo {
        val temp: Int = mProgressBarTemp.progress
        // Reverse lookup of mMapTemp, e.g. progress 12 gives 30; indexing [0] throws if the
        // progress has no mapped degree.
        val tempActives = mMapTemp.filter { it.value == temp }.map { it.key }[0]
        // first throws if no mode or fan entry is marked active.
        val modeActive = mListAirInfo.first { it.isActive }.modeName
        val fanActive = mListFanInfo.first { it.isActive }.modeName
        var horizontalSwingActive: Boolean
        var verticalSwingActive: Boolean
        // A missing swing entry or any lookup error counts as swing off.
        try {
            horizontalSwingActive = mSwingAdapter.getItem(0)?.isActive ?: false
        } catch (e: Exception) {
            horizontalSwingActive = false
        }
        try {
            verticalSwingActive = mSwingAdapter.getItem(1)?.isActive ?: false
        } catch (e: Exception) {
            verticalSwingActive = false
        }
        return AirConditionerInfo(
            "", tempActives, modeActive, fanActive,
            horizontalSwingActive,
            verticalSwingActive
        )
    }

    override fun updateAirInfo(v: View?, device: DeviceEntity?) {
        val deviceName = device?.deviceName
        // Throws if the device or its name is null.
        setTitle(requireView(), deviceName!!)
        mUid = device?.configurationGatewayClass?.uid ?: ""
        mBridgeId = device?.configurationGatewayClass?.bridge_id ?: ""
        // The view model is scoped to this fragment, and the observer stops with the view's
        // lifecycle.
        mDeviceViewModel = ViewModelProvider(this)[DeviceViewModel::class.java]
        mDeviceViewModel!!.getDeviceByUid(mBridgeId).observe(viewLifecycleOwner) { device ->
            device?.let {
                mItemName = it.itemChannelLinkClass?.ircommand?.getOrNull(0) ?: ""
            }
        }
        // The cast fails if the arguments lack "command_data", which newInstance always supplies.
        val command = arguments?.getSerializable("command_data") as Command
        updateUI(command)
    }

    private fun displayData() {}

    private fun fillAirData(info: AirConditionerInfo?) {
        // After an orientation change, the saved current temperature, mode and fan are restored
        // instead of the parsed info, and both swings are reset to off.
        if (!isChangeOrientation) {
            if (info == null) {
                return
            }
            val temp = info.temp
            val mode = info.mode
            val fan = info.fan
            val isHorizontalSwingOn = info.isHorSwOn
            val isVerticalSwingOn = info.isVerSwOn
            updateTempUI(temp, false)
            // The adapters translate the mode and fan names into list positions.
            updateModeItem(mModeAirAdapter.getPosItemSelected(mode), false)
            updateFanItem(mModeFanAdapter.getPosItemSelected(fan), false)
            updateHorSwing(isHorizontalSwingOn)
            updateVerSwing(isVerticalSwingOn)
        } else {
            updateTempUI(mCurrentTemp, false)
            updateModeItem(mModeCurrent, false)
            updateFanItem(mFanCurrent, false)
            updateHorSwing(false)
            updateVerSwing(false)
        }
    }

    override fun displayModeFan() {
        if (mListFanInfo == null) return
        // The four fan modes are added only once, with Auto active; their last fields (FAN_AU,
        // FAN_LO, FAN_MED, FAN_HI) become the fan name that getCurrentAirInfo returns.
        if (mListFanInfo.size <= 0) {
            mListFanInfo.add(
                ModeAirInfo(
                    1,
                    R.drawable.ic_fan_auto,
                    "Auto", true, "FAN_AU"
                )
            )
            mListFanInfo.add(
                ModeAirInfo(
                    2,
                    R.drawable.ic_fan_mode1,
                    "Low",
                    false, "FAN_LO"
                )
            )
            mListFanInfo.add(
                ModeAirInfo(
                    3,
                    R.drawable.ic_fan_mode2,
                    "Medium",
                    false, "FAN_MED"
                )
            )
            mListFanInfo.add(
                ModeAirInfo(
                    4,
                    R.drawable.ic_fan_mode3,
                    "High",
                    false, "FAN_HI"
                )
            )
        }
        // Stops before touching the adapter once the fragment is destroyed.
        if (isDestroyed) return
        mModeFanAdapter?.addDatas(mListFanInfo)
    }

    override fun doChangeFan() {}

    override fun doChangeMode(position: Int) {

    }

    override fun doOnOffAir() {
        // Only flips the state and the controller UI; nothing is sent until save.
        isAirOn = !isAirOn
        updateStateAir(isAirOn)
    }

    private fun updateStateAir(isOn: Boolean) {
        updateStateIrController(isOn)
    }

    /**
     * Control changes send nothing here, because getCurrentAirInfo reads the controls only at save
     * time.
     */
    override fun doChangeTemp() {

    }

    override fun doOnOffHorSwing() {

    }

    override fun doOnOffVerSwing() {

    }

    override fun doSendCmdSw(channelName: String?, command: String?) {

    }

    override fun getColumnFan(): Int {
        // One column per fan mode added in displayModeFan.
        return 4
    }

    companion object {
        /**
         * Argument keys shared by newInstance and onViewCreated.
         */
        private const val KEY_ACTION = "action"
        private const val KEY_IS_UPDATE = "is_update_rule"
        private const val KEY_IS_UPDATE_FROM_ACTION = "is_update_from_action"

        /**
         * @param isAutoAction: used in rule automation
         */
        @JvmOverloads
        fun newInstance(
            deviceEntity: DeviceEntity, command: Command,
            isAutoAction: Boolean = false, action: Action? = null,
            isUpdateRule: Boolean = false, isUpdateFromAction: Boolean = false
        ): IrAirCreateFragment {
            // False rule flags are left out of the bundle, so onViewCreated falls back to false
            // for them.
            val fragment = IrAirCreateFragment()
            val bundle = Bundle()
            bundle.putSerializable("device_data", deviceEntity)
            bundle.putSerializable("command_data", command)
            bundle.putBoolean("auto_action", isAutoAction)
            action?.let {
                bundle.putSerializable(KEY_ACTION, action)
            }
            if (isUpdateRule) {
                bundle.putBoolean(KEY_IS_UPDATE, isUpdateRule)
            }
            if (isUpdateFromAction) {
                bundle.putBoolean(KEY_IS_UPDATE_FROM_ACTION, isUpdateFromAction)
            }
            fragment.arguments = bundle
            return fragment
        }
    }
}
