/*
 * Screen for an infrared-controlled air conditioner that turns the picker and button state into IR
 * commands and mirrors the unit's MQTT-reported state back into the UI. onCreate reads the gateway
 * id and the master IR device from the arguments, and onActivityCreated replays the last cached
 * MQTT message through handleDataMQTT. updateAirInfo picks the MQTT topics, and startMQTT either
 * connects or subscribes on the existing connection. Each generated command registers a fresh
 * client id in lstClientId, and handleDataMQTT removes it when the matching echo arrives,
 * reverting the UI if that echo carries no values. Parsing runs on Dispatchers.Default and widget
 * updates switch to Dispatchers.Main.
 */
package com.galrelia.smarthome.ui.device.ir.airconditioner

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.common.OpenhabConnectService
import com.galrelia.smarthome.service.device.AirService
import com.galrelia.smarthome.service.device.PersistenceService
import com.galrelia.smarthome.service.model.ModeAirInfo
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.IrDeviceAirData
import com.galrelia.smarthome.service.model.device.IrDeviceControlRequest
import com.galrelia.smarthome.service.model.device.air.AirConditionerInfo
import com.galrelia.smarthome.service.model.device.air.AirData
import com.galrelia.smarthome.service.model.device.air.AirMqttData
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.demo.DemoDataUtils
import java.util.HashSet
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class IrAirConditionerFragment : BaseAirConditionerFragment() {
    /**
     * Tag for the Log.d line that prints each generated command.
     */
    val TAG = "IrAirConditioner"
    /**
     * Gateway id read in onCreate; isHaveGateway tests its length, so it must be set before any
     * MQTT message is handled or the lateinit access throws.
     */
    private lateinit var mGwId: String
    /**
     * Last UUID made by generateCommand; every command overwrites it.
     */
    private var clientId: String? = null
    /**
     * Master IR device from the KEY_IR_MASTER argument. Its topics feed setTopic, and its
     * isDisconnected flag decides whether handleDataMQTT may update the controls.
     */
    internal var mDeviceIrMaster: DeviceEntity? = null
    /**
     * Client ids of commands whose echo has not arrived yet. generateCommand adds to it and
     * handleDataMQTT removes from it on a background dispatcher, so every access is inside
     * synchronized(lstClientId).
     */
    internal var lstClientId = HashSet<String>()

    // Maps a temperature to its index in the temperature picker
    override fun setupMapTemp() {
        // Thirteen entries covering 18 to 30 in steps of one, so index = temp − 18. For example,
        // 24 maps to 6. A temperature outside 18..30 has no entry.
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
        // Matches the highest key in mMapTemp.
        MAX_TEMP = 30
    }

    override fun getViewLayout(inflater: LayoutInflater, viewGroup: ViewGroup): View {
        // With a non-null root, this inflate overload attaches the layout to viewGroup and returns
        // viewGroup.
        return inflater.inflate(R.layout.fragment_air_conditioner, viewGroup)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before any MQTT handling, because isHaveGateway depends on it.
        mGwId = AppTokenManager.getInstance().getGatewayPw(requireContext())
        // The nullable cast yields null when the argument is absent, so a fragment built without a
        // master device does not crash here.
        mDeviceIrMaster = arguments?.getSerializable(KEY_IR_MASTER) as DeviceEntity?
        checkOpenHabAvailable()
        initParamForMQTT()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val context = requireContext()
        val info: MqttMsgInfo?
        val valueMqtt =
            PreferencesUtiles.getSpString(context, mAirDevice.deviceToken, null)
        LogUtils.e("ALEX \n$valueMqtt")
        // Prefers the device's own valuesFromMQTT. If Gson returns null for it, for example when
        // the string is null, the cached string stored in preferences under the device token is
        // used instead.
        info = mGson.fromJson(mAirDevice.valuesFromMQTT, MqttMsgInfo::class.java)
            ?: mGson.fromJson(valueMqtt, MqttMsgInfo::class.java)
        // Replays the stored message through the live handler, so the screen starts from the last
        // known state before any new MQTT traffic arrives.
        if (info != null) {
            handleDataMQTT(info)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Sets the updating or disconnected look, the title and the picker values from fillAirData,
     * then chooses the MQTT topics.
     */
    override fun updateAirInfo(v: View?, device: DeviceEntity?) {
        if (device != null) {
            if (device.isFirmUpdating) {
                showUpdatingState(true)
            } else {
                showDisconnectState(device.isDisconnected)
            }
            setTitle(v!!, device.deviceName)
            // The fan row is treated as on for this device type.
            isFanOn = true

            fillAirData()
            updateStateAir(isAirOn)
            // When the gateway id is empty, setTopic receives true and builds its topics from
            // DeviceUtils.getTopics over the master and this device. When a gateway id exists, it
            // receives false and subscribes to the single persistence topic.
            val gw = AppTokenManager.getInstance().getGatewayPw(context)
            val topic = if (gw.isNullOrEmpty())
                AppUtils.getValueFromKey(
                    mDeviceIrMaster?.configurationGatewayHashMap,
                    "state_topic"
                ) ?: ""
            else
                PersistenceService.getPersistenceTopic()
            setTopic(gw.isNullOrEmpty(), topic)
        }
    }

    private fun fillAirData() {
        // AirService holds the last AirConditionerInfo that generateCommand stored for this token.
        val tempData = AirService.getInstance().getAirInfo(device?.deviceToken)

        val isSameToken = tempData.deviceToken == device?.deviceToken
        // When offline and not rotating, the controls are restored from that cached command, but
        // only if it belongs to this device. Otherwise the in-memory temperature, mode and fan are
        // redrawn.
        if (!isChangeOrientation && !isConnectedInternet()) {
            tempData?.let {
                if (isSameToken) {
                    updateUITemp(it.temp)
                    updateModeItem(mModeAirAdapter.getPosItemSelected(it.mode), false)
                    updateFanItem(mModeFanAdapter.getPosItemSelected(it.fan), false)
                }
            }
        } else {
            updateUITemp(mCurrentTemp)
            updateModeItem(mModeCurrent, false)
            updateFanItem(mFanCurrent, false)
        }
    }

    private fun fillDataFromDB(mDeviceAir: DeviceEntity?) {
        if (mDeviceAir?.valuesFromMQTT.isNullOrBlank())
            return
        val airDataOb = mGson.fromJson<HashMap<*, *>>(
            mDeviceAir?.valuesFromMQTT,
            HashMap::class.java
        )
        if (!airDataOb.containsKey("values"))
            return
        val values = airDataOb["values"].toString()
        val valuesOb = mGson.fromJson<HashMap<*, *>>(values, HashMap::class.java)
        val temp = valuesOb["temp"] as Int
        val mode = valuesOb["mode"] as String?
        val fan = valuesOb["fan else"] as String?
        updateUITemp(temp)
        updateModeItem(mModeAirAdapter.getPosItemSelected(mode), false)
        updateFanItem(mModeFanAdapter.getPosItemSelected(fan), false)
    }

    /**
     * Registers the topic list with mMqttResponseService before starting MQTT, so incoming
     * messages on those topics are recognised.
     */
    private fun setTopic(isGw: Boolean, vararg topic: String) {
        if (!isGw) {
            mMqttResponseService?.setupListSubscribedTopic(
                topic.toMutableList()
            )
            startMQTT(*topic)
        } else {
            // A missing master or device is replaced by an empty DeviceEntity, so getTopics always
            // receives two entries.
            val devices = listOf(
                mDeviceIrMaster ?: DeviceEntity(),
                device ?: DeviceEntity()
            )
            val topics =
                DeviceUtils.getTopics(devices, true)
            mMqttResponseService?.setupListSubscribedTopic(
                topics
            )
            // MQTT is started only when at least one topic was produced.
            if (topics!!.isNotEmpty()) {
                startMQTT(*topics.toTypedArray())
            }
        }
    }

    /**
     * Does nothing after destruction. Without a connection it connects and subscribes in one step;
     * with a live connection it only adds the subscriptions.
     */
    private fun startMQTT(vararg topic: String) {
        if (!isDestroyed) {
            if (!isMqttConnected) {
                startConnectMQTT("mqtt.example", false, *topic)
            } else {
                subscribeTopic(*topic)
            }
        }
    }

    override fun displayModeFan() {
        // The four fan modes are seeded only while the list is empty, so repeated calls do not add
        // duplicates. Auto starts as the active entry, and generateCommand uses the first active
        // entry's modeName.
        if (mListFanInfo == null) return
        if (mListFanInfo?.size!! <= 0) {
            mListFanInfo?.add(ModeAirInfo(1L, R.drawable.ic_fan_auto, "Auto", true, "FAN_AU"))
            mListFanInfo?.add(ModeAirInfo(2L, R.drawable.ic_fan_mode1, "Low", false, "FAN_LO"))
            mListFanInfo?.add(ModeAirInfo(3L, R.drawable.ic_fan_mode2, "Medium", false, "FAN_MED"))
            mListFanInfo?.add(ModeAirInfo(4L, R.drawable.ic_fan_mode3, "High", false, "FAN_HI"))
        }

        // The adapter is not fed once the fragment is destroyed.
        if (isDestroyed) return
        mModeFanAdapter?.addDatas(mListFanInfo)
    }

    override fun doOnOffAir() {
        // isAirOn is set to the opposite of the button before the command is built, so the POWER
        // command carries the target state.
        isAirOn = !mBtnOnOffAir.isSelected!!
        trySendCmd("POWER")
    }

    /**
     * The function names passed here reach generateAirIrCmd only when the device is a toggle type.
     */
    override fun doChangeTemp() {
        trySendCmd("TEMP")
    }

    override fun doChangeMode(position: Int) {
        trySendCmd("MODE")
    }

    override fun doChangeFan() {
        trySendCmd("FAN")
    }

    override fun doOnOffHorSwing() {
        trySendCmd("SWING")
    }

    override fun doOnOffVerSwing() {
        // Horizontal and vertical swing send the same function name; generateCommand reads both
        // swing flags from mListSwingInfo.
        trySendCmd("SWING")
    }

    /**
     * Builds the command and sends it through one of three paths: the UI is reverted, the demo
     * stub is used, or doSendCmd is called.
     */
    private fun trySendCmd(funCmd: String) {
        var cmd = ""
        try {
            // If generateCommand throws a NullPointerException, cmd stays empty and the
            // empty-command check below reverts the UI.
            cmd = generateCommand(funCmd)
        } catch (e: NullPointerException) {
            LogUtils.e("Device Token null in IrAir")
        }
        Log.d(TAG, "cmd: $cmd")
        // No channel link, an empty command or a detached fragment all restore the previous
        // control values instead of sending.
        if (mChannelLink.isNullOrEmpty() || cmd.isNullOrEmpty() || !isAdded) {
            revertOldData()
            return
        }

        // Demo accounts hand the command to DemoDataUtils on the same topic choice as
        // updateAirInfo, and nothing goes over the network.
        if (isDemoAccount) {
            val topic: String
            val mGwId = AppTokenManager.getInstance().getGatewayPw(context)
            topic =
                if (mGwId.isNullOrEmpty()) AppUtils.getValueFromKey(
                    mDeviceIrMaster?.configurationGatewayHashMap,
                    "state_topic"
                ) ?: "" else PersistenceService.getPersistenceTopic()
            DemoDataUtils.getInstance().sendDemoCommand(
                topic,
                device ?: DeviceEntity(),
                mChannelLink,
                cmd
            )
            return
        }
        doSendCmd(mChannelLink, cmd)
    }

    /**
     * Besides recording the power state, this hides the fan row when the unit is off and updates
     * the base class's controller state.
     */
    internal fun updateStateAir(isOn: Boolean) {
        isAirOn = isOn
        mLnFanOnOff?.visibility = if (isOn) View.VISIBLE else View.INVISIBLE
        updateStateIrController(isOn)
    }

    /**
     * Snapshots the first active mode and fan, the two swing flags and mCurrentTemp into
     * AirService, then asks AirService for the IR command string. It returns an empty string when
     * no mode or fan is active, or when any exception occurs, and the client id is registered in
     * either case.
     */
    private fun generateCommand(funCmd: String): String {
        try {
            // A non-empty openhab_ip preference makes the client id go out as localSendClient, so
            // the echo can be matched in handleDataMQTT. When the preference is empty, null is
            // sent.
            val status = PreferencesUtiles.getSpString(context, "openhab_ip", "")
            val openhabService = OpenhabConnectService.getInstance()
            openhabService.isConnectOpen
            // A new UUID is made per command and recorded before the command is built.
            clientId = UUID.randomUUID().toString()
            synchronized(lstClientId) { lstClientId.add(clientId ?: "") }
            val token = device?.deviceToken
            var localSendClient: String? = null
            val listMode = mListAirInfo?.filter { it.isActive }?.map { it.modeName }
            val listFan = mListFanInfo?.filter { it.isActive }?.map { it.modeName }
            if (!listMode.isNullOrEmpty() && !listFan.isNullOrEmpty()) {
                // A null modeName falls back to "AUTO". With the seeded fan list and Auto active,
                // fan is "FAN_AU".
                val mode = listMode[0] ?: "AUTO"
                val fan = listFan[0]
                // Index 0 of mListSwingInfo feeds the horizontal flag and index 1 the vertical
                // flag.
                val isHorOn = mListSwingInfo[0]?.isActive ?: false
                val isVerOn = mListSwingInfo[1]?.isActive ?: false
                val airInfo = if (!isHorOn && !isVerOn)
                    AirConditionerInfo(token!!, mCurrentTemp, mode, fan, false, false)
                else
                    AirConditionerInfo(
                        token!!, mCurrentTemp, mode, fan,
                        isHorOn, isVerOn
                    )
                // Caching this lets fillAirData restore the controls while offline.
                AirService.getInstance().setAirInfo(token, airInfo)

                val mDeviceUuid = device?.configurationGatewayClass?.uid ?: ""
                val mIrCodeSetUuid: String = device?.configurationGatewayClass?.ir_codeset ?: ""
                val mIrType = device?.configurationGatewayClass?.ir_type ?: ""
                val mBrandCode: String = AppUtils.getValueFromKey(
                    device?.configurationGatewayHashMap,
                    "brandCode"
                ) ?: ""
                // The map setting wins, then the class flag, then false. Only toggle devices
                // receive funCmd; others get null.
                val isToggle: Boolean = AirService.isToggle(device?.configurationGatewayHashMap)
                    ?: device?.configurationGatewayClass?.isToggle ?: false
                // Only doOnOffAir flips isAirOn in advance, so for every other function the
                // current button state is re-read.
                if (funCmd != "POWER") {
                    isAirOn = mBtnOnOffAir.isSelected
                }

                if (!status.isNullOrEmpty())
                    localSendClient = clientId
                return AirService.getInstance().generateAirIrCmd(
                    token, mDeviceUuid,
                    mIrCodeSetUuid, mIrType, mBrandCode,
                    isAirOn, if (isToggle) funCmd else null,
                    false,
                    localSendClient
                )
            }
        } catch (e: Exception) {
            LogUtils.e("generateCommand: " + e)
        }
        return ""
    }

    /**
     * Messages are ignored while the fragment is not attached.
     */
    override fun onDeviceOtherDisplayValue(info: MqttMsgInfo?) {
        if (info != null && isAdded) {
            handleDataMQTT(info)
        }
    }

    /**
     * When a refresh message belongs to the master device, its status, sub-status and sub-value
     * are copied from the refresh service's parsed entity onto mDeviceIrMaster.
     */
    override fun onDisplayValueRefreshSW(info: MqttMsgInfo?) {
        if (!isAdded) {
            return
        }
        if (mDeviceIrMaster != null) {
            if (mDeviceIrMaster?.deviceToken != null) {
                if (mRefreshService != null) {
                    if (info != null) {
                        if (mDeviceIrMaster?.deviceToken.equals(info?.thing_token)) {
                            val sWDeviceEntity =
                                mRefreshService?.getEnvState(
                                    info
                                )
                            if (sWDeviceEntity != null) {
                                mDeviceIrMaster?.statusRealFromMQTT =
                                    sWDeviceEntity.statusRealFromMQTT
                                mDeviceIrMaster?.subStatus = sWDeviceEntity.subStatusForTypeOther
                                mDeviceIrMaster?.subValue = sWDeviceEntity.subValueForTypeRefreshAll
                            }
                        }
                    }
                }
            }
        }
    }

    // Parses the MQTT message in the background and updates the UI on the main thread
    private fun handleDataMQTT(info: MqttMsgInfo) = launch {
        // Every return@withContext below ends the whole handler, since nothing follows the block.
        withContext(Dispatchers.Default) {
            // Messages without a values map are ignored.
            val hash = info.valuesHash ?: return@withContext
            val itemState = AppUtils.getValueFromKey(hash, "itemState") ?: ""
            var dataMQTT: AirMqttData? = null
            val typeMsgMqTaa = DeviceUtils.getTypeMeasureOrState(info)
            // The first key containing "_ircommand" holds JSON for AirData.Value, which carries
            // the echoed clientId and deviceThingUid.
            val nameIrCommand = hash.keys.firstOrNull {
                it.contains("_ircommand")
            } ?: ""
            val dataIrCommand =
                mGson.fromJson(hash[nameIrCommand] as String?, AirData.Value::class.java)
            // The message is kept if either the echoed deviceThingUid or the message's thing_token
            // equals this device's uid. If both differ, the message is dropped.
            if (dataIrCommand?.deviceThingUid != mAirDevice.configurationGatewayClass.uid)
                if (mAirDevice.configurationGatewayClass.uid != info.thing_token)
                    return@withContext
            val thingHandle = dataIrCommand?.clientId ?: ""
            // remove returns true only for an id this fragment issued, so only our own echo can
            // trigger the "not supported" error and the revert on the main thread.
            if (synchronized(lstClientId) { lstClientId.remove(thingHandle) }) {
                if (dataIrCommand?.values == null) {
                    showError(errorMessageNotSupport)
                    withContext(Dispatchers.Main) {
                        revertOldData()
                    }
                    return@withContext
                }
            }
            LogUtils.s("Type: $typeMsgMqTaa")
            // The type string selects the parsing path. Unknown types leave dataMQTT null, and
            // nothing is shown.
            when {
                typeMsgMqTaa == "RegisterDevice" -> {
                    dismissProcessDialog()
                    var isActive = DeviceUtils.isDeviceActive(info) ?: return@withContext
                    // The inverted flag is passed as the last AirMqttData argument, so an active
                    // device stores false there, and the RegisterDevice branch below reads it as
                    // isDisconnect.
                    isActive = !isActive
                    val deviceToken = mDeviceIrMaster?.deviceToken ?: ""
                    if (!TextUtils.isEmpty(deviceToken)) {
                        // A registration from the master updates its isDisconnected, which later
                        // gates every measurement and refresh update.
                        if (info.thing_token == deviceToken) {
                            dismissProcessDialog()
                            val isMasterActive = DeviceUtils.isDeviceActive(info)
                                ?: return@withContext
                            mDeviceIrMaster?.isDisconnected = !isMasterActive
                        }
                    }
                    dataMQTT = AirMqttData(info.type, null, true, isActive)
                }

                typeMsgMqTaa == "DeviceMeasurement" -> {
                    try {
                        dismissProcessDialog()
                        var isOn = true
                        var valueTemp: AirConditionerInfo? = null
                        // Three payload shapes are handled. With a gateway, itemState holds
                        // AirData.Value JSON. Without a gateway and with an "isOn" key, the hash
                        // is read as AirData and its value string is parsed after backslashes are
                        // stripped. Otherwise the hash itself is read as AirData.Values.
                        if (isHaveGateway()) {
                            val gatewayValue = mGson.fromJson(itemState, AirData.Value::class.java)
                            gatewayValue?.values?.apply {
                                isOn = !AirService.isAirOff(power)
                                // A missing temperature becomes 0 and a missing mode or fan
                                // becomes "--". The main-thread block skips both of these values,
                                // so absent fields leave the controls untouched.
                                val mTemp = temp?.toInt() ?: 0
                                val mMode = mode ?: "--"
                                val mFan = fanSpeed ?: "--"
                                // Swing counts as on for either "SW_H_ON"/"SW_V_ON" or a plain
                                // "ON".
                                val hSw = swingH == "SW_H_ON" || swingH == "ON"
                                val vSw = swingV == "SW_V_ON" || swingV == "ON"
                                valueTemp = AirConditionerInfo(
                                    "", mTemp, mMode, mFan,
                                    hSw, vSw
                                )
                            }
                        } else {
                            if (hash.containsKey("isOn")) {
                                val mValues = mGson.toJson(hash)
                                val airData = mGson.fromJson(
                                    mValues,
                                    AirData::class.java
                                )
                                val result = airData?.value?.replace("\\", "")
                                val airValue =
                                    mGson.fromJson(result, AirData.Value::class.java)
                                airValue?.values?.apply {
                                    isOn = !AirService.isAirOff(power)
                                    val mTemp = temp?.toInt() ?: 0
                                    val mMode = mode ?: "--"
                                    val mFan = fanSpeed ?: "--"
                                    val hSw = swingH == "SW_H_ON" || swingH == "ON"
                                    val vSw = swingV == "SW_V_ON" || swingV == "ON"
                                    valueTemp = AirConditionerInfo(
                                        "", mTemp, mMode, mFan,
                                        hSw, vSw
                                    )
                                }
                            } else {
                                val mValues = mGson.toJson(hash)
                                val valueData = mGson.fromJson(
                                    mValues,
                                    AirData.Values::class.java
                                )
                                valueData?.apply {
                                    isOn = !AirService.isAirOff(power)
                                    val mTemp = temp?.toInt() ?: 0
                                    val mMode = mode ?: "--"
                                    val mFan = fanSpeed ?: "--"
                                    val hSw = swingH == "SW_H_ON" || swingH == "ON"
                                    val vSw = swingV == "SW_V_ON" || swingV == "ON"
                                    valueTemp = AirConditionerInfo(
                                        "", mTemp, mMode, mFan,
                                        hSw, vSw
                                    )
                                }
                            }
                        }
                        dataMQTT = AirMqttData(typeMsgMqTaa, valueTemp, isOn, false)
                    } catch (e: Exception) {
                        Log.e(IrAirConditionerFragment.javaClass.simpleName, "Exception with message ${e.message}")
                    }
                }
                // Matches "refresh" in any case. For an IR device type the master's token is
                // checked, otherwise the device's own token, and the thing_token only has to
                // contain it.
                typeMsgMqTaa.equals("refresh", true) -> {
                    val deviceToken = if (device?.deviceTypeToken == ThingType.IrDevice.type) {
                        mDeviceIrMaster?.deviceToken ?: ""
                    } else {
                        device?.deviceToken ?: ""
                    }
                    if (!info.thing_token.contains(deviceToken)) return@withContext
                    if (hash.keys.size <= 0) return@withContext
                    val value = hash[nameIrCommand] as String?
                    try {
                        // Through a gateway, the ircommand value is an IrDeviceControlRequest
                        // whose values are re-serialized. Without one, the whole hash is parsed as
                        // IrDeviceAirData.
                        val mValues: String = if (isHaveGateway()) {
                            val mtmiData =
                                mGson.fromJson(value, IrDeviceControlRequest::class.java)
                            mGson.toJson(mtmiData.values)
                        } else {
                            mGson.toJson(hash)
                        }
                        val data = mGson.fromJson(
                            mValues,
                            IrDeviceAirData::class.java
                        )
                        val isOn = !AirService.isAirOff(data.power)
                        val mTemp = data.temp?.toInt() ?: 0
                        // Here missing mode and fan become an empty string rather than "--"; the
                        // main-thread checks skip both.
                        val mMode = data.mode ?: ""
                        val mFan = data.fanSpeed ?: ""
                        val hSw = data.swingH == "SW_H_ON" || data.swingH == "ON"
                        val vSw = data.swingV == "SW_V_ON" || data.swingV == "ON"

                        val valueTemp = AirConditionerInfo(
                            "", mTemp, mMode, mFan,
                            hSw, vSw
                        )

                        dataMQTT = AirMqttData(typeMsgMqTaa!!, valueTemp, isOn, false)
                    } catch (e: Exception) {
                        LogUtils.e("handleDataMQTT: " + e)
                        return@withContext
                    }
                    LogUtils.e("IR Air 4")
                }
            }
            LogUtils.s("airData: ${mGson.toJson(dataMQTT)}")
            // All widget changes happen on the main thread.
            dataMQTT?.let {
                withContext(Dispatchers.Main) {
                    when (it.type) {
                        "DeviceMeasurement", "refresh" -> {
                            // Measurements and refreshes need a master device. A disconnected
                            // master shows the disconnected state and leaves the controls
                            // unchanged.
                            if (mDeviceIrMaster == null) return@withContext
                            if (mDeviceIrMaster?.isDisconnected ?: false) {
                                showDisconnectState(true)
                                return@withContext
                            } else {
                                it.isActive?.let { isOn -> updateStateAir(isOn) }
                                val data = it.conditionerInfo ?: return@withContext
                                // A temperature of 0 means the field was missing, so the displayed
                                // temperature is kept.
                                if (data.temp > 0) {
                                    updateUITemp(data.temp)
                                }
                                if (!data.mode.isNullOrEmpty() && data.mode != "--") {
                                    updateModeItem(
                                        mModeAirAdapter.getPosItemSelected(data.mode),
                                        false
                                    )
                                }
                                if (!data.fan.isNullOrEmpty() && data.fan != "--") {
                                    updateFanItem(
                                        mModeFanAdapter.getPosItemSelected(data.fan),
                                        false
                                    )
                                }
                                updateHorSwing(data.isHorSwOn)
                                updateVerSwing(data.isVerSwOn)
                                updateOldData(it)
                            }
                        }
                        "RegisterDevice" -> {
                            // Without a master, or with a disconnected master, the screen shows as
                            // disconnected. Otherwise the message's own disconnect flag is used.
                            if (mDeviceIrMaster == null) {
                                showDisconnectState(true)
                            } else {
                                if (mDeviceIrMaster?.isDisconnected ?: false) {
                                    showDisconnectState(true)
                                } else {
                                    showDisconnectState(it.isDisconnect)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Decides which payload shape handleDataMQTT expects; true whenever the gateway id read in
     * onCreate is non-empty.
     */
    internal fun isHaveGateway(): Boolean {
        return mGwId.length > 0
    }

    /**
     * Sends through the API. Success refreshes the temperature display, a "not supported" error
     * reverts the controls, and other failures are ignored.
     */
    override fun doSendCmdSw(channelName: String?, command: String?) {
        LogUtils.s("Request telemetry")
        AirService.getInstance().doSendCmdViaApi(
            activity,
            channelName,
            command,
            device,
            mListDevice,
            object : ApiResponseListener<Any?> {
                override fun success(strApiName: String?, response: Any?) {
                    updateUITemp()
                }

                override fun error(strApiName: String?, error: String?) {
                    dismissProcessDialog()
                    if (error.equals(errorMessageNotSupport)) {
                        revertOldData()
                    }
                }

                override fun failure(strApiName: String?, message: String?) {}
            })
    }

    override fun getColumnFan(): Int {
        // Four columns fit the four fan modes seeded in displayModeFan on one row.
        return 4
    }

    companion object {
        const val KEY_IR_MASTER = "KEY_IR_MASTER"
        /**
         * The device goes under "device_data" and the master under KEY_IR_MASTER, which onCreate
         * reads back. Either may be null.
         */
        fun newInstance(
            device: DeviceEntity?,
            masterDevice: DeviceEntity?
        ): IrAirConditionerFragment {
            val fragment = IrAirConditionerFragment()
            val args = Bundle()
            args.putSerializable("device_data", device)
            args.putSerializable(KEY_IR_MASTER, masterDevice)
            fragment.arguments = args
            return fragment
        }
    }

}
