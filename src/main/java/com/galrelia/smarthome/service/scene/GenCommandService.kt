/*
 * Turns a list of devices into scene Command objects, one or more per device, from a map of device
 * token to stored command JSON. handleDataIfNeedSplit is the entry point: on the fragment's
 * lifecycle scope it moves to Dispatchers.Default. For fewer than 60 devices it builds every
 * command in one pass; otherwise it splits the list into chunks of 10, builds them concurrently
 * and joins the results in order. doCreateListCommand picks a path per device (rule, gateway,
 * two-layer curtain or a per-type branch), and each helper wraps one command implementation class,
 * returning null when the weakly held fragment is gone. The mMode field, set before generation
 * starts, decides who reports: the single pass calls listener.onGenSuccess itself, while in
 * parallel mode only startGenCommandParallel reports, once, with the merged list.
 */
package com.galrelia.smarthome.service.scene

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galrelia.smarthome.service.device.command.AutoCommandImpl
import com.galrelia.smarthome.service.device.command.Curtain2LayerCommandImpl
import com.galrelia.smarthome.service.device.command.CurtainZigbeeCommandImpl
import com.galrelia.smarthome.service.device.command.DimmerCommandImpl
import com.galrelia.smarthome.service.device.command.GoogleCommandImpl
import com.galrelia.smarthome.service.device.command.HomeStatusCommandImpl
import com.galrelia.smarthome.service.device.command.IrAirConditionerCommandImpl
import com.galrelia.smarthome.service.device.command.IrTemplateCommandImpl
import com.galrelia.smarthome.service.device.command.IrTvCommandImpl
import com.galrelia.smarthome.service.device.command.IrobotStatusComandImpl
import com.galrelia.smarthome.service.device.command.LampCommandImpl
import com.galrelia.smarthome.service.device.command.MusicCmdImpl
import com.galrelia.smarthome.service.device.command.SirenCommandImpl
import com.galrelia.smarthome.service.device.command.SmartPlugCommandImpl
import com.galrelia.smarthome.service.device.command.SwitchCommandImpl
import com.galrelia.smarthome.service.device.command.ValveGeekCommandImpl
import com.galrelia.smarthome.service.device.command.VirtualCommandImpl
import com.galrelia.smarthome.service.device.command.VoiceCmdImpl
import com.galrelia.smarthome.service.device.command.VsmartPlugCommandImpl
import com.galrelia.smarthome.service.device.command.XiaomiCleanStatusCommandImpl
import com.galrelia.smarthome.service.device.command.XiaomiGenericCommandImpl
import com.galrelia.smarthome.service.device.command.XiaomiPlugCommandImpl
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.mode.add.ICommandGenerationListener
import com.galrelia.smarthome.utils.LogUtils
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/*
	@Service: GenCommandService
	@Description: handle gen command
*/

class GenCommandService constructor(
        val fragment: Fragment,
        private val mGson: Gson,
        private val mListDevice: List<DeviceEntity>,
        private val mMapCommand: Map<String, String>,
        var listener: ICommandGenerationListener?
) {
    /**
     * Set by handleDataIfNeedSplit before any generation starts and read at the end of
     * doCreateListCommand. While it is MODE_PARALLEL the per-chunk passes stay silent, so the
     * listener fires only once, from startGenCommandParallel.
     */
    private var mMode = MODE_SYNC
    /**
     * Every helper below checks this reference first and returns null when it yields null, so the
     * device contributes no command; the context handed to each command implementation also comes
     * from here.
     */
    private var mFragment: WeakReference<Fragment>? = null

    /**
     * Filled from the constructor's fragment, so the reference itself is never null after
     * construction; only its referent can be cleared.
     */
    init {
        mFragment = WeakReference(fragment)
    }

    /*
    if list size >= MINIMUM_DEVICE_TO_SPLIT, call multiple threads else call 1 thread
    */
    fun handleDataIfNeedSplit(list: MutableList<DeviceEntity>) = fragment.lifecycleScope.launch {
        // coroutineScope keeps the launched job open until all the generation below, including
        // every chunk coroutine, has finished or failed.
        coroutineScope {
            // All work, and therefore the onGenSuccess callback in both paths, runs on a
            // Dispatchers.Default thread, not the main thread; a listener that touches views has
            // to switch threads itself.
            withContext(Dispatchers.Default) {
                // Example: 59 devices take the single-pass branch, while 60 devices go parallel as
                // 6 chunks of 10. An empty list takes the single pass and reports an empty list.
                if (isDataNeedSplit(list.size)) {
                    //start multiple threads to generate list command
                    mMode = MODE_PARALLEL
                    // mMode is assigned first so that each chunk's doCreateListCommand sees
                    // MODE_PARALLEL and skips its own callback; the merged list is reported once
                    // by startGenCommandParallel.
                    startGenCommandParallel(splitData(list))
                } else {
                    //start single thread to generate commands
                    mMode = MODE_SYNC
                    // In this mode doCreateListCommand itself calls onGenSuccess with its result,
                    // and the list it returns is discarded here.
                    doCreateListCommand(list)
                }
            }
        }
    }

    /**
     * Inclusive threshold: a size equal to MINIMUM_DEVICE_TO_SPLIT (60) already counts as large.
     */
    private fun isDataNeedSplit(size: Int): Boolean = size >= MINIMUM_DEVICE_TO_SPLIT

    /*
        split list device to small part
     */
    private fun splitData(list: MutableList<DeviceEntity>): List<List<DeviceEntity>> {
        // Number of full chunks of SIZE_SPLIT_LIST items; for example, 65 devices give 6 full
        // chunks and a remainder of 5.
        val numberOfList = list.size / SIZE_SPLIT_LIST
        val numberOfRemainItem = list.size % SIZE_SPLIT_LIST
        val result = mutableListOf<List<DeviceEntity>>()
        for (i in 0 until numberOfList) {
            // from and to are inclusive index bounds, so chunk 2 covers indices 20 to 29.
            val from = i * SIZE_SPLIT_LIST
            val to = from + SIZE_SPLIT_LIST - 1
            // filterIndexed walks the whole list for each chunk and keeps only the indices in
            // range, so both chunk order and item order follow the input.
            result.add(list.filterIndexed { index, _ -> (from <= index && index <= to) }.toMutableList())
        }
        //so ptu du se lay phan du
        if (numberOfRemainItem > 0) {
            // The last chunk starts right after the full ones. to is list.size, one past the last
            // index, so the inclusive check keeps every remaining item. For 65 devices this is
            // indices 60 to 64, giving 7 chunks in total.
            val from = numberOfList * SIZE_SPLIT_LIST
            val to = list.size
            result.add(list.filterIndexed { index, _ -> (from <= index && index <= to) }.toMutableList())
        }
        LogUtils.d("Size list Split: ${result.size}")
        return result
    }

    /*
        create parallel threads handle generating commands
     */
    private suspend fun startGenCommandParallel(listSplit: List<List<DeviceEntity>>) {
        withContext(Dispatchers.Default) {
            // Each chunk becomes an async child of this scope and may run on its own Default
            // worker. A failure in any child cancels the others and propagates, so the listener is
            // not reached.
            val deferredActions = listSplit.map {
                async { getListCommand(it) }
            }
            // awaitAll returns results in the order of listSplit, so after flatten the commands
            // follow the original device order, chunk by chunk.
            val result = deferredActions.awaitAll().flatten().toMutableList()
            // This is the only callback in parallel mode; if listener is null, the merged list is
            // dropped.
            listener?.onGenSuccess(result)
        }
    }

    /*
        for every part split of original list , generate command
    */
    private suspend fun getListCommand(list: List<DeviceEntity>): MutableList<Command> {
        // Runs one chunk through the same builder as the single pass. Because mMode is
        // MODE_PARALLEL by now, that pass returns its list without notifying the listener.
        return withContext(Dispatchers.Default) { doCreateListCommand(list) }
    }

    /*
    create commands for every device
*/
    private fun doCreateListCommand(deviceEntities: List<DeviceEntity>?): MutableList<Command> {
        // Created fresh on each call, so concurrent chunk passes never write to the same list.
        val resultListCommand: MutableList<Command> = mutableListOf()
        deviceEntities?.forEach { deviceEntity ->
            val token = deviceEntity.deviceToken ?: ""
            // Devices that carry a rule take the automation path whatever their type token is;
            // their stored JSON is read as a whole Command rather than as its values.
            if (deviceEntity.rule != null) {
                val command: Command? = mGson.fromJson(mMapCommand[token], Command::class.java)

                command?.let {
                    // getCmdAuto hands the full stored command and the complete device list to
                    // AutoCommandImpl; a null result, for example once the fragment is gone, drops
                    // the device.
                    val responseCMD = getCmdAuto(device = deviceEntity, old = command)

                    responseCMD?.let {
                        // Only the DELETING zigbee status is carried from the device onto its
                        // generated command; other statuses are not copied. Every branch below
                        // repeats this step.
                        if (deviceEntity.zigbeeStatus == "DELETING") {
                            responseCMD.zigbeeStatus = "DELETING"
                        }

                        resultListCommand.add(it)
                    }
                }
            } else {
                // Devices without a type token produce no command at all.
                val typeToken = deviceEntity.deviceTypeToken ?: ""
                if (typeToken.isNotEmpty()) {
                    // Gateway: only voice and music commands are generated
                    if (typeToken == ThingType.Coordinator.type || typeToken == ThingType.CoordinatorEmber.type) {
                        // The anonymous TypeToken subclass keeps the generic List<Command?> type
                        // at runtime, so Gson builds Command elements instead of generic maps.
                        val type = object : TypeToken<List<Command?>?>() {}.type
                        // Gateways store a JSON array of commands under their token instead of a
                        // single command.
                        val coordinatorCommandList: List<Command?>? = mGson.fromJson(mMapCommand[token], type)
                        if (!coordinatorCommandList.isNullOrEmpty()) {
                            // Null entries in the array are dropped before each command is
                            // examined.
                            coordinatorCommandList.filterNotNull()?.forEach { command ->
                                val commandValues = mGson.fromJson(
                                        mGson.toJson(command.commandValues),
                                        CommandValues::class.java
                                )
                                // value and itemName come from the CommandValues rebuilt by
                                // serialising command.commandValues and parsing it back.
                                val itemNameValue = commandValues.value
                                val itemName = commandValues.itemName
                                // Only the first entry of the device's voice channel list is
                                // matched; an absent or empty list makes the comparison use an
                                // empty string.
                                val itemVoice = deviceEntity.itemChannelLinkClass?.voice?.getOrNull(0) ?: ""

                                // A command's itemName decides its kind. If it equals the voice
                                // item, it becomes a voice command; otherwise it is tested against
                                // the music item. A command that matches neither, or has a null
                                // value, is dropped.
                                if (itemName == itemVoice) {
                                    itemNameValue?.let {
                                        getCmdVoice(deviceEntity, commandValues)?.let {
                                            if (deviceEntity.zigbeeStatus == "DELETING") {
                                                it.zigbeeStatus = "DELETING"
                                            }

                                            resultListCommand.add(it)
                                        }
                                    }
                                } else {
                                    // The same first-entry rule applies to the music channel list.
                                    val itemMusic = deviceEntity.itemChannelLinkClass?.music?.getOrNull(0) ?: ""
                                    if (commandValues.itemName == itemMusic) {
                                        itemNameValue?.let {
                                            getCmdMusic(deviceEntity, commandValues)?.let {
                                                if (deviceEntity.zigbeeStatus == "DELETING") {
                                                    it.zigbeeStatus = "DELETING"
                                                }

                                                resultListCommand.add(it)
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    } else if (typeToken == ThingType.Curtain2Layer.type || typeToken == ThingType.Curtain2LayerNew.type) {
                        val type = object : TypeToken<List<Command?>?>() {}.type
                        // Two-layer curtains also store a JSON array; each entry's position in the
                        // array, not any field, says which layer it drives.
                        val curtain2layerCommandList: List<Command>? = mGson.fromJson(mMapCommand[token], type)
                        if (!curtain2layerCommandList.isNullOrEmpty()) {
                            curtain2layerCommandList.forEachIndexed { i, command ->
                                val commandValues: CommandValues = mGson.fromJson(
                                        mGson.toJson(command.commandValues),
                                        CommandValues::class.java
                                )

                                // Index 0 maps to the key command1 and every later index to
                                // command2, so a three-entry array yields command1, command2,
                                // command2.
                                val responseCMD = getCommandCurtain2Layer(
                                        deviceEntity,
                                        commandValues,
                                        if (i == 0)
                                            "command1"
                                        else
                                            "command2"
                                )

                                responseCMD?.let {
                                    if (deviceEntity.zigbeeStatus == "DELETING") {
                                        responseCMD.zigbeeStatus = "DELETING"
                                    }

                                    resultListCommand.add(it)
                                }
                            }
                        }
                    } else {
                        // All other device types store one command. It is parsed here, and its
                        // values are rebuilt through JSON for the per-type builders.
                        val command: Command? = mGson.fromJson(mMapCommand[token], Command::class.java)

                        command?.let {
                            val commandValues: CommandValues? = mGson.fromJson(
                                    mGson.toJson(command.commandValues),
                                    CommandValues::class.java
                            )
                            // Every named branch below dereferences commandValues with !!, so for
                            // those types the stored command must carry values or a
                            // NullPointerException ends the pass; only the else branch accepts
                            // null values.
                            when (typeToken) {
                                ThingType.IrDevice.type -> {
                                    // IR devices are split further by the gateway configuration's
                                    // ir_type: TV, air conditioner under either of two spellings,
                                    // or a generic template for any other value.
                                    when (deviceEntity.configurationGatewayClass.ir_type) {
                                        "TV" -> {
                                            getCommandIrTv(deviceEntity, commandValues!!)?.let {
                                                if (deviceEntity.zigbeeStatus == "DELETING") {
                                                    it.zigbeeStatus = "DELETING"
                                                }

                                                resultListCommand.add(it)
                                            }
                                        }
                                        "AC", "Air Conditioner" -> {
                                            getCommandIrAir(deviceEntity, commandValues!!)?.let {
                                                if (deviceEntity.zigbeeStatus == "DELETING") {
                                                    it.zigbeeStatus = "DELETING"
                                                }

                                                resultListCommand.add(it)
                                            }
                                        }
                                        else -> {
                                            getCommandIrTemplate(deviceEntity, commandValues!!)?.let {
                                                if (deviceEntity.zigbeeStatus == "DELETING") {
                                                    it.zigbeeStatus = "DELETING"
                                                }

                                                resultListCommand.add(it)
                                            }
                                        }
                                    }
                                }

                                // Three lamp-like types share LampCommandImpl.
                                ThingType.LightPhilipsZigbee.type,
                                ThingType.LightPhilips.type,
                                ThingType.VinsmartRgbController.type -> {
                                    getCommandLamp(deviceEntity, commandValues!!)?.let {
                                        if (deviceEntity.zigbeeStatus == "DELETING") {
                                            it.zigbeeStatus = "DELETING"
                                        }

                                        resultListCommand.add(it)
                                    }
                                }

                                // Virtual devices are built with access to the whole device list,
                                // see getCommandVirtual.
                                ThingType.VirtualDevice.type -> {
                                    getCommandVirtual(deviceEntity, commandValues!!)?.let {
                                        if (deviceEntity.zigbeeStatus == "DELETING") {
                                            it.zigbeeStatus = "DELETING"
                                        }

                                        resultListCommand.add(it)
                                    }
                                }

                                // Single-layer curtains, both the old and the new type, share
                                // CurtainZigbeeCommandImpl.
                                ThingType.Curtain1.type, ThingType.Curtain1New.type -> {
                                    getCommandCurtain(deviceEntity, commandValues!!)?.let {
                                        if (deviceEntity.zigbeeStatus == "DELETING") {
                                            it.zigbeeStatus = "DELETING"
                                        }

                                        resultListCommand.add(it)
                                    }
                                }

                                ThingType.AreaStatus.type -> {
                                    getCommandHomeStatus(deviceEntity, commandValues!!)?.let {
                                        if (deviceEntity.zigbeeStatus == "DELETING") {
                                            it.zigbeeStatus = "DELETING"
                                        }

                                        resultListCommand.add(it)
                                    }
                                }

                                ThingType.Irobot.type -> {
                                    getCommandIrobotStatus(deviceEntity, commandValues!!)?.let {
                                        if (deviceEntity.zigbeeStatus == "DELETING") {
                                            it.zigbeeStatus = "DELETING"
                                        }

                                        resultListCommand.add(it)
                                    }
                                }

                                ThingType.GoogleHome.type -> {
                                    getCmdGoogleHome(deviceEntity, commandValues!!)?.let {
                                        if (deviceEntity.zigbeeStatus == "DELETING") {
                                            it.zigbeeStatus = "DELETING"
                                        }

                                        resultListCommand.add(it)
                                    }
                                }

                                ThingType.SmartPlug.type -> {
                                    getCmdSmartPlug(deviceEntity, commandValues!!)?.let {
                                        if (deviceEntity.zigbeeStatus == "DELETING") {
                                            it.zigbeeStatus = "DELETING"
                                        }

                                        resultListCommand.add(it)
                                    }
                                }

                                ThingType.XiaomiPlug.type -> {
                                    getCmdXiaomiPlug(deviceEntity, commandValues!!)?.let {
                                        if (deviceEntity.zigbeeStatus == "DELETING") {
                                            it.zigbeeStatus = "DELETING"
                                        }

                                        resultListCommand.add(it)
                                    }
                                }

                                ThingType.VsmartPlug.type -> {
                                    getCmdVsmartPlug(deviceEntity, commandValues!!)?.let {
                                        if (deviceEntity.zigbeeStatus == "DELETING") {
                                            it.zigbeeStatus = "DELETING"
                                        }

                                        resultListCommand.add(it)
                                    }
                                }

                                ThingType.ValveWaterGeekLink.type -> {
                                    getCmdValveGeek(deviceEntity, commandValues!!)?.let {
                                        if (deviceEntity.zigbeeStatus == "DELETING") {
                                            it.zigbeeStatus = "DELETING"
                                        }

                                        resultListCommand.add(it)
                                    }
                                }

                                ThingType.VinsmartSiren.type -> {
                                    getCmdSiren(deviceEntity, commandValues!!)?.let {
                                        if (deviceEntity.zigbeeStatus == "DELETING") {
                                            it.zigbeeStatus = "DELETING"
                                        }

                                        resultListCommand.add(it)
                                    }
                                }

                                ThingType.VinSmartDimmer.type -> {
                                    getCmdDimmer(deviceEntity, commandValues!!)?.let {
                                        if (deviceEntity.zigbeeStatus == "DELETING") {
                                            it.zigbeeStatus = "DELETING"
                                        }

                                        resultListCommand.add(it)
                                    }
                                }

                                // Four Xiaomi generic types share one branch;
                                // DeviceUtils.isXiaomiCleanDevice picks the clean-status builder
                                // over the generic one.
                                ThingType.XiaomiGeneric1.type,
                                ThingType.XiaomiGeneric2.type,
                                ThingType.XiaomiGeneric3.type,
                                ThingType.XiaomiGeneric4.type -> {
                                    if (DeviceUtils.isXiaomiCleanDevice(deviceEntity)) {
                                        getCommandXiaomiCleanStatus(deviceEntity, commandValues!!)?.let {
                                            if (deviceEntity.zigbeeStatus == "DELETING") {
                                                it.zigbeeStatus = "DELETING"
                                            }

                                            resultListCommand.add(it)
                                        }
                                    } else {
                                        getCmdXiaomiGeneric(deviceEntity, commandValues!!)?.let {
                                            if (deviceEntity.zigbeeStatus == "DELETING") {
                                                it.zigbeeStatus = "DELETING"
                                            }

                                            resultListCommand.add(it)
                                        }
                                    }
                                }

                                else -> {
                                    // Fallback for types without a dedicated builder. If the
                                    // stored command has no values, new CommandValues are made
                                    // with the token as third argument. Either way, value becomes
                                    // ON when the device's isChoose is set and OFF otherwise.
                                    val cmd = (commandValues ?: CommandValues("", "", token)).apply {
                                        value = if (deviceEntity.isChoose) "ON" else "OFF"
                                    }

                                    // Unlike the other branches, this one updates the parsed
                                    // command object itself and adds it, with no builder and no
                                    // fragment check.
                                    command.commandValues = cmd

                                    if (deviceEntity.zigbeeStatus == "DELETING") {
                                        command.zigbeeStatus = "DELETING"
                                    }

                                    resultListCommand.add(command)
                                }
                            }
                        }
                    }
                }
            }
        }
        // Single-pass mode reports from here; in parallel mode each chunk returns silently and its
        // list is merged by startGenCommandParallel.
        if (mMode == MODE_SYNC) {
            listener?.onGenSuccess(resultListCommand)
        }

        return resultListCommand
    }

    /*
   * @Function getCommandLamp
   * @Description: create CMD lamp
   * */
    private fun getCommandLamp(deviceEntity: DeviceEntity, old: CommandValues): Command? {
        // Like every helper below, returns null when the fragment is gone, which makes
        // doCreateListCommand skip the device; otherwise the fragment's context is passed to the
        // command implementation.
        if (mFragment?.get() == null) return null
        return LampCommandImpl(old).getCommand(mFragment?.get()?.context, deviceEntity = deviceEntity)
    }

    /*
   * @Function getCommandIrAir
   * @Description: create CMD IR Air Conditioner
   * */
    private fun getCommandIrAir(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment?.get() == null) return null
        // The IR builders get mListDevice.toMutableList(), a new list holding the whole device
        // list, not only the current chunk.
        return IrAirConditionerCommandImpl(old, mListDevice.toMutableList()).getCommand(mFragment?.get()?.context, deviceEntity = device)
    }

    /*
   * @Function getCommandIrTV
   * @Description: create CMD IR TV
   * */
    private fun getCommandIrTv(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment?.get() == null) return null
        // Chosen when ir_type is exactly TV.
        return IrTvCommandImpl(old, mListDevice.toMutableList()).getCommand(mFragment?.get()?.context, deviceEntity = device)
    }

    /*
   * @Function getCommandIrTemplate
   * @Description: create CMD IR Template
   * */
    private fun getCommandIrTemplate(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment?.get() == null) return null
        // Used for any ir_type other than TV, AC or Air Conditioner.
        return IrTemplateCommandImpl(old, mListDevice.toMutableList()).getCommand(mFragment?.get()?.context, deviceEntity = device)
    }

    /*
   * @Function getCommandCurtain
   * @Description: create CMD Curtain
   * */
    private fun getCommandCurtain(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment?.get() == null) return null
        return CurtainZigbeeCommandImpl(old).getCommand(mFragment?.get()?.context, deviceEntity = device)
    }

    /*
   * @Function getCommandCurtain2Layer
   * @Description: create CMD Curtain 2 Layer
   * */
    private fun getCommandCurtain2Layer(device: DeviceEntity, old: CommandValues, commandKey: String): Command? {
        if (mFragment?.get() == null) return null
        // commandKey is command1 or command2, chosen by the entry's position in the stored array.
        return Curtain2LayerCommandImpl(old, commandKey).getCommand(mFragment?.get()?.context, deviceEntity = device)
    }

    /*
   * @Function getCommandSwitch
   * @Description: create CMD Switch
   * */
    private fun getCommandSwitch(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment?.get() == null) return null
        return SwitchCommandImpl(old).getCommand(mFragment?.get()?.context, deviceEntity = device)
    }

    /*
   * @Function getCommandVirtual
   * @Description: create CMD Virtual
   * */
    private fun getCommandVirtual(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment?.get() == null) return null
        // VirtualCommandImpl receives mListDevice itself, not a new list as the IR builders do.
        return VirtualCommandImpl(old, mListDevice).getCommand(mFragment?.get()?.context, deviceEntity = device)
    }

    /*
   * @Function getCommandHomeStatus
   * @Description: create CMD Home Status
   * */
    private fun getCommandHomeStatus(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment?.get() == null) return null
        return HomeStatusCommandImpl(old).getCommand(mFragment?.get()?.context, deviceEntity = device)
    }

    /*
    * @Function getCommandIrobotStatus
    * @Description: create CMD Irobot
    * */
    private fun getCommandIrobotStatus(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment?.get() == null) return null
        return IrobotStatusComandImpl(old).getCommand(mFragment?.get()?.context, deviceEntity = device)
    }

    /*
    * @Function getCommandXiaomiCleanStatus
    * @Description: create CMD Xiaomi clean device
    * */
    private fun getCommandXiaomiCleanStatus(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment?.get() == null) return null
        // Chosen over getCmdXiaomiGeneric only when DeviceUtils.isXiaomiCleanDevice returns true
        // for the device.
        return XiaomiCleanStatusCommandImpl(old).getCommand(mFragment?.get()?.context, deviceEntity = device)
    }

    /*
   * @Function getCmdVoice
   * @Description: create CMD Voice
   * */
    private fun getCmdVoice(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment?.get() == null) return null
        // Reached only for gateway commands whose itemName equals the device's first voice item
        // and whose value is non-null.
        return VoiceCmdImpl(old).getCommand(mFragment?.get()?.context, deviceEntity = device)
    }

    /*
   * @Function getCmdMusic
   * @Description: create CMD Music
   * */
    private fun getCmdMusic(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment?.get() == null) return null
        // Reached only for gateway commands that failed the voice match, whose itemName equals the
        // first music item and whose value is non-null.
        return MusicCmdImpl(old).getCommand(mFragment?.get()?.context, deviceEntity = device)
    }

    /*
   * @Function getCmdAuto
   * @Description: create CMD rule
   * */
    private fun getCmdAuto(device: DeviceEntity, old: Command): Command? {
        if (mFragment?.get() == null) return null
        // The only builder given a whole Command instead of CommandValues; it also receives
        // mListDevice directly.
        return AutoCommandImpl(old, mListDevice).getCommand(mFragment?.get()?.context, deviceEntity = device)
    }

    /*
   * @Function getCmdGoogleHome
   * @Description: create CMD GoogleHome
   * */
    private fun getCmdGoogleHome(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment?.get() == null) return null
        return GoogleCommandImpl(old).getCommand(mFragment?.get()?.context, deviceEntity = device)
    }

    /*
    * @Function getCmdSmartPlug
    * @Description: create CMD SmartPlug
    * */
    private fun getCmdSmartPlug(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment?.get() == null) return null
        return SmartPlugCommandImpl(old).getCommand(mFragment?.get()?.context, deviceEntity = device)
    }

    /*
    * @Function getCmdXiaomiPlug
    * @Description: create CMD XiaomiPlug
    * */
    private fun getCmdXiaomiPlug(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment?.get() == null) return null
        return XiaomiPlugCommandImpl(old).getCommand(mFragment?.get()?.context, deviceEntity = device)
    }

    /*
    * @Function getCmdVsmartPlug
    * @Description: create CMD VsmartPlug
    * */
    private fun getCmdVsmartPlug(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment?.get() == null) return null
        return VsmartPlugCommandImpl(old).getCommand(mFragment?.get()?.context, deviceEntity = device)
    }

    /*
    * @Function getCmdXiaomiGeneric
    * @Description: create CMD XiaomiGeneric
    * */
    private fun getCmdXiaomiGeneric(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment?.get() == null) return null
        return XiaomiGenericCommandImpl(old).getCommand(mFragment?.get()?.context, deviceEntity = device)
    }

    /*
    * @Function getCmdValveGeek
    * @Description: create CMD ValveGeek
    * */
    private fun getCmdValveGeek(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment?.get() == null) return null
        return ValveGeekCommandImpl(old).getCommand(mFragment?.get()?.context, deviceEntity = device)
    }

    /*
    * @Function getCmdSiren
    * @Description: create CMD Siren
    * */
    private fun getCmdSiren(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment?.get() == null) return null
        return SirenCommandImpl(old).getCommand(mFragment?.get()?.context, deviceEntity = device)
    }

    /*
    * @Function getCmdDimmer
    * @Description: create CMD Dimmer
    * */
    private fun getCmdDimmer(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment?.get() == null) return null
        return DimmerCommandImpl(old).getCommand(mFragment?.get()?.context, deviceEntity = device)
    }

    /**
     * SIZE_SPLIT_LIST is the chunk length and MINIMUM_DEVICE_TO_SPLIT the device count at which
     * splitting starts: 60 devices give 6 chunks, and 61 give 7 with a last chunk of one.
     */
    companion object {
        // split list device to ... small part
        private const val SIZE_SPLIT_LIST = 10
        /**
         * The two mode values only need to differ; they are compared through mMode and never used
         * as numbers.
         */
        private const val MODE_SYNC = 1
        private const val MODE_PARALLEL = 2
        private const val MINIMUM_DEVICE_TO_SPLIT = 60
    }
}
