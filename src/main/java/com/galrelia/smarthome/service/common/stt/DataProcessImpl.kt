/*
 * Turns recognized speech text into smart-home actions. It decides whether an utterance names a
 * scene (mode) or a device, resolves the target from cached lists, builds a device-specific
 * command string and sends it. The device and mode lists are filled by LiveData observers
 * registered in init, and every matching method reads those cached lists rather than querying
 * again. executeCommand casts its data argument to the object that getMode or getDevice returns.
 * Per-type handling lives in two parallel chains: generateCommand picks a command generator and
 * getChannelName picks the channel to send on, so a new device type needs a branch in both.
 */
package com.galrelia.smarthome.service.common.stt

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.galrelia.smarthome.service.common.stt.command.AirPurifierGenCommand
import com.galrelia.smarthome.service.common.stt.command.CurtainGenerateCommand
import com.galrelia.smarthome.service.common.stt.command.DimmerGenCommand
import com.galrelia.smarthome.service.common.stt.command.GoogleHomeGenCommand
import com.galrelia.smarthome.service.common.stt.command.IrAirGenerateCommand
import com.galrelia.smarthome.service.common.stt.command.IrFanGenCommand
import com.galrelia.smarthome.service.common.stt.command.IrTelevisionGenCommand
import com.galrelia.smarthome.service.common.stt.command.IrobotGenCommand
import com.galrelia.smarthome.service.common.stt.command.LightPhiLipGenCommand
import com.galrelia.smarthome.service.common.stt.command.SirenGenerateCommand
import com.galrelia.smarthome.service.common.stt.command.SmartPlugGenCommand
import com.galrelia.smarthome.service.common.stt.command.SwitchGenerateCommand
import com.galrelia.smarthome.service.common.stt.command.ValveGeekGenCommand
import com.galrelia.smarthome.service.common.stt.command.VirtualGenerateCommand
import com.galrelia.smarthome.service.common.stt.command.XiaomiCleanGenCommand
import com.galrelia.smarthome.service.common.stt.command.XiaomiGenCommand
import com.galrelia.smarthome.service.common.stt.service.IDataProcessService
import com.galrelia.smarthome.service.common.stt.service.IExecuteDeviceService
import com.galrelia.smarthome.service.common.stt.service.IExecuteListener
import com.galrelia.smarthome.service.common.stt.service.IExecuteModeService
import com.galrelia.smarthome.service.common.stt.service.IGenerateCommand
import com.galrelia.smarthome.service.device.AirService
import com.galrelia.smarthome.service.device.PersistenceService
import com.galrelia.smarthome.service.device.TelevisionService
import com.galrelia.smarthome.service.event.scene.MsgExecSceneResult
import com.galrelia.smarthome.service.event.scene.MsgExecSuccess
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo
import com.galrelia.smarthome.service.vm.ModeAreaViewModel
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.StringUtils
import com.galrelia.smarthome.utils.demo.DemoDataUtils
import com.galrelia.smarthome.utils.searching.DeviceEntitySearchUtil
import org.greenrobot.eventbus.EventBus
import java.lang.ref.WeakReference

/**
 * The constructor needs a live activity: every ViewModelProvider, observer and service call in
 * init dereferences the weak reference with !!, and the lists are only observed while that
 * activity's lifecycle is active.
 */
class DataProcessImpl(activity: FragmentActivity) : IDataProcessService {
    /**
     * Held weakly so this object does not keep the activity alive, but init and executeCommand
     * still read it, so using this object after the activity is gone can fail.
     */
    private val mWeakActivity = WeakReference(activity)
    /**
     * Filled asynchronously by the DeviceViewModel observer. It stays null until the first
     * emission, and getDevice dereferences it with !!.
     */
    private var mListDevice: List<DeviceEntity>? = null
    /**
     * Filled asynchronously by the ModeAreaViewModel observer. While it is null, isSceneType
     * reports false and getMode returns null.
     */
    private var mListMode: List<ModeHomeInfo>? = null
    /**
     * Holds whichever generator generateCommand chose last. Each branch overwrites it before use,
     * so nothing carries over between calls.
     */
    private var mGenerateCommand: IGenerateCommand? = null
    private var mDeviceViewModel: DeviceViewModel? = null
    private var mModeViewModel: ModeAreaViewModel? = null
    /**
     * Both execute services are cleared by dispose; after that every ?. call on them is skipped
     * silently, so getCommand and executeCommand no longer register names or send anything.
     */
    private var mExecuteModeService: IExecuteModeService? = null
    private var mExecuteDeviceService: IExecuteDeviceService? = null
    private var mLang = LANG_EN

    init {
        mLang = LANG_EN

        // Both view models are scoped to the activity, so other screens of the same activity share
        // these instances and their cached data.
        mDeviceViewModel = ViewModelProvider(mWeakActivity.get()!!).get(DeviceViewModel::class.java)
        mModeViewModel =
            ViewModelProvider(mWeakActivity.get()!!).get(ModeAreaViewModel::class.java)
        // The same home token scopes both the device list and the mode list, so devices and scenes
        // always come from one home.
        val homeToken = AppTokenManager.getInstance().getHomeToken(mWeakActivity.get())
        // The observer only replaces the reference. A device later flagged isDisconnected by
        // getDevice stays flagged until a new list arrives.
        mDeviceViewModel?.getDeviceHome(homeToken)?.observe(mWeakActivity.get()!!) { list ->
            mListDevice = list
        }
        mModeViewModel?.getAllModes(homeToken)?.observe(mWeakActivity.get()!!) { list ->
            mListMode = list
        }

        // The mode service receives the nullable activity while the device service gets it with
        // !!. Both are created after the observers, so construction fails here if the activity has
        // already been released.
        mExecuteModeService = ExecuteModeServiceImpl(mWeakActivity.get())
        mExecuteDeviceService = ExecuteDeviceServiceImpl(mWeakActivity.get()!!)
    }

    override fun setLang(lang: String) {
        mLang = lang
    }

    /**
     * A null input gives null rather than a type. Any other text is Device unless some cached mode
     * name occurs in it.
     */
    override fun getTypeOfControl(data: String?): ControlType? {
        if (data == null) {
            return null
        }
        LogUtils.d("Voice Control Data: " + data)
        var type: ControlType = ControlType.Device
        if (isSceneType(data)) {
            type = ControlType.Scene
        }
        return type
    }

    /**
     * For Scene it returns a value from DeviceTrainCommand.mMapCommandEn. For Device it strips a
     * leading trigger phrase from the text, then delegates to generateCommand. A null input
     * returns the empty string, not null.
     */
    override fun getCommand(type: ControlType, data: String?): String? {
        if (data == null) {
            return ""
        }
        when (type) {
            ControlType.Scene -> {
                // The first map entry whose key occurs anywhere in the lowercased text wins, in
                // map iteration order. When nothing matches, the first value of the map is the
                // default, so Scene always yields a non-null command unless the map is empty.
                DeviceTrainCommand.mMapCommandEn.forEach { (key, value) ->
                    if (data.lowercase().contains(key)) {
                        mExecuteModeService?.setCommandName(data)
                        return value
                    }
                }
                // The full original text is registered as the command name on both paths, before
                // the value is returned.
                mExecuteModeService?.setCommandName(data)
                return DeviceTrainCommand.mMapCommandEn.values.first()
            }

            ControlType.Device -> {
                // dataDevice starts as the whole lowercased text and only changes when some key is
                // a strict prefix of it.
                var dataDevice = data.lowercase()
                // Every key is tested against the original text, so if several keys are prefixes,
                // the last one in map order decides dataDevice. Example with a key "turn on":
                // "Turn on kitchen lamp" is longer than the key, its first seven characters equal
                // the key, so dataDevice becomes "kitchen lamp".
                DeviceTrainCommand.mMapCommandEn.forEach { (key, _) ->
                    if (data.lowercase().length > key.length) {
                        val prefix = data.lowercase().substring(0, key.length)
                        if (prefix.contains(key)) {
                            val newStr = data.lowercase().replaceFirst(key, "")
                            dataDevice = newStr.trim()
                        }
                    }

                }

                mExecuteDeviceService?.setCommandName(data)
                // The device is looked up with the stripped text, but the generator receives the
                // full original text so it can still read the action words.
                return generateCommand(data, dataDevice)
            }

            else -> return ""
        }
    }

    /**
     * Sends the resolved command. data must be a ModeHomeInfo for Scene and a DeviceEntity for
     * Device; another type fails the cast with ClassCastException.
     */
    override fun executeCommand(
        type: ControlType,
        command: String,
        data: Any?,
        listener: IExecuteListener?
    ) {
        // A missing target is reported only through the event bus as a failed execution; the
        // listener is not called.
        if (data == null) {
            EventBus.getDefault().post(MsgExecSuccess(false))
            return
        }
        when (type) {
            ControlType.Scene -> {
                val mode = data as ModeHomeInfo
                // Demo accounts never reach the mode service. The scene's devices are resolved
                // from the cached device list (an empty list if none has arrived yet) and a
                // simulated command is published instead.
                if (AppTokenManager.getInstance().isDemoAccount(mWeakActivity.get())) {
                    //Send Command Scene Demo
                    DemoDataUtils.instance.sendDemoCommandSence(
                        PersistenceService.getPersistenceTopic(),
                        DeviceEntitySearchUtil.getInstance().getDevicesInSceneObject(mode, mListDevice
                            ?: emptyList()),
                        mode
                    )
                    // Both a scene result and a general success are posted, and the early return
                    // skips executeMode.
                    EventBus.getDefault().post(MsgExecSceneResult(true))

                    EventBus.getDefault().post(MsgExecSuccess(true))
                    return
                }
                mExecuteModeService?.executeMode(mode.id, listener)
            }

            ControlType.Device -> {
                val device: DeviceEntity = data as DeviceEntity
                // The flag may have been set by getDevice from the MQTT activity check.
                // Disconnected devices are reported to the listener and no command is sent.
                if (device.isDisconnected) {
                    listener?.onDeviceDisconnect(device)
                    return
                }
                // An empty channel name is still passed on to sendCommand; this class does not
                // filter it out.
                val channelName = getChannelName(device)
                // Two-layer curtains get their channel as "command1,command2" from getChannelName
                // and receive the same command once per part. A missing key leaves that part
                // empty, so "a," is split into "a" and "", and both are sent.
                if (device.deviceTypeToken == ThingType.Curtain2LayerNew.type || device.deviceTypeToken == ThingType.Curtain2Layer.type) {
                    val splitListCommand = channelName.split(",")
                    for (item in splitListCommand) {
                        mExecuteDeviceService?.sendCommand(device, item, command, listener)
                    }
                } else {
                    mExecuteDeviceService?.sendCommand(device, channelName, command, listener)
                }
            }

            else -> {}
        }
    }

    /**
     * Maps a device to the channel its command is sent on, by type token. Most branches take the
     * first entry of a link list. Any exception, such as a failed cast or an empty list, returns
     * whatever was assigned so far, which is the empty string in every branch. Types that match no
     * branch also return "".
     */
    private fun getChannelName(device: DeviceEntity?): String {
        var channelName = ""
        try {
            if (device?.deviceTypeToken == ThingType.IrDevice.type) {
                val irType = device.configurationGatewayClass?.ir_type
                val bridgeId = device.configurationGatewayClass?.bridge_id
                // All three recognised IR types resolve the same way, through the bridge id and
                // the cached device list. Any other ir_type leaves the channel empty.
                when (irType) {
                    "TV" -> {
                        channelName = AirService.getInstance()
                            .getIrControllerChannelLink(bridgeId, mListDevice)
                    }

                    "FAN" -> {
                        channelName =
                            AirService.getInstance().getIrControllerChannelLink(bridgeId, mListDevice)
                    }

                    "AC", "Air Conditioner" -> {
                        channelName = AirService.getInstance()
                            .getIrControllerChannelLink(bridgeId, mListDevice)
                    }

                    else -> {}
                }
            } else if (device?.deviceTypeToken == ThingType.Curtain1.type || device?.deviceTypeToken == ThingType.Curtain1New.type) {//Curtain 1 layer
                // it[0] throws on an empty list; the catch below turns that into "".
                channelName = device.itemChannelLinkClass?.command?.let {
                    it[0]
                } ?: ""
            } else if (device?.deviceTypeToken == ThingType.Curtain2LayerNew.type || device?.deviceTypeToken == ThingType.Curtain2Layer.type) {//Curtain 2 layer
                // Unchecked casts. A map or value of another runtime type throws
                // ClassCastException, which is caught, so the whole name becomes "" rather than a
                // partial pair.
                val mapCommand = device.itemChannelLinkHashMap as HashMap<String, List<String>>
                val command1 =
                    if (mapCommand.containsKey("command1")) (mapCommand["command1"] as ArrayList<String>)[0] else ""
                val command2 =
                    if (mapCommand.containsKey("command2")) (mapCommand["command2"] as ArrayList<String>)[0] else ""
                // The comma joins the two layers; executeCommand splits on it, so channel names
                // containing commas would be split as well.
                channelName = "$command1,$command2"
            } else if (device?.deviceTypeToken == ThingType.LightPhilips.type || device?.deviceTypeToken == ThingType.LightPhilipsZigbee.type
                || device?.deviceTypeToken == ThingType.VinsmartRgbController.type
            ) {
                //Light Philips / Vinsmart RGB Controller
                channelName = device.itemChannelLinkClass?.command?.let {
                    it[0]
                } ?: ""
            } else if (device?.deviceTypeToken == ThingType.VinSmartDimmer.type) {
                //Dimmer
                channelName = device.itemChannelLinkClass?.command?.let {
                    it[0]
                } ?: ""
            } else if (device?.deviceTypeToken == ThingType.VirtualDevice.type) {
                // Virtual devices use the configured item name instead of a link list.
                channelName = device.configurationGatewayClass?.let {
                    it.item_name
                } ?: ""
            } else if (device?.deviceTypeToken == ThingType.VinsmartSwitch1.type) {
                channelName = device.itemChannelLinkClass?.switch1?.let {
                    it[0]
                } ?: ""
            }
            else if (device?.deviceTypeToken == ThingType.GoogleHome.type) {
                channelName = device.itemChannelLinkClass?.volume?.let {
                    it[0]
                } ?: ""
            }
            else if (device?.deviceTypeToken == ThingType.VinsmartSiren.type) {
                channelName = device.itemChannelLinkClass?.warning_device?.let {
                    it[0]
                } ?: ""
            }
            else if (device?.deviceTypeToken == ThingType.SmartPlug.type) {
                // getOrNull leaves channelName as "" when the list is null or empty, without
                // relying on the catch.
                val listChannel = AppUtils.getItemValueList(
                    device.itemChannelLinkHashMap,
                    "plug1_state"
                )
                listChannel?.getOrNull(0)?.let { channelName = it }
            } else if (device?.deviceTypeToken == ThingType.XiaomiPlug.type) {
                val listChannel = AppUtils.getItemValueList(
                    device.itemChannelLinkHashMap,
                    "switch"
                )
                listChannel?.getOrNull(0)?.let { channelName = it }
            } else if (device?.deviceTypeToken == ThingType.VsmartPlug.type) {
                val listChannel = AppUtils.getItemValueList(
                    device.itemChannelLinkHashMap,
                    "switch"
                )
                listChannel?.getOrNull(0)?.let { channelName = it }
            } else if (device?.deviceTypeToken == ThingType.ValveWaterGeekLink.type) {
                val listChannel =
                    AppUtils.getItemValueList(device.itemChannelLinkHashMap, "data")
                listChannel?.getOrNull(0)?.let { channelName = it }
            }
            else if (device?.deviceTypeToken == ThingType.XiaomiGeneric1.type||device?.deviceTypeToken == ThingType.XiaomiGeneric2.type
                ||device?.deviceTypeToken == ThingType.XiaomiGeneric3.type||device?.deviceTypeToken == ThingType.XiaomiGeneric4.type) {
                // The key must follow the same isXiaomiCleanDevice test that generateCommand uses
                // to choose between XiaomiCleanGenCommand and XiaomiGenCommand, so the channel and
                // the command stay consistent.
                val key = if (DeviceUtils.isXiaomiCleanDevice(device)) "actions#commands" else "power"
                val listChannel = AppUtils.getItemValueList(
                    device.itemChannelLinkHashMap,
                    key
                )
                listChannel?.getOrNull(0)?.let { channelName = it }
            }
            else if (device?.deviceTypeToken == ThingType.Irobot.type) {
                val listChannel = AppUtils.getItemValueList(
                    device.itemChannelLinkHashMap,
                    "cmd"
                )
                listChannel?.getOrNull(0)?.let { channelName = it }
            }
            else if (device?.deviceTypeToken == ThingType.AirPurifier_BA400.type || device?.deviceTypeToken == ThingType.AirPurifier_PO600.type || device?.deviceTypeToken == ThingType.AirPurifier_PO800.type) {
                //Air Purifier
                val listChannel = AppUtils.getItemValueList(
                    device.itemChannelLinkHashMap,
                    "config"
                )
                listChannel?.getOrNull(0)?.let { channelName = it }
            }
        } catch (e: Exception) {
            // Swallows the exception and returns the value reached so far.
            return channelName
        }
        return channelName
    }

    /**
     * Returns the first cached mode whose name occurs in the unaccented, lowercased text, either
     * as written or after replaceNumToTextEn or replaceNumToTextVn. A null input or a missing mode
     * list gives null. When no mode matches, first throws NoSuchElementException, and a mode with
     * a null name throws at name!! when it is tested.
     */
    override fun getMode(data: String?): ModeHomeInfo? {
        if (data == null) {
            return null
        }
        return mListMode?.first {
            StringUtils.unaccent(data.lowercase()).contains(
                StringUtils.unaccent(
                    it.name!!.lowercase()
                )
            )
                    || StringUtils.unaccent(data.lowercase()).contains(
                StringUtils.unaccent(
                    StringUtils.replaceNumToTextEn(
                        it.name?.lowercase() ?: ""
                    )
                )
            )
                    || StringUtils.unaccent(data.lowercase()).contains(
                StringUtils.unaccent(
                    StringUtils.replaceNumToTextVn(
                        it.name?.lowercase() ?: ""
                    )
                )
            )
        }
    }

    /**
     * Finds the spoken device in four passes, each run only if the previous found nothing: exact
     * name, name contained and followed by a space or the end, command without spaces, then both
     * command and name without spaces. The longest matching name wins. The match may then be
     * marked disconnected, or dropped, from MQTT state.
     */
    override fun getDevice(data: String?): DeviceEntity? {
        if (data == null) {
            return null
        }
        // Matching is accent- and case-insensitive. dataCmd2 is a TV-normalised variant from
        // TelevisionService and is tried alongside the plain text in every pass.
        var dataCmd = StringUtils.unaccent(data.lowercase())
        val dataCmd2 = TelevisionService.stdNameContainTv(dataCmd)
        LogUtils.d("Cmd2: $dataCmd2")
        val listResult = ArrayList<DeviceEntity>()
        var result: DeviceEntity? = null
        // Requires the device list to have arrived; the !! throws while mListDevice is still null.
        for (i in mListDevice!!) {
            val nameStd = StringUtils.unaccent(i.deviceName?.lowercase() ?: "")
            if (dataCmd == nameStd || dataCmd2 == nameStd) {
                listResult.add(i)
                continue
            }

        }
        // Example: for "bat den phong khach" and devices "den" and "den phong khach", both pass
        // the boundary check because each is followed by a space or ends the text, so both are
        // collected and the longer name is chosen below.
        if (listResult.isEmpty()) {
            for (i in mListDevice!!) {
                val nameStd = StringUtils.unaccent(i.deviceName?.lowercase() ?: "")
                if (dataCmd.contains(nameStd) || dataCmd2.contains(nameStd)) {
                    if (checkRegexBlank(nameStd, dataCmd) || checkRegexBlank(nameStd, dataCmd2)) {
                        listResult.add(i)
                        continue
                    }
                }

            }
        }
        if (listResult.isEmpty()) {
            // Input without spaces, device name as is
            for (i in mListDevice!!) {
                val nameStd = StringUtils.unaccent(i.deviceName?.lowercase() ?: "")
                // dataCmd is overwritten here and stays space-free for the fourth pass. With no
                // spaces left in the command, checkRegexBlank only succeeds when the name's first
                // occurrence ends the command, and names that contain spaces cannot match in this
                // pass.
                dataCmd = dataCmd.replace(" ", "")
                val dataCmd2 = dataCmd2.replace(" ", "")
                if (dataCmd.contains(nameStd) || dataCmd2.contains(nameStd)) {
                    if (checkRegexBlank(nameStd, dataCmd) || checkRegexBlank(nameStd, dataCmd2)) {
                        listResult.add(i)
                        continue
                    }
                }

            }
        }
        if (listResult.isEmpty()) {
            for (i in mListDevice!!) {
                var nameStd = StringUtils.unaccent(i.deviceName?.lowercase() ?: "")
                // Removing spaces from the name too lets "phong khach" match a command spoken as
                // "phongkhach", still only as a suffix.
                nameStd = nameStd.replace(" ", "")
                dataCmd = dataCmd.replace(" ", "")
                val dataCmd2 = dataCmd2.replace(" ", "")
                if (dataCmd.contains(nameStd) || dataCmd2.contains(nameStd)) {
                    if (checkRegexBlank(nameStd, dataCmd) || checkRegexBlank(nameStd, dataCmd2)) {
                        listResult.add(i)
                        continue
                    }
                }

            }
        }
        // Starts from the first collected match and replaces it only with a strictly longer name,
        // so among equal lengths the earliest in list order wins.
        if (listResult.isNotEmpty()) {
            result = listResult[0]

            for (e in listResult) {
                var maxRes = ""
                if (result != null) {
                    maxRes = result.deviceName ?: ""
                }
                val data = e.deviceName ?: ""
                if (data.length > maxRes.length) {
                    result = e
                }
            }
        }


        result?.let { item ->
            val deviceToken = item.deviceToken ?: ""
            // Only devices known to the MQTT sync cache with type RegisterDevice are checked.
            // Others are returned unchanged.
            DeviceDataSyncMqtt.getInstance().getDevice(deviceToken)?.let { device ->
                if (device.type == "RegisterDevice") {
                    // An unknown activity state makes the whole lookup return null, so
                    // generateCommand then returns "".
                    val isDeviceActiveNullable = DeviceUtils.isDeviceActive(device)
                        ?: return null
                    // Flags the cached entity itself, which is shared with mListDevice, so
                    // executeCommand later reports it disconnected instead of sending.
                    if (!isDeviceActiveNullable) {
                        //disconnect
                        item.isDisconnected = true
                    }
                }

            }
            // The return inside let exits getDevice, so the trailing null is only reached when no
            // device matched.
            return item
        }
        return null
    }

    //Xử lý check kí tự trắng (khoảng trắng) giữa 2 biến
    private fun checkRegexBlank(subStr: String, origin: String): Boolean {
        //Ex: subStr = "tivi"
        //Ex: origin = Tôi bật tivi

        val strContainSubject = "$subStr " //Nếu 1 là "Tivi 1" nếu 2 là sub "Tivi"
        // fromLiteral treats the name as plain text, so dots or brackets in a device name are not
        // regex syntax.
        val regex = Regex.fromLiteral(strContainSubject)
        val subjectIndexEnd = subStr.length
        // Only the first occurrence of subStr is examined, even if a later one is properly
        // delimited.
        if (origin.indexOf(subStr) < 0) return false

        //Kiểm tra nếu kí tự phía sau là khoảng trống; nằm ở cuối chuỗi thì coi như hợp lệ
        val isMatchedSuccess = if (origin.substring(origin.indexOf(subStr, 0)).length - subStr.length < 1) {
            // The name ends the string, which counts as a valid boundary.
            true
        } else {
            // Takes the name plus the next character and requires that character to be a space.
            // For "bat tivi 1" the slice is "tivi ", which passes; for "bat tivi1" it is "tivi1",
            // which fails. An empty name passes only if origin is empty or starts with a space.
            val str = origin.substring(
                origin.indexOf(subStr),
                origin.indexOf(
                    subStr,
                    0
                ) + (subjectIndexEnd + 1)
            )
            regex.containsMatchIn(str)
        }

        return isMatchedSuccess
    }

    //Xử lý check kí tự bằng 1 tư 1 biến
    private fun checkRegexEqual(str: String): Boolean {
        val strContainSubject = str
        val regex = strContainSubject.toRegex()

        regex.matches(str).let {
            return it
        }
    }

    /**
     * True when the unaccented, lowercased input contains any mode name, or its number-to-text
     * form in either language. A mode with a null or empty name maps to "", which every input
     * contains, so any text is then classed as a scene.
     */
    private fun isSceneType(name: String): Boolean {
        val nameSmall = name.lowercase()
        val list = mListMode?.map {
            StringUtils.unaccent(
                (it.name?.lowercase() ?: "")
            )
        }

        return if (list.isNullOrEmpty()) {
            false
        } else {
            //Case: Name Scene TV 1 or TV one
                for (item in list) {
                    // Example from the case below: a mode named "tv 1" is also tried as its
                    // spelled-out forms, so "tv one" spoken in English still matches.
                    val nameModeNumber = StringUtils.replaceNumToTextVn(item)
                    val nameModeText = StringUtils.replaceNumToTextEn(item)
                    val finalNameSearch = nameSmall
                    val nameScene = StringUtils.unaccent(finalNameSearch)
                    if (nameScene.contains(item)
                        || nameScene.contains(nameModeNumber)
                        || nameScene.contains(nameModeText)
                    ) {
                        return true
                    }
                }

            false
        }
    }

    /**
     * Returns "" when no device is found or its type has no branch, and null for a two-channel
     * VinsmartSwitch1. Otherwise it returns what the chosen generator builds from the full spoken
     * text and the device.
     */
    private fun generateCommand(data: String, dataDevice: String): String? {
        var str: String? = ""
        // dataDevice has the trigger phrase removed, while data keeps it for the generator.
        val device = getDevice(dataDevice) ?: return ""
        if (device.deviceTypeToken == ThingType.IrDevice.type) {
            // A missing ir_type is treated as "", which falls into the else branch and gives no
            // command.
            when (device.configurationGatewayClass?.ir_type ?: "") {
                "AC", "Air Conditioner" -> {
                    mGenerateCommand = IrAirGenerateCommand()
                    str = mGenerateCommand!!.generateCommandAi(data, device)
                }

                "TV" -> {
                    mGenerateCommand = IrTelevisionGenCommand()
                    str = mGenerateCommand!!.generateCommandAi(data, device)
                }

                "FAN" -> {
                    mGenerateCommand = IrFanGenCommand()
                    str = mGenerateCommand!!.generateCommandAi(data, device)
                }

                else -> {
                    str = ""
                }
            }
        } else if (device.deviceTypeToken == ThingType.Curtain1.type || device.deviceTypeToken == ThingType.Curtain1New.type ||
            device.deviceTypeToken == ThingType.Curtain2LayerNew.type || device.deviceTypeToken == ThingType.Curtain2Layer.type
        ) {
            // One generator serves both one- and two-layer curtains; the per-layer fan-out happens
            // in executeCommand.
            mGenerateCommand = CurtainGenerateCommand()
            str = mGenerateCommand!!.generateCommandAi(data, device)
        } else if (device.deviceTypeToken == ThingType.LightPhilips.type || device.deviceTypeToken == ThingType.LightPhilipsZigbee.type
            || device.deviceTypeToken == ThingType.VinsmartRgbController.type
        ) {
            //Light Philips & Vinsmart RGB Controller
            mGenerateCommand = LightPhiLipGenCommand()
            str = mGenerateCommand!!.generateCommandAi(data, device)
        } else if (device.deviceTypeToken == ThingType.VinSmartDimmer.type) {
            //Dimmer
            mGenerateCommand = DimmerGenCommand()
            str = mGenerateCommand!!.generateCommandAi(data, device)
        } else if (device.deviceTypeToken == ThingType.Irobot.type) {
            //Irobot
            mGenerateCommand = IrobotGenCommand()
            str = mGenerateCommand!!.generateCommandAi(data, device)
        } else if (device.deviceTypeToken == ThingType.VirtualDevice.type) {
            //Virtual
            mGenerateCommand = VirtualGenerateCommand()
            str = mGenerateCommand!!.generateCommandAi(data, device)
        }
        else if (device.deviceTypeToken == ThingType.VinsmartSiren.type) {
            //Siren
            mGenerateCommand = SirenGenerateCommand()
            str = mGenerateCommand!!.generateCommandAi(data, device)
        }
        else if (device.deviceTypeToken == ThingType.ValveWaterGeekLink.type) {
            mGenerateCommand = ValveGeekGenCommand()
            str = mGenerateCommand!!.generateCommandAi(data, device)
        }
        else if (device.deviceTypeToken == ThingType.VinsmartSwitch1.type) {
            //Vinsmart  Switch
            if (device.itemChannelLinkClass?.switch1 != null && device.itemChannelLinkClass?.switch2 != null) {
                //Vinsmart Switch 2: no command
                str = null
            } else {
                //Normal Switch
                mGenerateCommand = SwitchGenerateCommand()
                // Reached when at most one of switch1 and switch2 is linked. getChannelName always
                // reads switch1, so a device with only switch2 gets "" as its channel.
                str = mGenerateCommand!!.generateCommandAi(data, device)
            }

        }
        else if (device.deviceTypeToken == ThingType.GoogleHome.type) {
                mGenerateCommand = GoogleHomeGenCommand()
                str = mGenerateCommand!!.generateCommandAi(data, device)
        }
        else if (device.deviceTypeToken == ThingType.SmartPlug.type){
            // SmartPlug, XiaomiPlug and VsmartPlug share one generator but read different link
            // keys in getChannelName.
            mGenerateCommand = SmartPlugGenCommand()
            str = mGenerateCommand!!.generateCommandAi(data, device)
        }else if (device.deviceTypeToken == ThingType.XiaomiPlug.type){
            mGenerateCommand = SmartPlugGenCommand()
            str = mGenerateCommand!!.generateCommandAi(data, device)
        }else if (device.deviceTypeToken == ThingType.VsmartPlug.type){
            mGenerateCommand = SmartPlugGenCommand()
            str = mGenerateCommand!!.generateCommandAi(data, device)
        }else if (device.deviceTypeToken == ThingType.XiaomiGeneric1.type||device.deviceTypeToken == ThingType.XiaomiGeneric2.type
            ||device.deviceTypeToken == ThingType.XiaomiGeneric3.type||device.deviceTypeToken == ThingType.XiaomiGeneric4.type){
            //Check device clean
            if (DeviceUtils.isXiaomiCleanDevice(device)) {
                // Keep this test in sync with the key choice in getChannelName.
                mGenerateCommand = XiaomiCleanGenCommand()
                str = mGenerateCommand!!.generateCommandAi(data, device)
            } else {
                mGenerateCommand = XiaomiGenCommand()
                str = mGenerateCommand!!.generateCommandAi(data, device)
            }

        }else if (device.deviceTypeToken == ThingType.AirPurifier_BA400.type || device.deviceTypeToken == ThingType.AirPurifier_PO600.type|| device.deviceTypeToken == ThingType.AirPurifier_PO800.type){
            mGenerateCommand = AirPurifierGenCommand()
            str = mGenerateCommand!!.generateCommandAi(data, device)
        }

        return str
    }

    /**
     * Only the device service gets its own dispose call; the mode service is just dropped. The
     * LiveData observers are not removed and stay tied to the activity lifecycle.
     */
    override fun dispose() {
        mExecuteDeviceService?.dispose()
        mExecuteDeviceService = null
        mExecuteModeService = null
    }

    /**
     * Language codes passed to setLang; the field starts as LANG_EN.
     */
    companion object {
        const val LANG_VI = "Vi"
        const val LANG_EN = "En"
    }
}
