/*
 * Builds, on a background thread, the list of scene commands for a list of devices. Each device's
 * saved command JSON is looked up in mMapCommand by device token, and a command implementation
 * chosen from the device's rule or type token rebuilds it. doInBackground sorts each device into a
 * branch: rule devices go through the automation implementation, coordinators turn a JSON list
 * into voice and music commands, two-layer curtains give one command per list entry, and every
 * other type gives at most one command. Each private helper returns null once the fragment has
 * been garbage-collected; otherwise it hands the fragment's context to its implementation. The
 * listener is called from doInBackground, so it runs on the worker thread, before onPostExecute.
 */
package com.galrelia.smarthome.ui.mode.add

import android.os.AsyncTask
import androidx.fragment.app.Fragment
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
import java.lang.ref.WeakReference

/**
 * mListDevice is the full device list that the IR, virtual and automation implementations receive.
 * mMapCommand maps a device token to saved JSON. That JSON is parsed as a single Command for most
 * devices and as a list of Command for coordinator and two-layer curtain devices. listener is a
 * mutable property, so it can be replaced or cleared while the task runs.
 */
class GenerateDeviceCommand(
    fragment: Fragment,
    private val mGson: Gson,
    private val mListDevice: List<DeviceEntity>,
    private val mMapCommand: Map<String, String>,
    var listener: ICommandGenerationListener?,
) : AsyncTask<List<DeviceEntity>, Void, List<Command>>() {

    /**
     * The fragment is held weakly, so a running task does not keep it alive. Each helper below
     * checks it, and a null referent makes that device yield no command.
     */
    private val mFragment = WeakReference(fragment)

    /**
     * Only params[0] is iterated; mListDevice is used only as lookup data for some
     * implementations. A null params[0] still notifies the listener, with an empty list. Devices
     * whose branch builds nothing are dropped silently, so the result can be shorter than the
     * input, and coordinator or two-layer curtain devices can add several entries each.
     */
    override fun doInBackground(vararg params: List<DeviceEntity>?): List<Command> {
        val commandList = ArrayList<Command>()
        if (params[0] == null) {
            listener?.onGenSuccess(commandList)
            return commandList
        }
        val deviceList = params[0]!!
        deviceList.forEachIndexed { index, device ->
            val deviceToken = device.getDeviceToken() ?: ""

            // A non-null rule takes precedence over the type token. The whole parsed Command, not
            // just its values, goes to the automation implementation.
            if (device.rule != null) {
                val command = mGson.fromJson(mMapCommand[deviceToken], Command::class.java)
                command?.let {
                    getCmdAuto(device, it)?.let { cmd ->
                        commandList.add(cmd)
                    }
                }
                // This is the forEachIndexed form of continue: it ends the current device's
                // iteration and moves on to the next device.
                return@forEachIndexed
            }

            val deviceTypeToken = device.deviceTypeToken ?: ""
            // With no rule and no type token, a device gets no command at all.
            if (deviceTypeToken.isEmpty()) return@forEachIndexed

            if (deviceTypeToken == ThingType.Coordinator.type || deviceTypeToken == ThingType.CoordinatorEmber.type) {
                // The anonymous TypeToken subclass keeps the generic List<Command> type at
                // runtime, so Gson can build Command elements instead of raw maps.
                val typeTokenList = object : TypeToken<List<Command>>() {}.type
                val commandList1 =
                    mGson.fromJson(mMapCommand[deviceToken], typeTokenList) as List<Command?>?
                if (commandList1 != null && commandList1.isNotEmpty()) {

                    // Null entries in the parsed JSON array are dropped before matching.
                    for (command in commandList1.filterNotNull()) {
                        // Serialising commandValues and parsing it back yields a separate
                        // CommandValues instance, which is then handed to the command
                        // implementation.
                        val values =
                            mGson.fromJson(mGson.toJson(command.commandValues), CommandValues::class.java)
                        val stateCommand = values.value
                        val nameCommand = values.itemName
                        val voice = device.itemChannelLinkClass?.voice?.getOrNull(0) ?: ""
                        // An entry is matched against the device's first voice item name before
                        // its first music item name. A voice match ends the entry through
                        // continue, so it can never also produce a music command. For example, an
                        // itemName equal to both names yields only a voice command. Entries that
                        // match neither name, or whose value is null, are dropped.
                        if (nameCommand == voice) {
                            stateCommand?.let { getCmdVoice(device, values)?.let { commandList.add(it) } }
                            continue
                        }
                        val music = device.itemChannelLinkClass?.music?.getOrNull(0) ?: ""
                        if (nameCommand == music) {
                            stateCommand?.let { getCmdMusic(device, values)?.let { cmd -> commandList.add(cmd) } }
                        }
                    }
                }
            } else if (deviceTypeToken == ThingType.Curtain2Layer.type || deviceTypeToken == ThingType.Curtain2LayerNew.type) {
                val typeToken = object : TypeToken<List<Command>>() {}.type
                // Each entry of the list becomes its own command, in list order.
                val commandList2 = mGson.fromJson(mMapCommand[deviceToken], typeToken) as List<Command>?
                if (commandList2 != null && commandList2.isNotEmpty()) {
                    commandList2.forEachIndexed { i, command ->
                        val values =
                            mGson.fromJson(mGson.toJson(command.commandValues), CommandValues::class.java)
                        // The layer name follows the entry's position in commandList2: the first
                        // entry gets "command1" and every later one "command2".
                        getCommandCurtain2Layer(device, values, if (i == 0) "command1" else "command2")
                            ?.let { commandList.add(it) }
                    }
                }
            } else {
                // All remaining types store a single Command. When no JSON is saved under the
                // device's token, nothing is added for it.
                val command = mGson.fromJson(mMapCommand[deviceToken], Command::class.java)
                if (command != null) {
                    var values = mGson.fromJson(mGson.toJson(command.commandValues), CommandValues::class.java)
                    if (deviceTypeToken == ThingType.IrDevice.type) {
                        // Only "Air Conditioner" and "AC" select the air conditioner builder, and
                        // only "TV" selects the TV builder. Any other ir_type value falls through
                        // to the template builder.
                        when (device.configurationGatewayClass!!.ir_type) {
                            "Air Conditioner", "AC" -> getCommandIrAir(device, values)?.let { commandList.add(it) }
                            "TV" -> getCommandIrTv(device, values)?.let { commandList.add(it) }
                            else -> getCommandIrTemplate(device, values)?.let { commandList.add(it) }
                        }
                    } else if (deviceTypeToken == ThingType.LightPhilipsZigbee.type
                        || deviceTypeToken == ThingType.LightPhilips.type
                        || deviceTypeToken == ThingType.VinsmartRgbController.type
                    ) {
                        getCommandLamp(device, values)?.let { commandList.add(it) }
                    } else if (deviceTypeToken == ThingType.VirtualDevice.type) {
                        getCommandVirtual(device, values)?.let { commandList.add(it) }
                    } else if (deviceTypeToken == ThingType.Curtain1.type || deviceTypeToken == ThingType.Curtain1New.type) {
                        getCommandCurtain(device, values)?.let { commandList.add(it) }
                    } else if (deviceTypeToken == ThingType.AreaStatus.type) {
                        getCommandHomeStatus(device, values)?.let { commandList.add(it) }
                    } else if (deviceTypeToken == ThingType.Irobot.type) {
                        getCommandIrobotStatus(device, values)?.let { commandList.add(it) }
                    } else if (deviceTypeToken == ThingType.GoogleHome.type) {
                        getCmdGoogleHome(device, values)?.let { commandList.add(it) }
                    } else if (deviceTypeToken == ThingType.SmartPlug.type) {
                        getCmdSmartPlug(device, values)?.let { commandList.add(it) }
                    } else if (deviceTypeToken == ThingType.XiaomiPlug.type) {
                        getCmdXiaomiPlug(device, values)?.let { commandList.add(it) }
                    } else if (deviceTypeToken == ThingType.VsmartPlug.type) {
                        getCmdVsmartPlug(device, values)?.let { commandList.add(it) }
                    } else if (deviceTypeToken == ThingType.ValveWaterGeekLink.type) {
                        getCmdValveGeek(device, values)?.let { commandList.add(it) }
                    } else if (deviceTypeToken == ThingType.VinsmartSiren.type) {
                        getCmdSiren(device, values)?.let { commandList.add(it) }
                    } else if (deviceTypeToken == ThingType.VinSmartDimmer.type) {
                        getCmdDimmer(device, values)?.let { commandList.add(it) }
                    } else if (deviceTypeToken == ThingType.XiaomiGeneric1.type
                        || deviceTypeToken == ThingType.XiaomiGeneric2.type
                        || deviceTypeToken == ThingType.XiaomiGeneric3.type
                        || deviceTypeToken == ThingType.XiaomiGeneric4.type) {
                        // The four generic Xiaomi types share one branch. DeviceUtils decides
                        // whether a device takes the clean-status builder or the generic one.
                        if (DeviceUtils.isXiaomiCleanDevice(device)) {
                            getCommandXiaomiCleanStatus(device, values)?.let { commandList.add(it) }
                        } else {
                            getCmdXiaomiGeneric(device, values)?.let { commandList.add(it) }
                        }
                    } else {
                        // This is the fallback for every type token not listed above. It reuses
                        // the parsed Command itself and only rewrites its values. A missing
                        // commandValues is replaced by a new CommandValues that carries the device
                        // token.
                        if (values == null) {
                            values = CommandValues("", "", deviceToken)
                        }
                        // The value comes only from the device's isChoose flag. For example,
                        // isChoose true gives "ON" and false gives "OFF", whatever value the saved
                        // JSON held.
                        values.value = if (device.isChoose) {
                            "ON"
                        } else {
                            "OFF"
                        }
                        command.commandValues = values
                        commandList.add(command)
                    }
                }
            }
        }
        // The listener receives the same list object that is returned as the task's result.
        listener?.onGenSuccess(commandList)
        return commandList
    }

    /**
     * Each helper below follows the same pattern: it returns null when the fragment is gone,
     * otherwise it builds the implementation from the old values and asks it for a Command using
     * the fragment's context.
     */
    private fun getCommandLamp(deviceEntity: DeviceEntity, old: CommandValues): Command? {
        if (mFragment.get() == null)
            return null
        return LampCommandImpl(old).getCommand(mFragment.get()?.context, deviceEntity)
    }

    private fun getCommandIrAir(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment.get() == null)
            return null
        // toMutableList gives the IR implementations their own copy of the device list, so
        // anything they do to that list does not touch mListDevice.
        return IrAirConditionerCommandImpl(old, mListDevice.toMutableList()).getCommand(mFragment.get()?.context, device)
    }

    private fun getCommandIrTv(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment.get() == null)
            return null
        return IrTvCommandImpl(old, mListDevice.toMutableList()).getCommand(mFragment.get()?.context, device)
    }

    private fun getCommandIrTemplate(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment.get() == null)
            return null
        return IrTemplateCommandImpl(old, mListDevice.toMutableList()).getCommand(mFragment.get()?.context, device)
    }

    private fun getCommandCurtain(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment.get() == null)
            return null
        return CurtainZigbeeCommandImpl(old).getCommand(mFragment.get()?.context, device)
    }

    /**
     * commandName is the layer label chosen by the caller from the entry's position. It is passed
     * unchanged to the two-layer curtain implementation.
     */
    private fun getCommandCurtain2Layer(device: DeviceEntity, old: CommandValues, commandName: String): Command? {
        if (mFragment.get() == null)
            return null
        return Curtain2LayerCommandImpl(old, commandName).getCommand(mFragment.get()?.context, device)
    }

    private fun getCommandSwitch(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment.get() == null)
            return null
        return SwitchCommandImpl(old).getCommand(mFragment.get()?.context, device)
    }

    private fun getCommandVirtual(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment.get() == null)
            return null
        // Unlike the IR helpers, this passes mListDevice itself rather than a copy.
        return VirtualCommandImpl(old, mListDevice).getCommand(mFragment.get()?.context, device)
    }

    private fun getCommandHomeStatus(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment.get() == null)
            return null
        return HomeStatusCommandImpl(old).getCommand(mFragment.get()?.context, device)
    }

    private fun getCommandIrobotStatus(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment.get() == null)
            return null
        return IrobotStatusComandImpl(old).getCommand(mFragment.get()?.context, device)
    }

    private fun getCommandXiaomiCleanStatus(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment.get() == null)
            return null
        return XiaomiCleanStatusCommandImpl(old).getCommand(mFragment.get()?.context, device)
    }

    private fun getCmdVoice(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment.get() == null)
            return null
        return VoiceCmdImpl(old).getCommand(mFragment.get()?.context, device)
    }

    private fun getCmdMusic(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment.get() == null)
            return null
        return MusicCmdImpl(old).getCommand(mFragment.get()?.context, device)
    }

    /**
     * This takes the whole old Command instead of CommandValues, because rule devices skip the
     * commandValues conversion. It also passes mListDevice itself.
     */
    private fun getCmdAuto(device: DeviceEntity, old: Command): Command? {
        if (mFragment.get() == null)
            return null
        return AutoCommandImpl(old, mListDevice).getCommand(mFragment.get()?.context, device)
    }

    private fun getCmdGoogleHome(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment.get() == null)
            return null
        return GoogleCommandImpl(old).getCommand(mFragment.get()?.context, device)
    }

    private fun getCmdSmartPlug(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment.get() == null)
            return null
        return SmartPlugCommandImpl(old).getCommand(mFragment.get()?.context, device)
    }

    private fun getCmdXiaomiPlug(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment.get() == null)
            return null
        return XiaomiPlugCommandImpl(old).getCommand(mFragment.get()?.context, device)
    }

    private fun getCmdVsmartPlug(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment.get() == null)
            return null
        return VsmartPlugCommandImpl(old).getCommand(mFragment.get()?.context, device)
    }

    private fun getCmdXiaomiGeneric(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment.get() == null)
            return null
        return XiaomiGenericCommandImpl(old).getCommand(mFragment.get()?.context, device)
    }

    private fun getCmdValveGeek(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment.get() == null)
            return null
        return ValveGeekCommandImpl(old).getCommand(mFragment.get()?.context, device)
    }

    private fun getCmdSiren(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment.get() == null)
            return null
        return SirenCommandImpl(old).getCommand(mFragment.get()?.context, device)
    }

    /**
     * The dimmer receives the converted CommandValues, in the same way as the other single-command
     * types.
     */
    private fun getCmdDimmer(device: DeviceEntity, old: CommandValues): Command? {
        if (mFragment.get() == null)
            return null
        return DimmerCommandImpl(old).getCommand(mFragment.get()?.context, device)
    }
}
