/*
 * Drives the screen for an infrared-controlled fan, where a power button and a grid of five mode
 * buttons each turn a click into an IR command string through FanService and send it over the
 * channel link of the bridge's IR controller. initData observes the home's device list, finds that
 * controller (mDeviceIrMaster) and its channel, then picks MQTT topics and connects or subscribes.
 * Each command carries a fresh UUID client id kept in lstClientId, and incoming MQTT messages are
 * matched against those ids to report unsupported commands. RegisterDevice messages update the
 * disconnected state, which in turn blocks further commands through isTvDisconnected.
 */
package com.galrelia.smarthome.ui.device.ir.fan

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.common.OpenhabConnectService
import com.galrelia.smarthome.service.device.AirService
import com.galrelia.smarthome.service.device.FanService
import com.galrelia.smarthome.service.device.IconDeviceTypeService
import com.galrelia.smarthome.service.device.IrDeviceTypeService
import com.galrelia.smarthome.service.device.service.ICommandService
import com.galrelia.smarthome.service.model.ModeAirInfo
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.air.AirData
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.ir.airconditioner.ModeAirAdapter
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

class IrFanFragment : BaseIrFanFragment() {
    /**
     * Created in onCreate, so it is null only before then; calls through it use ?. and do nothing
     * while it is null.
     */
    private var mFanService: ICommandService? = null
    private var mModeFanAdapter: ModeAirAdapter? = null
    /**
     * Latest list emitted by the device-home observer and passed to doSendCmdViaApi, so it is null
     * until the first emission.
     */
    private var mListDevice: List<DeviceEntity>? = null
    /**
     * Client ids of commands sent and not yet echoed back. Access is synchronized because
     * generateCommand adds ids while showDeviceStatus removes them on Dispatchers.Default.
     */
    var lstClientId = HashSet<String>()
    private var clientId: String? = null
    /**
     * Filled by initData from the bridge's IR controller. It stays empty until the device list
     * arrives, so earlier commands go out with an empty channel.
     */
    private var mChannelLink = ""
    /**
     * Set by showDisconnectState; while it is true, generateCommand returns without sending.
     */
    private var isTvDisconnected = false
    protected var errorMessageNotSupport: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mFanService = FanService()
    }

    override fun initLayout(view: View) {
        // Every press sends the same POWER command, since the fan's on/off state is not tracked
        // here.
        DeviceUtils.setPushDownAnim(requireView().findViewById<ImageView>(R.id.btn_on_off)) { v: View? ->
            generateCommand(
                requireView().findViewById(R.id.btn_on_off),
                FanService.IrFanCommand.POWER.command
            )
        }
        setTitle(view, mDeviceFan?.deviceName ?: "")
        // Uses mDeviceFan!!, so the fan entity must be set before initLayout runs or this throws.
        DeviceUtils.displayDeviceImage(
            mDeviceFan!!,
            IrDeviceTypeService.getInfraredDeviceTypeList(),
            IconDeviceTypeService.getIconDeviceTypeList(),
            requireView().findViewById<View>(R.id.img_device) as SimpleDraweeView
        )
        // The initial state comes from the stored entity; RegisterDevice messages later override
        // it through showDeviceStatus.
        showDisconnectState(mDeviceFan?.isDisconnected ?: false, mDeviceFan?.isFirmUpdating ?: false)
        initMode()
    }

    override fun initData() {
        errorMessageNotSupport = resources.getString(R.string.command_not_support)
        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        val deviceViewModel = ViewModelProvider(this).get(
            DeviceViewModel::class.java)
        // Runs on every emission, re-deriving the channel, controller and topics each time.
        // mListDevice is stored even when the fan has no gateway config and the rest is skipped.
        deviceViewModel.getDeviceHome(homeToken).observe(viewLifecycleOwner) { lstDevice: List<DeviceEntity>? ->
            mListDevice = lstDevice
            if (mDeviceFan == null || mDeviceFan?.configurationGatewayClass == null) return@observe
            val bridgeId = mDeviceFan?.configurationGatewayClass?.bridge_id ?: ""
            val channelLink =
                AirService.getInstance().getIrControllerChannelLink(bridgeId, lstDevice)
            mChannelLink = channelLink
            val statusTopic = mDeviceFan?.configurationGatewayClass?.state_topic ?: ""
            var stateTopic = statusTopic
            if (TextUtils.isEmpty(statusTopic)) {
                stateTopic = mDeviceFan?.configurationGatewayClass?.state_topic ?: ""
            }
            // The IR controller (master) is looked up by the fan's bridge_id in the same list; if
            // none is found, the master topic stays empty.
            mDeviceIrMaster = AirService.getInstance().getIrController(bridgeId, lstDevice)
            var stateTopicMaster = ""
            if (mDeviceIrMaster != null) {
                stateTopicMaster = mDeviceIrMaster?.configurationGatewayClass?.state_topic ?: ""
            }
            // With no master, stateTopicMaster is "" and is still passed on to the topic list.
            setupTopic(stateTopic, stateTopicMaster)
        }
    }

    override fun generateCommand(v: View?, command: String?) {
        // Clicks are dropped without any message while the device is marked disconnected.
        if (isTvDisconnected) return
        try {

            // Missing config values fall back to empty strings rather than aborting, so the
            // service receives "" for them.
            val uid = device?.configurationGatewayClass?.uid?:""
            val irCodeset = device?.configurationGatewayClass?.ir_codeset?:""
            val irType = device?.configurationGatewayClass?.ir_type?:""
            val brand = AppUtils.getValueFromKey(device?.configurationGatewayHashMap, "brandCode")?:""
            PreferencesUtiles.getSpString(context, "openhab_ip", "")
            val openhabConnectService = OpenhabConnectService
                .getInstance()
            openhabConnectService.isConnectOpen
            val random = UUID.randomUUID()
            // A new id is made for each command and stored before the command is built, so a reply
            // can be matched even if it arrives quickly.
            clientId = random.toString()
            synchronized(lstClientId) { lstClientId.add(clientId!!) }
            val cmd =
                mFanService?.generateCommandIr(uid, irCodeset, command, irType, brand,clientId!!) ?: ""
            doSendCmd(mChannelLink, cmd)

        } catch (e: Exception) {
           // Any exception from building or sending is only logged, and the id stays in
           // lstClientId.
           LogUtils.e("Failed to send command: " + e.message)
        }
    }

    /**
     * Delegates to the fan service's API path with the hosting activity, this device and the last
     * observed device list.
     */
    override fun doSendCmdSw(channelName: String?, command: String?) {
        mFanService?.doSendCmdViaApi(
            activity,
            channelName,
            command,
            device,
            mListDevice
        )
    }

    private fun initMode() {
        val layoutManager: GridLayoutManager = GridLayoutManager(context, NUM_OF_COLUMN)
        requireView().findViewById<RecyclerView>(R.id.list_mode_fan)
            ?.setLayoutManager(layoutManager)
        mModeFanAdapter = ModeAirAdapter(context)
        // Configures the shared air-conditioner adapter with its MODE_FAN setting before any items
        // are added.
        mModeFanAdapter?.setModeClick(ModeAirAdapter.MODE_FAN)
        mModeFanAdapter?.setItemClickListener(ModeAirAdapter.ItemClickListener { view, position ->
            val modeName = mModeFanAdapter?.getItem(position)?.modeName
            generateCommand(view, modeName)
        })
        requireView().findViewById<RecyclerView>(R.id.list_mode_fan)
            ?.setAdapter(mModeFanAdapter)
        displayModeFan()
    }

    private fun displayModeFan() {
        // Builds five fixed entries with ids 1 to 5, each pairing an icon with one FanService IR
        // command and an empty label.
        val listMode: MutableList<ModeAirInfo> = ArrayList()
        listMode.add(
            ModeAirInfo(
                1,
                R.drawable.ic_fan_wind,
                "",
                false,
                FanService.IrFanCommand.MODE.command
            )
        )
        listMode.add(
            ModeAirInfo(
                2,
                R.drawable.ic_fan_time,
                "",
                false,
                FanService.IrFanCommand.TIMER.command
            )
        )
        listMode.add(
            ModeAirInfo(
                3,
                R.drawable.ic_fan_speed,
                "",
                false,
                FanService.IrFanCommand.SPEED.command
            )
        )
        listMode.add(
            ModeAirInfo(
                4,
                R.drawable.ic_fan_h_swing,
                "",
                false,
                FanService.IrFanCommand.SWING_H.command
            )
        )
        listMode.add(
            ModeAirInfo(
                5,
                R.drawable.ic_fan_v_swing,
                "",
                false,
                FanService.IrFanCommand.SWING_V.command
            )
        )
        // Skips filling the adapter if the fragment was destroyed while the list was being built.
        if (isDestroyed) return
        mModeFanAdapter?.addDatas(listMode)
    }

    private fun setupTopic(
        stateTopic: String,
        stateTopicMaster: String
    ) {
        val listTopic: MutableList<String> = ArrayList()
        val serviceKey = AppTokenManager.getInstance().getGatewayPw(
            requireContext()
        )
        // initParamForMQTT runs before setTopic, which returns early without mMqttResponseService.
        initParamForMQTT()
        // With no gateway key, both the fan's and the master's state topics are subscribed; with a
        // key, a single telemetry topic containing it replaces both.
        if (serviceKey.isNullOrEmpty()) {
            listTopic.add(stateTopic)
            listTopic.add(stateTopicMaster)
        } else {
            listTopic.add("EXAMPLE/DMP/EXAMPLE/SMH/" + serviceKey + "/telemetry")
        }
        setTopic(listTopic)
    }

    private fun setTopic(listTopic: List<String>) {
        // Without the response service, no topics are registered and MQTT is not started.
        mMqttResponseService ?: return
        mMqttResponseService?.setupListSubscribedTopic(listTopic)
        startMQTT(*listTopic.toTypedArray<String>())
    }

    private fun startMQTT(vararg subTopic: String) {
        if (isDestroyed) return
        // The first call connects with the topics; later calls, such as after a new device-list
        // emission, only subscribe on the existing connection.
        if (!isMqttConnected)
            startConnectMQTT(
                "mqtt-dmp.example",
                false,
                *subTopic
            )
        else subscribeTopic(*subTopic)
    }

    override fun onDeviceOtherDisplayValue(info: MqttMsgInfo?) {
        showDeviceStatus(info)
    }

    override fun onDisplayValueRefreshSW(info: MqttMsgInfo?) {
        // Only messages whose thing_token matches the master's token case-sensitively (ignoreCase
        // false) are handled. A missing master, token, refresh service or info returns early.
        if (!isAdded || mDeviceIrMaster == null || mDeviceIrMaster?.deviceToken== null || mRefreshService == null || info == null || !mDeviceIrMaster?.deviceToken
                .equals(info.
                thing_token,
                false
            )
        ) return
        if (mRefreshService != null) {
            // A null state from getEnvState leaves the master's fields as they were.
            val devStatus =  mRefreshService!!.getEnvState(info)
            if(devStatus != null) {
                mDeviceIrMaster?.statusRealFromMQTT = devStatus.statusRealFromMQTT
                mDeviceIrMaster?.subStatus = devStatus.subStatusForTypeOther
                mDeviceIrMaster?.subValue = devStatus.subValueForTypeRefreshAll
            }
        }

    }

    /**
     * Parsing runs on Dispatchers.Default, and only the disconnect UI switches to Main; callers do
     * not wait on the returned Job.
     */
    private fun showDeviceStatus(info: MqttMsgInfo?) : Job = launch {
        if (info == null) return@launch
        withContext(Dispatchers.Default) {
        val valueType = DeviceUtils.getTypeMeasureOrState(info)
        val mapVal = info.valuesHash ?: return@withContext
        var commandInfo: String? = ""
        if (mapVal.isNotEmpty()) {
            // Uses the first key containing "_ircommand"; with none, commandInfo is "" and the
            // lookup below gives null.
            commandInfo = mapVal.keys.firstOrNull { key -> key.contains("_ircommand") }.orEmpty()
        }

        val irCommand = mapVal[commandInfo]
        // Gson returns null for a null JSON string, so irCommandObj is null when there is no
        // command key.
        val irCommandObj = mGson.fromJson(
            irCommand,
            AirData.Value::class.java
        )
        val clientId = irCommandObj?.clientId ?: ""
        // remove returns true only for an id this fragment sent and has not yet consumed, so each
        // reply matches at most once; a reply without a client id looks up "", which is never
        // added.
        val matched = synchronized(lstClientId) { lstClientId.remove(clientId) }
        if (matched) {
            // A matched reply whose values are null is treated as unsupported, so
            // errorMessageNotSupport is shown and status handling stops.
            if (irCommandObj != null && irCommandObj.values == null) {
                this@IrFanFragment.showError(this@IrFanFragment.errorMessageNotSupport);
                return@withContext
            }
        }

        if (valueType == "RegisterDevice") {
            val tokenDeviceMaster = device?.deviceToken ?: ""
            var isDisconnected = false
            // Example: if the token equals the fan's token and isDeviceActive returns false,
            // isDisconnected becomes true; a null activity result ends handling with no UI change.
            if (info.thing_token == tokenDeviceMaster) {
                val active = DeviceUtils.isDeviceActive(info)
                active ?: return@withContext
                isDisconnected = !active
            }
            val tokenDeviceChildren = mDeviceIrMaster?.deviceToken ?: ""
            var isDisconnectedChildren = false
            if (!TextUtils.isEmpty(tokenDeviceChildren)) {
                if (info.thing_token == tokenDeviceChildren) {
                    val active = DeviceUtils.isDeviceActive(info)
                    active ?: return@withContext
                    isDisconnectedChildren = !active
                    mDeviceIrMaster?.isDisconnected = isDisconnectedChildren
                }
            } else {
                // With no master token, the fan is always shown as disconnected.
                isDisconnected = true
            }

            withContext(Dispatchers.Main) {
                // A disconnected master wins, so the fan is shown disconnected with no updating
                // state even if the fan itself reported active.
                if (mDeviceIrMaster?.isDisconnected == true) {
                    showDisconnectState(true, false)
                } else {
                    showDisconnectState(isDisconnected, mDeviceIrMaster?.isFirmUpdating ?: false)
                }
            }
        }

    }
}

    /**
     * Updating takes priority: the control area is hidden and the OTA state is shown, otherwise
     * the disconnected state is applied. Also records isTvDisconnected, which gates
     * generateCommand.
     */
    fun showDisconnectState(isDisconnect: Boolean, isUpdating: Boolean) {
        if (isDestroyed || isDetached) return
        isTvDisconnected = isDisconnect
        val viewSw = requireView().findViewById<ConstraintLayout>(R.id.root_fan)
        viewSw?.visibility = if (isDisconnect || isUpdating) View.GONE else View.VISIBLE
        if (isUpdating) {
            updateStateUpdateOTA(true)
        } else updateStateDisconnected(isDisconnect)
    }

    override fun getLayout(): Int {
        return R.layout.fragment_ir_fan
    }

    companion object {
        fun newInstance(device: DeviceEntity): IrFanFragment {
            val fragment = IrFanFragment()
            val args = Bundle()
            // The device is passed as a Serializable argument under the "device_data" key.
            args.putSerializable("device_data", device)
            fragment.setArguments(args)
            return fragment
        }
    }
}
