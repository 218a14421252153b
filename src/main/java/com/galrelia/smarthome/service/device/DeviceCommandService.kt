/*
 * Turns an on/off request for one device into a channel name and a command string, then delivers
 * it. sendCommand picks the channel and payload from the device type token: IR devices get a
 * generated IR code, air purifiers get a JSON config, and most other types get ON/OFF. doSendCmd
 * then either feeds demo data for demo accounts, posts to the openHAB REST API when an address is
 * stored and the connection flag is set, or falls back to callCmdInSW. That fallback runs
 * ExecuteCommandAsync on the serial AsyncTask executor, which hands the command to a per-type
 * service, and dispose cancels the last task started.
 */
package com.galrelia.smarthome.service.device

import android.app.Activity
import android.os.AsyncTask
import android.text.TextUtils
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.common.OpenhabConnectService
import com.galrelia.smarthome.service.device.command.ICommandListener
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.airpurifier.AirPurifierConfig
import com.galrelia.smarthome.service.model.save.AirPurifierSave
import com.galrelia.smarthome.service.mqtt.MapStateService
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.demo.DemoDataUtils
import com.galrelia.smarthome.utils.searching.DeviceEntitySearchUtil
import java.lang.ref.WeakReference

/**
 * The activity is kept both as a property and through mActivity; the send path, the URL builder
 * and the background task read it through mActivity.
 */
class DeviceCommandService(val activity: FragmentActivity, val actionUpdate: (() -> Void)?) {

    /**
     * Holds only the most recently started task, because each callCmdInSW call overwrites it;
     * dispose can reach no other task.
     */
    private var mExecuteCommandAsync: ExecuteCommandAsync? = null

    /**
     * Read through get() by doSendCmd and getServerOpenHabIp; the non-null assertions there throw
     * NullPointerException if it yields null.
     */
    private var mActivity: WeakReference<Activity>? = WeakReference(activity)

    /**
     * state is the wanted on/off value. Types are matched first in an if/else-if chain and then in
     * separate checks below it. listDevice is used to find the IR controller channel and, in demo
     * mode, the parent device. Only NullPointerException is caught, so any other exception reaches
     * the caller.
     */
    fun sendCommand(device: DeviceEntity, state: Boolean, listDevice: List<DeviceEntity>? = null) {

        // A device without a token is ignored and nothing is sent.
        if (device?.deviceToken == null) return
        try {
            if (device.deviceTypeToken == ThingType.IrDevice.type) {
                // Missing gateway config fields become empty strings or false, so IR generation
                // goes ahead with blanks rather than stopping.
                val ir_type = device?.configurationGatewayClass?.ir_type ?: ""
                val bridge_id = device?.configurationGatewayClass?.bridge_id ?: ""
                val uid = device?.configurationGatewayClass?.uid ?: ""
                val deviceToken = device?.deviceToken ?: ""
                val ir_codeset = device?.configurationGatewayClass?.ir_codeset ?: ""
                val brandCode = AppUtils.getValueFromKey(device.configurationGatewayHashMap, "brandCode") ?: ""
                val isToggle = device?.configurationGatewayClass?.isToggle ?: false

                // The IR branch is chosen by ir_type; an unknown or empty type goes to the generic
                // AV receiver generator.
                when (ir_type) {
                    "TV" -> {
                        // The command goes to the IR controller's channel, found from bridge_id in
                        // listDevice, not to a channel of this device.
                        val sourceId: String =
                            AirService.getInstance().getIrControllerChannelLink(bridge_id, listDevice)
                        // state is not passed here: the POWER code is generated for both on and
                        // off, and a null result becomes an empty command.
                        var data = TelevisionService().generateCommandIr(
                            uid,
                            ir_codeset,
                            TelevisionService.IrTvCommand.POWER.command,
                            ir_type,
                            brandCode,
                            null
                        ) ?: ""
                        doSendCmd(device, sourceId, data,listDevice)
                    }

                    "AC", "Air Conditioner" -> {
                        val sourceId: String =
                            AirService.getInstance().getIrControllerChannelLink(bridge_id, listDevice)
                        // Only the AC branch passes state; when isToggle is set, "POWER" is also
                        // passed as the key, otherwise null.
                        val data: String = AirService.getInstance()
                            .generateAirIrCmd(
                                deviceToken,
                                uid,
                                ir_codeset,
                                ir_type,
                                brandCode,
                                state,
                                if (isToggle) "POWER" else null,
                                true,
                                null
                            )
                        doSendCmd(device, sourceId, data,listDevice)
                    }

                    else -> {
                        // brandCode is read again here as the model, using toString on the raw map
                        // value and only when the key exists; otherwise it is empty.
                        val model = device.configurationGatewayHashMap?.takeIf { it.containsKey("brandCode") }?.let { it.get("brandCode").toString() } ?: ""
                        val type = device?.configurationGatewayClass?.ir_type ?: ""
                        val remote = device?.configurationGatewayClass?.ir_codeset ?: ""
                        val sourceId: String =
                            AirService.getInstance().getIrControllerChannelLink(bridge_id, listDevice)
                        var data = AvReceiverService().generateCommand(
                            uid,
                            model,
                            type,
                            remote,
                            "POWER",
                            null
                        ) ?: ""
                        doSendCmd(device, sourceId, data,listDevice)
                    }
                }
                // IR devices end here, so the separate type checks below are not evaluated for
                // them.
                return
            } else if (device.deviceTypeToken == ThingType.LightPhilips.type || device.deviceTypeToken == ThingType.LightPhilipsZigbee.type || device.deviceTypeToken == ThingType.VinsmartRgbController.type) {
                // Uses the first command channel; a missing class, list or entry gives an empty
                // channel, and the command is still sent.
                var channelName = device?.itemChannelLinkClass?.let {
                    it.command?.getOrNull(0) ?: ""
                } ?: ""
                val strCmd = if (!state) "OFF" else "ON"

                doSendCmd(device, channelName, strCmd,listDevice)
            } else if (device.deviceTypeToken == ThingType.VirtualDevice.type) {
                // Virtual devices are addressed by item_name from the gateway config rather than
                // by a channel link.
                var channelID = device?.configurationGatewayClass?.let {
                    it.item_name ?: ""
                } ?: ""
                val strCmd = if (!state) "OFF" else "ON"
                doSendCmd(device, channelID, strCmd,listDevice)
            } else if (device.deviceTypeToken == ThingType.VinsmartSwitch1.type) {
                var channelName = device?.itemChannelLinkClass?.let {
                    it.switch1?.getOrNull(0) ?: ""
                } ?: ""

                // Unlike the light branch, a switch with no first switch1 channel sends nothing.
                if (TextUtils.isEmpty(channelName)) return
                val strCmd = if (!state) "OFF" else "ON"
                doSendCmd(device, channelName, strCmd,listDevice)

            } else if (device.deviceTypeToken == ThingType.Curtain1.type || device.deviceTypeToken == ThingType.Curtain1New.type) {
                var channelName = device?.itemChannelLinkClass?.let {
                    it.command?.getOrNull(0) ?: ""
                } ?: ""
                // Curtains take a position string rather than ON/OFF: true sends "100" and false
                // sends "0".
                val strCmd = if (state) "100" else "0"
                doSendCmd(device, channelName, strCmd,listDevice)
            } else if (device.deviceTypeToken == ThingType.GoogleHome.type) {
                val mutes = AppUtils.getItemValueList(device.itemChannelLinkHashMap, "mute")
                var strChannelMute = ""
                // With no "mute" channel, the command is still sent with an empty channel name.
                if (mutes != null && mutes.size > 0) strChannelMute = mutes.get(0)
                // Turning the speaker on means unmuting it
                val strCmd = if (state) "OFF" else "ON"
                doSendCmd(device, strChannelMute, strCmd,listDevice)
            } else if (device.deviceTypeToken == ThingType.SmartPlug.type) {
                // Takes the first "plug1_state" channel; if the list is null or empty, the channel
                // stays empty and the command is still sent.
                val items = AppUtils.getItemValueList(device.itemChannelLinkHashMap, "plug1_state")
                var channelName = ""
                if (items != null && items.size > 0) channelName = items.get(0)
                val strCmd = if (state) "ON" else "OFF"
                doSendCmd(device, channelName, strCmd,listDevice)

            }

            // These are plain ifs, checked after the chain above for every non-IR device that
            // passed the token check; each one compares the token for equality.
            if (device.deviceTypeToken == ThingType.XiaomiPlug.type) {
                val items = AppUtils.getItemValueList(device.itemChannelLinkHashMap, "switch")
                var channelName = ""
                if (items != null && items.size > 0) channelName = items.get(0)
                val strCmd = if (state) "ON" else "OFF"
                doSendCmd(device, channelName, strCmd,listDevice)
            }
            if (device.deviceTypeToken == ThingType.VsmartPlug.type) {
                val items = AppUtils.getItemValueList(device.itemChannelLinkHashMap, "switch")
                var channelName = ""
                if (items != null && items.size > 0) channelName = items.get(0)
                val strCmd = if (state) "ON" else "OFF"
                doSendCmd(device, channelName, strCmd,listDevice)
            }
            // The elvis covers both a null itemChannelLinkClass and an empty command list, giving
            // an empty channel.
            if (device.deviceTypeToken == ThingType.VinSmartDimmer.type) {
                val channelName = device.itemChannelLinkClass?.let {
                    it.command?.getOrNull(0)
                } ?: ""
                val strCmd = if (!state) "OFF" else "ON"
                doSendCmd(device, channelName, strCmd,listDevice)
            }
            if (device.deviceTypeToken == ThingType.VinsmartSiren.type) {
                var channelName = device?.itemChannelLinkClass?.let {
                    it.command?.getOrNull(0)
                } ?: ""
                val strCmd = if (!state) "OFF" else "ON"
                doSendCmd(device, channelName, strCmd,listDevice)
            }
            if (device.deviceTypeToken == ThingType.ValveWaterGeekLink.type) {
                val channelName = AppUtils.getItemValueList(
                    device.itemChannelLinkHashMap,
                    "data"
                )
                // The valve sends nothing unless at least one "data" channel exists.
                if (channelName != null && channelName.size > 0) {
                    val strCmd = if (!state) "OFF" else "ON"
                    doSendCmd(device, channelName.get(0), strCmd,listDevice)
                }
            }
            if (device.deviceTypeToken == ThingType.XiaomiGeneric1.type || device.deviceTypeToken == ThingType.XiaomiGeneric2.type || device.deviceTypeToken == ThingType.XiaomiGeneric3.type || device.deviceTypeToken == ThingType.XiaomiGeneric4.type) {
                // Cleaning devices use the "actions#commands" channel with app_start or app_pause;
                // other generic Xiaomi devices use the first "power" channel with ON/OFF.
                if (DeviceUtils.isXiaomiCleanDevice(device)) {
                    val channelName = AppUtils.getItemValueList(device.itemChannelLinkHashMap, "actions#commands")
                    if (channelName != null && channelName.size > 0) {
                        val strCmd = if (state) "app_start" else "app_pause"
                        doSendCmd(device, channelName.get(0), strCmd,listDevice)
                    }
                } else {
                    val channelName = AppUtils.getItemValueList(device.itemChannelLinkHashMap, "power")
                    if (channelName != null && channelName.size > 0) {
                        val strCmd = if (!state) "OFF" else "ON"
                        doSendCmd(device, channelName.get(0), strCmd,listDevice)
                    }
                }

            } else if (device.deviceTypeToken == ThingType.Irobot.type) {
                val channelName = AppUtils.getItemValueList(device.itemChannelLinkHashMap, "cmd")
                if (channelName != null && channelName.size > 0) {
                    // The robot takes lowercase "start" or "stop" instead of ON/OFF.
                    val strCmd = if (state) "start" else "stop"
                    doSendCmd(device, channelName.get(0), strCmd,listDevice)
                }
            } else if (device.deviceTypeToken == ThingType.AirPurifier_BA400.type || device.deviceTypeToken == ThingType.AirPurifier_PO600.type || device.deviceTypeToken == ThingType.AirPurifier_PO800.type) {
                Log.e("HHH", "POWER OFF")
                val channelName = AppUtils.getItemValueList(device.itemChannelLinkHashMap, "config")
                if (channelName != null && channelName.size > 0) {

                    // The two fallback payloads differ only in pwr; they are used when no usable
                    // stored state exists for this device.
                    var strCmd = if (state) "{\"anion\":1,\"humier\":0,\"lock\":0,\"mode\":2,\"mute\":1,\"pwr\":1,\"spd\":2,\"time\":0,\"timer\":0,\"uv\":0}"
                        else "{\"anion\":1,\"humier\":0,\"lock\":0,\"mode\":2,\"mute\":1,\"pwr\":0,\"spd\":2,\"time\":0,\"timer\":0,\"uv\":0}"

                    // The map is keyed by device token and holds the last known purifier state as
                    // a JSON string.
                    var mapState = MapStateService.getInstance().getMapState()
                    var deviceToken = device.deviceToken
                    val key = deviceToken
                    // When the last known state is available, set its power flag from state and keep the other settings
                    if ((mapState!= null) && mapState!!.containsKey(key)) {
                        val airPurifierState: String? = mapState!!.get(key)

                        Log.e("HHH", "CHANNEL_CONFIG data ${airPurifierState.toString()}")
                        // The stored state is parsed only when it is non-empty and contains "pwr";
                        // otherwise the fallback payload from above is sent.
                        if (!airPurifierState.isNullOrEmpty() && airPurifierState.contains("pwr")) {
                            // Malformed JSON makes Gson throw JsonSyntaxException, which the
                            // NullPointerException handler below does not catch.
                            val airPurifier = Gson().fromJson(airPurifierState?.toString(), AirPurifierSave::class.java)
                            // When a stored state exists, power is set from the state argument:
                            // true becomes 1 and false becomes 0.
                            // Both timer fields are reset, so any active timer is dropped.
                            airPurifier.pwr = if (state) 1 else 0
                            airPurifier.time = 0
                            airPurifier.timer = 0
                            // The parsed values are copied field by field into AirPurifierConfig,
                            // and that object is what gets serialized.
                            val ap = AirPurifierConfig(
                                pwr = airPurifier.pwr,
                                mode = airPurifier.mode,
                                spd = airPurifier.spd,
                                humier = airPurifier.humier,
                                anion = airPurifier.anion,
                                lock = airPurifier.lock,
                                timer = airPurifier.timer,
                                time = airPurifier.time,
                                mute = airPurifier.mute,
                                uv = airPurifier.uv
                            )
                            // Example: stored pwr 1, mode 1, spd 3, timer 1, time 30 with state
                            // false gives pwr 0, mode 1, spd 3, timer 0, time 0.
                            strCmd = Gson().toJson(ap)
                        }
                    }
                    LogUtils.d("AirPurifier cmd = $strCmd")


                    doSendCmd(device, channelName.get(0), strCmd,listDevice)
                }

            }

        } catch (e: NullPointerException) {
            // A NullPointerException from any branch is only logged, and no command goes out for
            // that call.
            LogUtils.d(e.message)
        }

    }



    /**
     * The stored address and the connection flag are read once at the start, and these values
     * decide the route below.
     */
    private fun doSendCmd(device: DeviceEntity, channelName: String, strCmd: String,listDevice: List<DeviceEntity>?) {
        val openhab_ip = PreferencesUtiles.getSpString(mActivity?.get(),"openhab_ip", "")
        var is_connect_openhab = OpenhabConnectService.getInstance().isConnectOpen()

        if (!openhab_ip.isNullOrEmpty() && !is_connect_openhab) {
            // The availability check is started here, but this call still routes using
            // is_connect_openhab as it was read above.
            OpenhabConnectService.getInstance().checkOpenHabAvailable(mActivity?.get())
        }

        // Demo accounts route commands to the demo data instead of a real gateway
        if (AppTokenManager.getInstance().isDemoAccount(mActivity?.get())) {
            // In demo mode, IR and virtual devices are swapped for their parent found in
            // listDevice, or kept as they are when no parent is found; the local device shadows
            // the parameter.
            val isIrDevice = device.deviceTypeToken == ThingType.IrDevice.type
            val isVirtual = device.deviceTypeToken == ThingType.VirtualDevice.type
            val device = if (isIrDevice || isVirtual) {
                var list = listDevice ?: listOf<DeviceEntity>()
                DeviceEntitySearchUtil.getInstance().getParentDeviceFromID(device,list) ?: device
            } else device
            // A null activity throws NullPointerException here, which reaches the handler in
            // sendCommand.
            val gatewayPw = AppTokenManager.getInstance().getGatewayPw(mActivity?.get()!!)
            // With no gateway password, the demo command uses the device's own state_topic;
            // otherwise it uses the persistence topic.
            val topic: String = if (gatewayPw.isNullOrEmpty()) {
                AppUtils.getValueFromKey(device.configurationGatewayHashMap, "state_topic")
            } else {
                PersistenceService.getPersistenceTopic()
            }

            DemoDataUtils.getInstance().sendDemoCommand(topic, device, channelName, strCmd)
            return
        }
        // The REST route is taken only when an address is stored and the connection flag read
        // above was true.
        if (!TextUtils.isEmpty(openhab_ip) && is_connect_openhab){
            val call = ApiUtils.getThingService(getServerOpenHabIp(mActivity?.get()!!)).sendCmd(channelName, strCmd)
            // Both error and failure fall back to callCmdInSW, so a failed openHAB call is sent
            // again through the per-type services; success does nothing more.
            ApiCallListener.callApi(mActivity?.get(), call, "SendCmd", object : ApiResponseListener<Void?> {
                override fun error(strApiName: String, error: String) {
                    callCmdInSW(device, channelName, strCmd,listDevice)
                }

                override fun failure(strApiName: String, message: String) {
                    callCmdInSW(device, channelName, strCmd,listDevice)
                }

                override fun success(strApiName: String, response: Void?) {
                }
            })
        } else {
            callCmdInSW(device, channelName, strCmd,listDevice)
        }
    }

    /**
     * The serial executor runs tasks one at a time in submission order, so commands go out in the
     * order they were issued.
     */
    private fun callCmdInSW(device: DeviceEntity, channelName: String, strCmd: String,listDevice: List<DeviceEntity>?) {

        mExecuteCommandAsync = ExecuteCommandAsync(mActivity?.get(), device, channelName, strCmd,listDevice)
        mExecuteCommandAsync?.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR)
    }

    private fun getServerOpenHabIp(context: Activity): String {
        var strTmp = PreferencesUtiles.getSpString(context, "openhab_ip", "")
        strTmp = if (strTmp.isNullOrEmpty()) {
            "https://openhabianpi.local/rest/"
        } else {
            "https://$strTmp/rest/"
        }
        return strTmp
    }

    /**
     * The activity is captured as a plain reference when the task is created, and the device list
     * is passed on only for IR and virtual devices.
     */
    inner class ExecuteCommandAsync constructor(val mWeakActivity: Activity?, val device: DeviceEntity, val channelName: String, val command: String,val mDeviceEntities: List<DeviceEntity>?) :
        AsyncTask<Void, Void, Void>() {

        /**
         * Branches are tried top to bottom, and several match with contains, so a token that
         * contains an earlier type string is caught by that earlier branch. Any exception is
         * caught and logged. The listener callbacks are empty, so the result is never reported,
         * and the method returns null in all cases.
         */
        override fun doInBackground(vararg params: Void?): Void? {
            if (device.deviceToken == null) return null
            val deviceTypeToken = device.deviceTypeToken ?: ""
            try {
                when {
                    deviceTypeToken == ThingType.IrDevice.type -> {
                        // Chooses the IR service by ir_type, using the same split as sendCommand,
                        // so the code built there reaches the matching sender.
                        when (device.configurationGatewayClass?.ir_type ?: "") {
                            "TV" -> TelevisionService().doSendCmdViaApi(mWeakActivity,channelName, command,device,mDeviceEntities)
                            "AC", "Air Conditioner" -> AirService.getInstance().doSendCmdViaApi(mWeakActivity,channelName, command,device,mDeviceEntities)
                            else -> IrBasicService().doSendCmdViaApi(mWeakActivity,channelName, command,device,mDeviceEntities)
                        }
                    }

                    deviceTypeToken == ThingType.VirtualDevice.type -> VirtualService().doSendCmdViaApi(mWeakActivity, channelName, command,device,mDeviceEntities,object : ICommandListener {
                        override fun onSendSuccess() {
                        }

                        override fun onSendFailed() {
                        }

                    },"")

                    // Curtain1 is matched with contains, but Curtain1New only by exact equality.
                    deviceTypeToken.contains(ThingType.Curtain1.type) || deviceTypeToken == ThingType.Curtain1New.type -> CurtainService().doSendCmdViaApi(mWeakActivity, channelName, command,device,null)

                    // Tokens containing the air-conditioner type string send nothing from this
                    // task.
                    deviceTypeToken.contains(ThingType.Airconditioner.type) -> return null

                    deviceTypeToken == ThingType.LightPhilips.type || deviceTypeToken == ThingType.LightPhilipsZigbee.type || deviceTypeToken == ThingType.VinsmartRgbController.type -> LampService().doSendCmdViaApi(mWeakActivity, channelName, command,device,null,object : ICommandListener {
                        override fun onSendSuccess() {
                        }

                        override fun onSendFailed() {
                        }
                    })

                    deviceTypeToken.contains(ThingType.GoogleHome.type) -> GoogleHomeService().doSendCmdViaApi(mWeakActivity, channelName, command,device,null)

                    // All three plug types share SmartPlugService and are matched with contains.
                    deviceTypeToken.contains(ThingType.SmartPlug.type) || deviceTypeToken.contains(ThingType.XiaomiPlug.type) || deviceTypeToken.contains(ThingType.VsmartPlug.type) -> SmartPlugService().doSendCmdViaApi(mWeakActivity, channelName, command,device,null,object : ICommandListener {
                        override fun onSendSuccess() {
                        }

                        override fun onSendFailed() {
                        }
                    },"")

                    deviceTypeToken.contains(ThingType.VinsmartSiren.type) -> SirentService().doSendCmdViaApi(mWeakActivity, channelName, command,device,null)

                    deviceTypeToken.contains(ThingType.VinSmartDimmer.type) -> DimmerService().doSendCmdViaApi(mWeakActivity, channelName, command,device,null,object : ICommandListener {
                        override fun onSendSuccess() {
                        }

                        override fun onSendFailed() {
                        }
                    },"")
                    deviceTypeToken.contains(ThingType.ValveWaterGeekLink.type) -> ValveWaterGeekLinkService().doSendCmdViaApi(mWeakActivity, channelName, command,device,null,object : ICommandListener {
                        override fun onSendSuccess() {
                        }

                        override fun onSendFailed() {
                        }
                    },"")

                    // Cleaning and generic Xiaomi devices go to different services, split by the
                    // same isXiaomiCleanDevice test used in sendCommand.
                    deviceTypeToken == ThingType.XiaomiGeneric1.type || deviceTypeToken == ThingType.XiaomiGeneric2.type || deviceTypeToken == ThingType.XiaomiGeneric3.type || deviceTypeToken == ThingType.XiaomiGeneric4.type -> {
                        if (DeviceUtils.isXiaomiCleanDevice(device)) {
                            XiaomiCleanService().doSendCmdViaApi(mWeakActivity,channelName, command,device,null,object : ICommandListener{
                                override fun onSendSuccess() {
                                }

                                override fun onSendFailed() {
                                }

                            },"")
                        } else {
                            XiaomiGenericService().doSendCmdViaApi(mWeakActivity, channelName, command,device,null,object : ICommandListener {
                                override fun onSendSuccess() {
                                }

                                override fun onSendFailed() {
                                }

                            },"")
                        }
                    }

                    deviceTypeToken == ThingType.Irobot.type -> IrobotService().doSendCmdViaApi(mWeakActivity, channelName, command,device,null,object : ICommandListener {
                        override fun onSendSuccess() {}
                        override fun onSendFailed() {}
                    },"")

                    deviceTypeToken == ThingType.AirPurifier_BA400.type || deviceTypeToken == ThingType.AirPurifier_PO600.type || deviceTypeToken == ThingType.AirPurifier_PO800.type -> AirPurifierService().doSendCmdViaApi(mWeakActivity, channelName, command,device,null,object : ICommandListener {
                        override fun onSendSuccess() {}
                        override fun onSendFailed() {}
                    },"")
                }
            }
            catch (e : Exception){
                LogUtils.e(e.message)
            }
            return null
        }
    }

    /**
     * cancel(true) may interrupt the task while it runs; clearing the field afterwards lets the
     * next call start a new task.
     */
    fun dispose() {
        if (mExecuteCommandAsync != null) {
            mExecuteCommandAsync?.cancel(true)
        }
        mExecuteCommandAsync = null
    }


}
