/*
 * Controls an air conditioner through an ICommandAirVinService and shows its state from MQTT
 * messages. Each user action follows the same path: set the command type on the service, store the
 * function's first channel link in mChannelLink, then call sendCmd. sendCmd reads that field, so
 * the link must be set before each send. sendCmd passes the command to the demo sender or to
 * doSendCmd. Incoming messages on TOPIC_VIN_AIR are parsed off the main thread by
 * ShowDeviceStatusAsync into AirMqttData, then applied to the same UI state that fillAirData
 * restores.
 */
package com.galrelia.smarthome.ui.device.ir.airconditioner

import android.annotation.SuppressLint
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.device.AirService
import com.galrelia.smarthome.service.device.AirVinService
import com.galrelia.smarthome.service.device.AirVinsmartCommand
import com.galrelia.smarthome.service.device.service.ICommandAirVinService
import com.galrelia.smarthome.service.model.ModeAirInfo
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.air.AirConditionerInfo
import com.galrelia.smarthome.service.model.device.air.AirMqttData
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.demo.DemoDataUtils
import java.lang.ref.WeakReference

class SmartAirConditionerFragment : BaseAirConditionerFragment() {
    companion object {
        /**
         * One topic serves two roles: it is subscribed to for state updates, and demo commands are
         * published on it.
         */
        private const val TOPIC_VIN_AIR = "devices/123456789abcdef/events"
        /**
         * Returned by getColumnFan to set the number of columns in the fan-mode grid.
         */
        private const val NUM_COLUMN_FAN_SMART = 3

        /**
         * Puts the device, which may be null, into the arguments bundle under "device_data", so
         * Android keeps it when it recreates the fragment.
         */
        fun newInstance(device: DeviceEntity?): SmartAirConditionerFragment {
            val fragment = SmartAirConditionerFragment()
            val bundle = Bundle()
            bundle.putSerializable("device_data", device)
            fragment.arguments = bundle
            return fragment
        }
    }

    private var mAirVinService: ICommandAirVinService? = null
    private var mShowDeviceStatusAsync: ShowDeviceStatusAsync? = null

    /**
     * Both swing flags start true and are flipped before a command is built, so the first tap on a
     * swing button sends the off value.
     */
    private var isHorSwingOn: Boolean = true
    private var isVerSwingOn: Boolean = true

    /**
     * Maps each Celsius temperature from 18 to 30 to a zero-based index equal to temp minus 18;
     * for example 24 maps to 6 and 30 maps to 12, which matches MAX_TEMP.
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
        MAX_TEMP = 30
    }

    override fun getViewLayout(inflater: LayoutInflater, viewGroup: ViewGroup): View {
        return inflater.inflate(R.layout.fragment_smart_aircond, viewGroup)
    }

    /**
     * The openHAB check and MQTT parameters are set up before the command service is created;
     * startMQTT later reads isOpenHabAvailable.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkOpenHabAvailable()
        initParamForMQTT()

        mAirVinService = AirVinService()
    }

    /**
     * Cancels with interruption only the task that mShowDeviceStatusAsync currently holds, then
     * clears the field so nothing keeps a reference to it.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mShowDeviceStatusAsync != null)
            mShowDeviceStatusAsync!!.cancel(true)
        mShowDeviceStatusAsync = null
    }

    /**
     * Flips the power flag first, so the command built below always matches the new state. Turning
     * off makes the temperature layout visible. Turning on in mode position 0 or 3 hides it. Any
     * other mode leaves visibility as it was.
     */
    override fun doOnOffAir() {
        isAirOn = !isAirOn

        if (!isAirOn) {
            hideTempLayout(false)
        } else if (mModeCurrent == 0 || mModeCurrent == 3) {
            hideTempLayout(true)
        }

        updateStateAir(isAirOn)

        val cmd: String = if (isAirOn) {
            AirVinsmartCommand.AirValue.pow_on.value.toString()
        } else {
            AirVinsmartCommand.AirValue.pow_off.value.toString()
        }

        mAirVinService?.setTypeCommand(AirVinsmartCommand.AirFunction.power.function)
        // Needs the device to have at least one power channel link; a null list throws at the !!
        // and an empty list throws at the index.
        mChannelLink = device?.itemChannelLinkClass?.power!![0]

        sendCmd(cmd)
    }

    /**
     * Sends through the service's API path with the host activity and current device; the last
     * argument is always null here.
     */
    override fun doSendCmdSw(channelName: String?, command: String?) {
        mAirVinService?.doSendCmdViaApi(activity, channelName, command, device, null)
    }

    /**
     * AirVinService converts mCurrentTemp into the command value for the temperature function.
     */
    override fun doChangeTemp() {
        val cmd = AirVinService.getValueOfTemp(mCurrentTemp)
        mAirVinService?.setTypeCommand(AirVinsmartCommand.AirFunction.temp.function)
        mChannelLink = device?.itemChannelLinkClass?.temp!![0]

        sendCmd(cmd)
    }

    /**
     * Positions 0 and 3 are AUTO and FAN in the default list built by displayModeAir, so the
     * temperature controls are hidden for those two modes.
     */
    override fun doChangeMode(position: Int) {
        hideTempLayout(position == 0 || position == 3)

        // If no item is active, first() throws and the mode becomes "AUTO". If mListAirInfo is
        // null, the safe calls give null and the when falls to its else branch, which also sends
        // auto.
        val mode: String? = try {
            mListAirInfo?.filter { it.isActive }?.map { it.modeName }?.first()
        } catch (ex: Exception) {
            "AUTO"
        }

        // The mode names are the modeName strings from displayModeAir. COOL maps to the cold
        // value.
        val cmd = when (mode) {
            "FAN" -> {
                AirVinsmartCommand.AirValue.fan.value
            }
            "COOL" -> {
                AirVinsmartCommand.AirValue.cold.value
            }
            "AUTO" -> {
                AirVinsmartCommand.AirValue.auto.value
            }
            "DRY" -> {
                AirVinsmartCommand.AirValue.dry.value
            }
            else -> {
                AirVinsmartCommand.AirValue.auto.value
            }
        }.toString()

        mAirVinService?.setTypeCommand(AirVinsmartCommand.AirFunction.mode.function)
        mChannelLink = device?.itemChannelLinkClass?.mode!![0]

        sendCmd(cmd)
    }

    override fun doChangeFan() {
        // Defaults differ by case. If no fan item is active, first() throws and "FAN_LO" sends
        // fan_low. If mListFanInfo is null, mode is null and the else branch sends fan_medium.
        val mode: String? = try {
            mListFanInfo?.filter { it.isActive }?.map { it.modeName }?.first()
        } catch (ex: Exception) {
            "FAN_LO"
        }

        val cmd = when (mode) {
            "FAN_LO" -> {
                AirVinsmartCommand.AirValue.fan_low.value
            }
            "FAN_MED" -> {
                AirVinsmartCommand.AirValue.fan_medium.value
            }
            "FAN_HI" -> {
                AirVinsmartCommand.AirValue.fan_high.value
            }
            else -> {
                AirVinsmartCommand.AirValue.fan_medium.value
            }
        }.toString()

        mAirVinService?.setTypeCommand(AirVinsmartCommand.AirFunction.f_mode.function)
        mChannelLink = device?.itemChannelLinkClass?.f_mode!![0]

        sendCmd(cmd)
    }

    override fun doOnOffHorSwing() {
        isHorSwingOn = !isHorSwingOn

        updateStateHorSwing(isHorSwingOn)

        val cmd: String = if (isHorSwingOn) {
            AirVinsmartCommand.AirValue.sw_lr_on.value.toString()
        } else {
            AirVinsmartCommand.AirValue.sw_lr_off.value.toString()
        }

        mAirVinService?.setTypeCommand(AirVinsmartCommand.AirFunction.sw_lr.function)
        // A missing or empty sw_lr list gives an empty link. sendCmd then sends nothing, but the
        // local swing flag has already been flipped.
        mChannelLink = device?.itemChannelLinkClass?.sw_lr?.getOrNull(0) ?: ""

        if (mChannelLink == null) return

        sendCmd(cmd)
    }

    override fun doOnOffVerSwing() {
        isVerSwingOn = !isVerSwingOn

        updateStateVerSwing(isVerSwingOn)

        val cmd: String = if (isVerSwingOn) {
            AirVinsmartCommand.AirValue.sw_ud_on.value.toString()
        } else {
            AirVinsmartCommand.AirValue.sw_ud_off.value.toString()
        }

        mAirVinService?.setTypeCommand(AirVinsmartCommand.AirFunction.sw_ud.function)
        // Follows the same rule as the horizontal swing. Without an sw_ud link the flag still
        // toggles, but sendCmd drops the command.
        mChannelLink = device?.itemChannelLinkClass?.sw_ud?.getOrNull(0) ?: ""

        if (mChannelLink == null) return

        sendCmd(cmd)
    }

    private fun updateStateHorSwing(isOn: Boolean) {
        isHorSwingOn = isOn
    }

    private fun updateStateVerSwing(isOn: Boolean) {
        isVerSwingOn = isOn
    }

    /**
     * Drops the command when no channel link is set or the fragment is not attached. Demo accounts
     * publish on the fixed topic and use an empty DeviceEntity if device is null; other accounts
     * go through doSendCmd.
     */
    private fun sendCmd(command: String) {
        if (TextUtils.isEmpty(mChannelLink) || !isAdded) return
        if (isDemoAccount) {
            val dev = device ?: DeviceEntity()
            DemoDataUtils.getInstance().sendDemoCommand(TOPIC_VIN_AIR, dev, mChannelLink!!, command)
            return
        }

        doSendCmd(mChannelLink, command)
    }

    /**
     * A null device leaves the screen untouched; a non-null device also needs a non-null view
     * because of v!!. The firmware-update state takes the place of the disconnect state. Data is
     * filled before the power state is applied and before MQTT is started for the topic.
     */
    override fun updateAirInfo(v: View?, device: DeviceEntity?) {
        if (device == null) return

        val name = device.deviceName
        setTitle(v!!, name)

        if (device.isFirmUpdating) {
            showUpdatingState(true)
        } else {
            showDisconnectState(device.isDisconnected)
        }

        fillAirData()
        updateStateAir(isAirOn)

        setTopic(TOPIC_VIN_AIR)
    }

    /**
     * Only forwards the power state to updateStateIrController.
     */
    private fun updateStateAir(isOn: Boolean) {
        updateStateIrController(isOn)
        if (device == null) return
    }

    /**
     * On a fresh load, the UI comes from the record AirService holds for the device token; if
     * there is no record, the UI is left alone. After an orientation change, the current fields
     * are replayed instead, including both swing flags.
     */
    private fun fillAirData() {
        val record = AirService.getInstance().getAirInfo(device?.deviceToken)
        if (!isChangeOrientation) {
            if (record != null) {
                val temp = record.temp
                val mode = record.mode
                val fan = record.fan
                updateUITemp(temp)
                // Stored mode and fan values become adapter positions through getPosItemSelected
                // before the items are updated. The false flag updates only the UI and sends no
                // command.
                updateModeItem(mModeAirAdapter.getPosItemSelected(mode), false)
                updateFanItem(mModeFanAdapter.getPosItemSelected(fan), false)
            }
        } else {
            updateUITemp(mCurrentTemp)
            updateModeItem(mModeCurrent, false)
            updateFanItem(mFanCurrent, false)
            updateHorSwing(isHorSwingOn)
            updateVerSwing(isVerSwingOn)
        }
    }

    private fun hideTempLayout(isModeFan: Boolean) {
        if (view == null) return
        view?.let {
            val layout = it.findViewById<RelativeLayout>(R.id.layout_temp)
            // INVISIBLE, not GONE, so the temperature area keeps its space in the layout.
            layout?.visibility = if (isModeFan) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * Adds the three default fan speeds, with Low active, only when the list is empty, so an
     * already-filled list keeps its items and active flags.
     */
    override fun displayModeFan() {
        if (mListFanInfo == null) {
            return
        }
        if (mListFanInfo!!.size <= 0) {
            mListFanInfo!!.add(ModeAirInfo(2, R.drawable.ic_fan_mode1, "Low", true, "FAN_LO"))
            mListFanInfo!!.add(ModeAirInfo(3, R.drawable.ic_fan_mode2, "Medium", false, "FAN_MED"))
            mListFanInfo!!.add(ModeAirInfo(4, R.drawable.ic_fan_mode3, "High", false, "FAN_HI"))
        }
        if (isDestroyed) return

        mModeFanAdapter?.addDatas(mListFanInfo)
    }

    /**
     * Adds the defaults in the order AUTO, COOL, DRY, FAN, which gives the positions 0 to 3 that
     * doOnOffAir and doChangeMode check. AUTO starts active.
     */
    override fun displayModeAir() {
        if (mListAirInfo == null) {
            return
        }
        if (mListAirInfo!!.size <= 0) {
            mListAirInfo!!.add(ModeAirInfo(1, R.drawable.ic_air_auto, true, "AUTO"))
            mListAirInfo!!.add(ModeAirInfo(2, R.drawable.ic_air_cool, false, "COOL"))
            mListAirInfo!!.add(ModeAirInfo(3, R.drawable.ic_air_dry, false, "DRY"))
            mListAirInfo!!.add(ModeAirInfo(4, R.drawable.ic_fan, false, "FAN"))
        }
        if (isDestroyed) return
        mModeAirAdapter.addDatas(mListAirInfo)
    }

    private fun setTopic(topic: String) {
        mMqttResponseService?.setupSubscribedTopic(topic)
        startMQTT(topic)
    }

    /**
     * Uses the app's own MQTT service if no openHAB IP is stored or openHAB is unavailable.
     * Otherwise it connects to the broker at that IP, or subscribes right away if a connection
     * already exists.
     */
    private fun startMQTT(vararg topics: String) {
        if (isDestroyed) return
        val ipAddress = PreferencesUtiles.getSpString(
            context,
            "openhab_ip",
            ""
        )
        if (TextUtils.isEmpty(ipAddress) || !isOpenHabAvailable) {
            // Use the app's own MQTT service when openHAB is not available
            startMQTTSw(*topics)
        } else {
            if (!isMqttConnected) {
                startConnectMQTT(ipAddress, false, *topics)
            } else {
                subscribeTopic(*topics)
            }
        }
    }

    /**
     * Starts a new task for each message and replaces the field, so onDestroy can cancel only the
     * latest task.
     */
    override fun onDeviceOtherDisplayValue(info: MqttMsgInfo?) {
        mShowDeviceStatusAsync = ShowDeviceStatusAsync(this)
        mShowDeviceStatusAsync?.execute(info)
    }

    /**
     * Marks only the item at posSelected as active. A position outside the list leaves every item
     * inactive, and a later doChangeFan then falls back to "FAN_LO". isControl true also sends the
     * fan command; false only redraws.
     */
    override fun updateFanItem(posSelected: Int, isControl: Boolean) {
        mFanCurrent = posSelected
        for (i in mListFanInfo!!.indices) {
            if (i == posSelected) {
                val item = mListFanInfo!![i]
                item.isActive = true
            } else {
                val item = mListFanInfo!![i]
                item.isActive = false
            }
        }
        mModeFanAdapter.notifyDataSetChanged()
        if (isControl) {
            doChangeFan()
        }
    }

    override fun getColumnFan(): Int {
        return NUM_COLUMN_FAN_SMART
    }

    /**
     * Async class for show Device state
     */
    @SuppressLint("StaticFieldLeak")
    private inner class ShowDeviceStatusAsync(fragment: Fragment) : AsyncTask<MqttMsgInfo?, Void?, AirMqttData?>() {
        /**
         * onPostExecute reads this weak reference before it applies any result.
         */
        private val mWeakFragment: WeakReference<Fragment> = WeakReference(fragment)

        /**
         * Handles three message kinds from getTypeMeasureOrState. Any other kind, a null message,
         * or a NullPointerException gives null, and a null result changes nothing.
         */
        @SuppressLint("WrongThread")
        override fun doInBackground(vararg lists: MqttMsgInfo?): AirMqttData? {
            // Get data from response
            if (lists[0] == null) return null
            try {
                val list = lists[0]?.valuesHash
                // Get type measure
                val typeMeasure = DeviceUtils.getTypeMeasureOrState(lists[0])
                if (typeMeasure == "RegisterDevice") {
                    // isDeviceActive can return null; in that case no result is built. Otherwise
                    // the disconnect flag is the opposite of the active flag, and the power flag
                    // is always true.
                    val isOn = DeviceUtils.isDeviceActive(lists[0])
                    return if (isOn != null) {
                        val isDisconnect = !isOn
                        AirMqttData(
                            lists[0]!!.type,
                            null,
                            true,
                            isDisconnect
                        )
                    } else {
                        null
                    }
                } else if (typeMeasure == "DeviceMeasurement") {
                    var value: String? = ""

                    //Get power
                    value = AppUtils.getValueFromKey(list, "power")
                    val isAirOn = AirVinService.isAirVinOn(value ?: "")

                    //Get temp
                    value = AppUtils.getValueFromKey(list, "temp")
                    val temp = AirVinService.getTempFromValue(value ?: "")

                    //Get mode
                    value = AppUtils.getValueFromKey(list, "mode")
                    val mode = AirVinService.getModeFromValue(value ?: "")

                    //Get fan
                    value = AppUtils.getValueFromKey(list, "f_mode")
                    val fan = AirVinService.getFanFromValue(value ?: "")

                    //Get sw_lr
                    value = AppUtils.getValueFromKey(list, "sw_lr")
                    val swLr = AirVinService.isHorSwOn(value ?: "")

                    //Get sw_ud
                    value = AppUtils.getValueFromKey(list, "sw_ud")
                    val swUd = AirVinService.isVerSwOn(value ?: "")
                    var airInfo: AirConditionerInfo? = null
                    try {
                        // If building the info throws a NullPointerException, airInfo stays null.
                        // onPostExecute then applies only the power state for this measurement.
                        airInfo = AirConditionerInfo(
                            "",
                            temp,
                            mode,
                            fan,
                            swLr,
                            swUd
                        )
                    } catch (nullPointerEx: NullPointerException) {
                        //Nothing here
                    }
                    return AirMqttData(typeMeasure, airInfo, isAirOn, false)
                } else if (typeMeasure == "refresh") {
                    // A null response falls through to the final null. A response with a null
                    // isDisconnect throws at the !!, and the outer catch returns null.
                    val response = mRefreshService!!.handleResponseState(lists[0])
                    response?.let {
                        val isDisconnected = it.isDisconnect!!
                        val isAirOn = it.isActive

                        return AirMqttData(
                            typeMeasure,
                            null,
                            isAirOn,
                            isDisconnected
                        )
                    }
                }
            } catch (nullPointerEx: NullPointerException) {
                return null
            }
            return null
        }

        override fun onPostExecute(result: AirMqttData?) {
            // Update device info
            val fragment = mWeakFragment.get()
            if (fragment != null || result != null) {
                //Get type measure
                val typeMeasure = if (result != null) result.type else null
                // From here on, a result is applied only when it is non-null and has a type.
                if (result == null || typeMeasure == null) return
                when (typeMeasure) {
                    "DeviceMeasurement" -> {
                        updateStateAir(result.isActive!!)
                        // While isSendingCmd is set, only the power state comes from the message;
                        // temperature, mode, fan and swing keep their current UI values.
                        if (result.conditionerInfo == null || isSendingCmd) {
                            return
                        }
                        updateUITemp(result.conditionerInfo.temp)
                        updateModeItem(mModeAirAdapter.getPosItemSelected(result.conditionerInfo.mode), false)
                        updateFanItem(mModeFanAdapter.getPosItemSelected(result.conditionerInfo.fan), false)
                        // The swing values from the message update only the flags, so the next
                        // toggle flips from the reported state.
                        updateStateHorSwing(result.conditionerInfo.isHorSwOn)
                        updateStateVerSwing(result.conditionerInfo.isVerSwOn)
                    }
                    "RegisterDevice" -> showDisconnectState(result.isDisconnect)
                    "refresh" -> {
                        // A refresh always updates the disconnect display, but changes the power
                        // state only when the response reported one.
                        val isDisconnected = result.isDisconnect
                        val isAirOn = result.isActive
                        showDisconnectState(isDisconnected)
                        if (isAirOn != null) {
                            updateStateAir(isAirOn)
                        }
                    }
                }
            }
        }
    }
}
