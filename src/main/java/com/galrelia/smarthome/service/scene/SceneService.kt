/*
 * Keeps a caller-owned map from device token to serialized scene command JSON in step with each
 * device's selected state, and opens the editing fragment for a device. handleDeviceModeClick and
 * updateCommandDevice dispatch on deviceTypeToken to private handlers. Most handlers first call
 * the matching updateCommand method, which reads the token's JSON through getCommand, converts its
 * commandValues with getCommandValues, sets value from the on/off flag and writes the reserialized
 * command back into the map. The handler then parses the entry it just wrote and adds an editor
 * fragment into R.id.content. Two-layer curtains and the sound device store a JSON list of
 * commands under one token instead of a single command.
 */
package com.galrelia.smarthome.service.scene

import android.content.Context
import android.text.TextUtils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.mukesh.R
import com.galrelia.smarthome.service.device.AirService
import com.galrelia.smarthome.service.device.AutomationService
import com.galrelia.smarthome.service.device.TelevisionService
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.IrDeviceControlRequest
import com.galrelia.smarthome.service.model.device.air.AirConditionerInfo
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.curtain.CurtainOneLayerCreateFragment
import com.galrelia.smarthome.ui.device.curtain.CurtainTwoLayerCreateFragment
import com.galrelia.smarthome.ui.device.ir.airconditioner.IrAirCreateFragment
import com.galrelia.smarthome.ui.device.ir.television.IrTvCreateFragment
import com.galrelia.smarthome.ui.device.lamp.DimmerCreateFragment
import com.galrelia.smarthome.ui.device.lamp.LampCreateFragment
import com.galrelia.smarthome.ui.device.other.IrobotCreateFragment
import com.galrelia.smarthome.ui.device.other.XiaomiCleanCreateFragment
import com.galrelia.smarthome.ui.device.template.GoogleHomeCreateFragment
import com.galrelia.smarthome.ui.device.template.SirentCreateFragment
import com.galrelia.smarthome.ui.device.template.SmartPlugCreateFragment
import com.galrelia.smarthome.ui.device.template.SwitchCreateFragment
import com.galrelia.smarthome.ui.device.template.ValveGeekCreateFragment
import com.galrelia.smarthome.ui.device.template.VirtualCreateFragment
import com.galrelia.smarthome.ui.device.template.VsmartPlugCreateFragment
import com.galrelia.smarthome.ui.device.template.xiaomi.XiaomiGenericCreateFragment
import com.galrelia.smarthome.ui.device.template.xiaomi.XiaomiPlugCreateFragment
import com.galrelia.smarthome.ui.mode.sound.SoundPlugFragment
import com.galrelia.smarthome.ui.mode.status.HomeStatusFragment
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils

import java.lang.ref.WeakReference
import java.lang.reflect.Type

/**
 * The fragment is used only to reach its FragmentManager during construction. The map is stored by
 * reference and changed in place, so the caller that passed it in sees every update.
 */
class SceneService(fragment: Fragment, private val mMapCommand: HashMap<String, String>) {
    /**
     * Held weakly and read only in init.
     */
    private var mWeakFragment: WeakReference<Fragment>? = null
    /**
     * Captured once in init. Every handler dereferences it with !!, so a fragment that had no
     * FragmentManager at construction makes each editor-opening call fail there.
     */
    private var mFm: FragmentManager? = null
    /**
     * Assigned in init and never reassigned, so the !! uses below hold after construction.
     */
    private var mGson: Gson? = null

    init {
        mGson = Gson()
        mWeakFragment = WeakReference(fragment)
        mFm = mWeakFragment?.get()?.fragmentManager
    }

    /**
     * Opens the editor for a tapped device. Types not listed here do nothing. An IrDevice opens an
     * editor only when its ir_type is "AC" or "Air Conditioner". Only NullPointerException is
     * caught and logged, so other exceptions reach the caller, such as a Gson parse error in a
     * handler.
     */
    fun handleDeviceModeClick(deviceEntity: DeviceEntity?) {
        if (deviceEntity == null) return
        try {
            when (deviceEntity.deviceTypeToken) {
                ThingType.IrDevice.type -> {
                    when (deviceEntity.configurationGatewayClass.ir_type) {
                        "AC", "Air Conditioner" -> {
                            handleIrAirClick(deviceEntity)
                        }
                    }
                }
                ThingType.Curtain1.type,
                ThingType.Curtain1New.type -> {
                    handleCurtainClick(deviceEntity)
                }
                ThingType.LightPhilips.type,
                ThingType.LightPhilipsZigbee.type,
                ThingType.VinsmartRgbController.type -> {
                    handleLampClick(deviceEntity)
                }
                ThingType.VirtualDevice.type -> {
                    handleVirtualClick(deviceEntity)
                }
                ThingType.AreaStatus.type -> {
                    handleHomeStatusClick(deviceEntity)
                }
                ThingType.Coordinator.type,
                ThingType.CoordinatorEmber.type -> {
                    handleSoundDeviceClick(deviceEntity)
                }
                ThingType.GoogleHome.type -> {
                    handleGoogleDeviceClick(deviceEntity)
                }
                ThingType.SmartPlug.type,
                ThingType.XiaomiPlug.type,
                ThingType.VsmartPlug.type -> {
                    handleSmartPlugClick(deviceEntity)
                }
                ThingType.XiaomiGeneric1.type,
                ThingType.XiaomiGeneric2.type,
                ThingType.XiaomiGeneric3.type,
                ThingType.XiaomiGeneric4.type -> {
                    // The four generic types split on DeviceUtils.isXiaomiCleanDevice. The clean
                    // editor opens without first rewriting the command.
                    if (DeviceUtils.isXiaomiCleanDevice(deviceEntity)) {
                        handleXiaomiCleanClick(deviceEntity)
                    } else {
                        handleXiaomiGenericClick(deviceEntity)
                    }
                }
                ThingType.ValveWaterGeekLink.type -> {
                    handleValveGeekClick(deviceEntity)
                }
                ThingType.VinsmartSiren.type -> {
                    handleSirentDeviceClick(deviceEntity)
                }
                ThingType.Curtain2Layer.type,
                ThingType.Curtain2LayerNew.type -> {
                    handleCurtain2Click(deviceEntity)
                }
                ThingType.VinSmartDimmer.type -> {
                    handleDimmerClick(deviceEntity)
                }
                ThingType.Irobot.type -> {
                    handleIrobotClick(deviceEntity)
                }
            }
        }catch (e: NullPointerException) {
            // An exception raised after an update, for example from mFm!!, leaves the rewritten
            // command in the map even though no editor opened.
            LogUtils.d(e.message)
        }
    }

    /**
     * Rewrites the stored command from the device's isChoose flag without opening any UI. It
     * covers the types handled by handleDeviceModeClick except AreaStatus, the coordinators and
     * Irobot, and it adds the TV infrared type and Airconditioner.
     */
    fun updateCommandDevice(deviceEntity: DeviceEntity?) {
        if (deviceEntity == null) return

        try {
            // isChoose is read once and passed to every updater as the on/off flag.
            val isOn = deviceEntity.isChoose
            when (deviceEntity.deviceTypeToken) {
                ThingType.IrDevice.type -> {
                    when (deviceEntity.configurationGatewayClass.ir_type) {
                        "AC", "Air Conditioner" -> {
                            updateCommandIrAir(deviceEntity, isOn)
                        }
                        "TV" -> {
                            updateCommandIrTv(deviceEntity, isOn)
                        }
                    }
                }
                ThingType.Curtain1.type,
                ThingType.Curtain1New.type -> {
                    updateCommandCurtain(deviceEntity, isOn)
                }
                ThingType.LightPhilips.type,
                ThingType.LightPhilipsZigbee.type,
                ThingType.VinsmartRgbController.type -> {
                    updateCommandLamp(deviceEntity, isOn)
                }
                ThingType.VirtualDevice.type -> {
                    updateCommandVirtual(deviceEntity, isOn)
                }
                ThingType.GoogleHome.type -> {
                    updateCommandGoogle(deviceEntity, isOn)
                }
                ThingType.SmartPlug.type,
                ThingType.XiaomiPlug.type,
                ThingType.VsmartPlug.type -> {
                    updateCommandSmartPlug(deviceEntity, isOn)
                }
                ThingType.XiaomiGeneric1.type,
                ThingType.XiaomiGeneric2.type,
                ThingType.XiaomiGeneric3.type,
                ThingType.XiaomiGeneric4.type -> {
                    // Clean devices are not separated here, so they also get the plain ON/OFF
                    // rewrite.
                    updateCommandXiaomiGeneric(deviceEntity, isOn)
                }
                ThingType.Curtain2Layer.type,
                ThingType.Curtain2LayerNew.type -> {
                    updateCommandCurtain2Layer(deviceEntity, isOn)
                }
                ThingType.VinSmartDimmer.type -> {
                    updateCommandDimmer(deviceEntity, isOn)
                }
                ThingType.Airconditioner.type -> {
                    updateCommandAirVin(deviceEntity, isOn)
                }
                ThingType.VinsmartSiren.type -> {
                    updateCommandSirent(deviceEntity, isOn)
                }
                ThingType.ValveWaterGeekLink.type -> {
                    updateCommandGeekValve(deviceEntity, isOn)
                }
            }
        }catch (e: NullPointerException) {
            LogUtils.d(e.message)
        }
    }

    /**
     * Public, and outside the NullPointerException guard of the dispatchers. A null token is
     * stored under "". The new value comes from AutomationService.getCommandRule with the device's
     * rule, and the whole command is reserialized under the token.
     */
    fun updateCommandAuto(device: DeviceEntity, isActive: Boolean) {
        val deviceToken = device.deviceToken ?: ""
        val command = getCommand(deviceToken)
        // If commandValues cannot be converted, getCommandValues supplies an empty CommandValues,
        // so the rule value is still written.
        command.commandValues = command.commandValues.let {
            val rule = device.rule
            val commandValues = getCommandValues(it)
            commandValues.value = AutomationService.getCommandRule(isActive, rule)
            commandValues
        }
        val value = mGson!!.toJson(command)
        mMapCommand.put(deviceToken, value)
    }

    // ======================================= Handle Device Mode ============================================================================
    private fun handleIrAirClick(deviceEntity: DeviceEntity) {
        // The command is rewritten from isChoose first and then read back, so the editor receives
        // the updated copy. If parsing yields no command, for instance because the token has no
        // entry, no fragment is added.
        val isOn = deviceEntity.isChoose
        updateCommandIrAir(deviceEntity, isOn)
        val command = mGson?.fromJson(mMapCommand[deviceEntity.deviceToken ?: ""], Command::class.java)
        command?.let {
            FragmentUtils.addFragment(mFm!!, IrAirCreateFragment.newInstance(deviceEntity, it, false), R.id.content, true)
        }
    }

    private fun handleIrTvClick(deviceEntity: DeviceEntity) {
        val isOn = deviceEntity.isChoose
        updateCommandIrTv(deviceEntity, isOn)
        val command = mGson?.fromJson(mMapCommand[deviceEntity.deviceToken ?: ""], Command::class.java)
        command?.let {
            FragmentUtils.addFragment(mFm!!, IrTvCreateFragment.newInstance(deviceEntity, it), R.id.content, true)
        }
    }

    /**
     * The lamp update resets short values, so the editor starts from ON or OFF unless a longer
     * stored value was kept.
     */
    private fun handleLampClick(deviceEntity: DeviceEntity) {
        val isOn = deviceEntity.isChoose
        updateCommandLamp(deviceEntity, isOn)
        val command = mGson?.fromJson(mMapCommand[deviceEntity.deviceToken ?: ""], Command::class.java)
        command?.let {
            FragmentUtils.addFragment(mFm!!, LampCreateFragment.newInstance(deviceEntity, it, false), R.id.content, true)
        }
    }

    /**
     * An opened curtain starts at its previous percent, or at 100 when the stored value was 0 or
     * empty.
     */
    private fun handleCurtainClick(deviceEntity: DeviceEntity) {
        val isOn = deviceEntity.isChoose
        updateCommandCurtain(deviceEntity, isOn)
        val command = mGson?.fromJson(mMapCommand[deviceEntity.deviceToken ?: ""], Command::class.java)
        command?.let {
            FragmentUtils.addFragment(mFm!!, CurtainOneLayerCreateFragment.newInstance(deviceEntity, it), R.id.content, true)
        }
    }

    /**
     * Virtual, siren, valve and generic handlers store a plain ON or OFF before their editor
     * opens.
     */
    private fun handleVirtualClick(deviceEntity: DeviceEntity) {
        val isOn = deviceEntity.isChoose
        updateCommandVirtual(deviceEntity, isOn)
        val command = mGson?.fromJson(mMapCommand[deviceEntity.deviceToken ?: ""], Command::class.java)
        command?.let {
            FragmentUtils.addFragment(mFm!!, VirtualCreateFragment.newInstance(deviceEntity, it), R.id.content, true)
        }
    }

    private fun handleSwitchClick(deviceEntity: DeviceEntity) {
        val isOn = deviceEntity.isChoose
        updateCommandSwitch(deviceEntity, isOn)
        val command = mGson?.fromJson(mMapCommand[deviceEntity.deviceToken ?: ""], Command::class.java)
        command?.let {
            FragmentUtils.addFragment(mFm!!, SwitchCreateFragment.newInstance(deviceEntity, it), R.id.content, true)
        }
    }

    /**
     * A dimmer that is on keeps any stored level other than OFF or empty.
     */
    private fun handleDimmerClick(deviceEntity: DeviceEntity) {
        val isOn = deviceEntity.isChoose
        updateCommandDimmer(deviceEntity, isOn)
        val command = mGson?.fromJson(mMapCommand[deviceEntity.deviceToken ?: ""], Command::class.java)
        command?.let {
            FragmentUtils.addFragment(mFm!!, DimmerCreateFragment.newInstance(deviceEntity, it), R.id.content, true)
        }
    }

    /**
     * The Irobot, clean and home-status editors get the stored command unchanged, because no
     * update runs first. When the token has no entry, Gson returns null and nothing opens.
     */
    private fun handleIrobotClick(deviceEntity: DeviceEntity) {
        val command = mGson?.fromJson(mMapCommand[deviceEntity.deviceToken ?: ""], Command::class.java)
        command?.let {
            FragmentUtils.addFragment(mFm!!, IrobotCreateFragment.newInstance(deviceEntity, it), R.id.content, true)
        }
    }

    private fun handleXiaomiCleanClick(deviceEntity: DeviceEntity) {
        val command = mGson?.fromJson(mMapCommand[deviceEntity.deviceToken ?: ""], Command::class.java)
        command?.let {
            FragmentUtils.addFragment(mFm!!, XiaomiCleanCreateFragment.newInstance(deviceEntity, it), R.id.content, true)
        }
    }

    private fun handleHomeStatusClick(deviceEntity: DeviceEntity) {
        val command = mGson?.fromJson(mMapCommand[deviceEntity.deviceToken ?: ""], Command::class.java)
        command?.let {
            FragmentUtils.addFragment(mFm!!, HomeStatusFragment.newInstance(deviceEntity, it), R.id.content, true)
        }
    }

    /**
     * The token's entry is a JSON list of commands. Each command is sorted into the text-to-speech
     * or music role by comparing its itemName with the first voice or music link name, and a
     * missing link compares as an empty string. The fragment opens even when neither command is
     * found, and it receives null for that role.
     */
    private fun handleSoundDeviceClick(deviceEntity: DeviceEntity) {
        var commandTts: Command? = null
        var commandPlay: Command? = null
        // The TypeToken supplies the full generic List type, which is erased at runtime and would
        // otherwise be unknown to Gson.
        val type: Type = object : TypeToken<List<Command?>?>() {}.type
        // orEmpty turns a missing or null result into an empty list, so the loop is skipped and
        // both roles stay null.
        val list = mGson?.fromJson<List<Command>?>(mMapCommand[deviceEntity.deviceToken ?: ""], type).orEmpty()
        if (list.isNotEmpty()) {
            list.filterNotNull().map { command ->
                val commandValues = mGson?.fromJson(mGson?.toJson(command.commandValues), CommandValues::class.java)
                val curItemName = commandValues?.itemName
                deviceEntity.itemChannelLinkClass?.voice?.getOrNull(0).orEmpty().let { voiceItem ->
                    if (curItemName == voiceItem) {
                        commandTts = command
                        // A voice match skips the music comparison for that command. When several
                        // commands match the same role, the last one wins.
                        return@map
                    }
                }

                deviceEntity.itemChannelLinkClass?.music?.getOrNull(0).orEmpty().let { urlItem ->
                    if (curItemName == urlItem) {
                        commandPlay = command
                    }
                }
            }
        }
        // No update runs before this, so the stored list is not modified by opening the sound
        // editor.
        FragmentUtils.addFragment(mFm!!, SoundPlugFragment.newInstance(deviceEntity, commandTts, commandPlay), R.id.content, true)
    }

    /**
     * Both layer percentages are stored through updateCommandCurtain2Layer, then the list is read
     * back with index 0 as the top layer and index 1 as the bottom layer.
     */
    private fun handleCurtain2Click(deviceEntity: DeviceEntity) {
        val isOn: Boolean = deviceEntity.isChoose
        updateCommandCurtain2Layer(deviceEntity, isOn)
        val type: Type = object : TypeToken<List<Command?>?>() {}.type
        val list = mGson?.fromJson<List<Command>?>(mMapCommand[deviceEntity.deviceToken ?: ""], type)
        var cmdTopLayer: Command? = null
        var cmdBottomLayer: Command? = null

        // With fewer than two entries both layers reach the editor as null. Entries beyond the
        // second are ignored.
        if (!list.isNullOrEmpty() && list.size > 1) {
            cmdTopLayer = list[0]
            cmdBottomLayer = list[1]
        }
        FragmentUtils.addFragment(mFm!!, CurtainTwoLayerCreateFragment.newInstance(deviceEntity, cmdTopLayer, cmdBottomLayer), R.id.content, true)
    }

    private fun handleGoogleDeviceClick(deviceEntity: DeviceEntity) {
        val isOn = deviceEntity.isChoose
        // The update runs only when the device is off, which writes OFF. A selected device keeps
        // whatever value is stored instead of being forced to 100.
        if (!isOn) updateCommandGoogle(deviceEntity, isOn)
        val command = mGson?.fromJson(mMapCommand[deviceEntity.deviceToken ?: ""], Command::class.java)
        command?.let {
            FragmentUtils.addFragment(mFm!!, GoogleHomeCreateFragment.newInstance(deviceEntity, it), R.id.content, true)
        }
    }

    private fun handleSmartPlugClick(deviceEntity: DeviceEntity) {
        val isOn = deviceEntity.isChoose
        updateCommandSmartPlug(deviceEntity, isOn)
        val command = mGson?.fromJson(mMapCommand[deviceEntity.deviceToken ?: ""], Command::class.java)
        command?.let {
            // The fragment is chosen from deviceTypeToken. A null token becomes "", which matches
            // none of the three types, so nothing opens.
            when (deviceEntity.deviceTypeToken ?: "") {
                ThingType.SmartPlug.type -> {
                    FragmentUtils.addFragment(mFm!!, SmartPlugCreateFragment.newInstance(deviceEntity, it), R.id.content, true)
                }
                ThingType.XiaomiPlug.type -> {
                    FragmentUtils.addFragment(mFm!!, XiaomiPlugCreateFragment.newInstance(deviceEntity, it), R.id.content, true)
                }
                ThingType.VsmartPlug.type -> {
                    FragmentUtils.addFragment(mFm!!, VsmartPlugCreateFragment.newInstance(deviceEntity, it), R.id.content, true)
                }
            }
        }
    }

    /**
     * Generic devices that are not clean devices get the ON/OFF rewrite before their editor opens.
     */
    private fun handleXiaomiGenericClick(deviceEntity: DeviceEntity) {
        val isOn = deviceEntity.isChoose
        updateCommandXiaomiGeneric(deviceEntity, isOn)
        val command = mGson?.fromJson(mMapCommand[deviceEntity.deviceToken ?: ""], Command::class.java)
        command?.let {
            FragmentUtils.addFragment(mFm!!, XiaomiGenericCreateFragment.newInstance(deviceEntity, it), R.id.content, true)
        }
    }

    private fun handleValveGeekClick(deviceEntity: DeviceEntity) {
        val isOn = deviceEntity.isChoose
        updateCommandGeekValve(deviceEntity, isOn)
        val command = mGson?.fromJson(mMapCommand[deviceEntity.deviceToken ?: ""], Command::class.java)
        command?.let {
            FragmentUtils.addFragment(mFm!!, ValveGeekCreateFragment.newInstance(deviceEntity, it), R.id.content, true)
        }
    }

    private fun handleSirentDeviceClick(deviceEntity: DeviceEntity) {
        val isOn = deviceEntity.isChoose
        updateCommandSirent(deviceEntity, isOn)
        val command = mGson?.fromJson(mMapCommand[deviceEntity.deviceToken ?: ""], Command::class.java)
        command?.let {
            FragmentUtils.addFragment(mFm!!, SirentCreateFragment.newInstance(deviceEntity, it), R.id.content, true)
        }
    }

    // ================================================ Update Mode =========================================================
    private fun updateCommandLamp(device: DeviceEntity, isOn: Boolean) {
        // Reads the token's command, rewrites its value and stores the reserialized command. A
        // command without commandValues returns early and leaves the map untouched.
        val deviceToken = device.deviceToken ?: ""
        val command = getCommand(deviceToken)
        val commandValues = command.commandValues ?: return
        val commandValue = getCommandValues(commandValues)
        if (!isOn) {
            commandValue.value = "OFF"
        }else {
            // Short values are reset to ON; longer values are kept as they are
            if(commandValue.value.length <= 3){
                // For example "OFF", "50" and "100" become "ON", while a stored "1234" stays as it
                // is.
                commandValue.value = "ON"
            }
        }
        // The typed CommandValues replaces whatever runtime form commandValues had after parsing,
        // so the JSON written back carries the CommandValues fields.
        command.commandValues = commandValue
        val jsonCommand = mGson!!.toJson(command)
        mMapCommand.put(deviceToken, jsonCommand)
    }

    /**
     * Rebuilds the infrared payload for an air-conditioner scene. The current value is expected to
     * be JSON for an IrDeviceControlRequest whose values hold temp, mode, fanSpeed, swingH and
     * swingV. These become an AirConditionerInfo, which AirService turns into the new payload
     * together with the gateway uid, codeset, ir_type and brandCode. A NullPointerException
     * anywhere in the method is logged, and the map stays unchanged.
     */
    private fun updateCommandIrAir(deviceEntity: DeviceEntity, isOn: Boolean) {
        try {
            val deviceToken = deviceEntity.deviceToken ?: ""
            val command = getCommand(deviceToken)
            val commandValues = command.commandValues ?: return
            val acCommandInfo = getCommandValues(commandValues)
            val uid = deviceEntity.configurationGatewayClass.uid
            val codeSet = deviceEntity.configurationGatewayClass.ir_codeset
            val irType = deviceEntity.configurationGatewayClass?.ir_type ?: ""
            // brandCode is looked up in the gateway configuration map, and a missing key becomes
            // an empty string.
            val brandCode = AppUtils.getValueFromKey(deviceEntity.configurationGatewayHashMap, "brandCode") ?: ""

            val airConditionerInfo = try {
                val irDeviceControlRequest = mGson!!.fromJson(acCommandInfo.value, IrDeviceControlRequest::class.java)
                val jsonElement = mGson!!.toJsonTree(irDeviceControlRequest?.values)

                // When the device is off, no settings are passed (null). The on/off flag itself
                // goes to AirService as a separate argument.
                if (isOn) {
                    try {
                        val temp = jsonElement.asJsonObject.get("temp").asString
                        val mode = jsonElement.asJsonObject.get("mode").asString
                        val fanSpeed = jsonElement.asJsonObject.get("fanSpeed").asString
                        // Only the exact string "ON" counts as true, so "on" or "1" gives false.
                        val swingH = jsonElement.asJsonObject.get("swingH").asString.equals("ON")
                        val swingV = jsonElement.asJsonObject.get("swingV").asString.equals("ON")
                        // Example: temp "24" parses to 24. A missing key, or a non-numeric temp
                        // such as "auto", throws inside this block and falls back to a default
                        // AirConditionerInfo.
                        AirConditionerInfo("", Integer.parseInt(temp), mode, fanSpeed, swingH, swingV)
                    } catch (e: Exception) {
                        AirConditionerInfo()
                    }
                } else {
                    null
                }
            } catch (ex: JsonSyntaxException) {
                // A value that is not valid JSON yields a default AirConditionerInfo even when the
                // device is off. A parsable value in the same case yields null.
                AirConditionerInfo()
            }

            acCommandInfo.value = AirService.getInstance().generateAirIrCmdOnScene(airConditionerInfo, uid, codeSet, irType, brandCode, isOn, "")
            command.commandValues = acCommandInfo
            val jsonCommand = mGson!!.toJson(command)
            mMapCommand.put(deviceToken, jsonCommand)
        } catch (e: NullPointerException) {
            LogUtils.e("Device null")
        }
    }

    /**
     * The payload always encodes the POWER command, whether the device is on or off. The on/off
     * choice is kept only in the isOn field beside it.
     */
    private fun updateCommandIrTv(deviceEntity: DeviceEntity, isOn: Boolean) {
        val deviceToken = deviceEntity.deviceToken ?: ""
        val command = getCommand(deviceToken)
        val commandValues = command.commandValues ?: return
        val tvCommandInfo = getCommandValues(commandValues)
        val uid = deviceEntity.configurationGatewayClass.uid
        val codeSet = deviceEntity.configurationGatewayClass.ir_codeset
        val irType = deviceEntity.configurationGatewayClass?.ir_type ?: ""
        val brandCode = AppUtils.getValueFromKey(deviceEntity.configurationGatewayHashMap, "brandCode") ?: ""
        tvCommandInfo.value = TelevisionService().generateCommandIr(uid, codeSet, TelevisionService.IrTvCommand.POWER.command, irType, brandCode, null)
        tvCommandInfo.isOn = isOn
        command.commandValues = tvCommandInfo
        val jsonCommand = mGson!!.toJson(command)
        mMapCommand.put(deviceToken, jsonCommand)
    }

    /**
     * The value is an open percentage. When on, "0" or an empty value becomes "100", and any other
     * value, such as "45", stays. When off, the value is always "0".
     */
    private fun updateCommandCurtain(device: DeviceEntity, isOn: Boolean) {
        val deviceToken = device.deviceToken ?: ""
        val command = getCommand(deviceToken)
        val commandValues = command.commandValues ?: return
        val commandInfo = getCommandValues(commandValues)
        var percent = commandInfo.value
        if (isOn) {
            if (percent == "0" || TextUtils.isEmpty(percent)) {
                percent = "100"
            }
        } else {
            percent = "0"
        }
        commandInfo.value = percent
        command.commandValues = commandInfo
        val jsonCommand = mGson!!.toJson(command)
        mMapCommand.put(deviceToken, jsonCommand)

    }

    /**
     * When on, "OFF" or an empty value becomes "ON", and any other stored value, such as a level
     * "60", stays. When off, the value is "OFF".
     */
    private fun updateCommandDimmer(device: DeviceEntity, isOn: Boolean) {
        val deviceToken = device.deviceToken ?: ""
        val command = getCommand(deviceToken)
        val commandValues = command.commandValues ?: return
        val commandInfo = getCommandValues(commandValues)
        var valueStr = commandInfo.value
        if (isOn) {
            if (valueStr == "OFF" || TextUtils.isEmpty(valueStr)) {
                valueStr = "ON"
            }
        } else {
            valueStr = "OFF"
        }
        commandInfo.value = valueStr
        command.commandValues = commandInfo
        val jsonCommand = mGson!!.toJson(command)
        mMapCommand.put(deviceToken, jsonCommand)
    }

    /**
     * A plain ON/OFF rule that discards the previous value. The Airconditioner, plug, generic,
     * siren and valve updaters below apply the same rule.
     */
    private fun updateCommandVirtual(device: DeviceEntity, isOn: Boolean) {
        val deviceToken = device.deviceToken ?: ""
        val command = getCommand(deviceToken)
        val commandValues = command.commandValues ?: return
        val commandValue = getCommandValues(commandValues)
        if (isOn) {
            commandValue.value = "ON"
        } else {
            commandValue.value = "OFF"
        }
        command.commandValues = commandValue
        val jsonCommand = mGson!!.toJson(command)
        mMapCommand.put(deviceToken, jsonCommand)
    }

    /**
     * Used for the Airconditioner type, which has an update path in updateCommandDevice but no
     * editor in handleDeviceModeClick.
     */
    private fun updateCommandAirVin(device: DeviceEntity, isOn: Boolean) {
        val deviceToken = device.deviceToken ?: ""
        val command = getCommand(deviceToken)
        val commandValues = command.commandValues ?: return
        val commandValue = getCommandValues(commandValues)
        if (isOn) {
            commandValue.value = "ON"
        } else {
            commandValue.value = "OFF"
        }
        command.commandValues = commandValue
        val jsonCommand = mGson!!.toJson(command)
        mMapCommand.put(deviceToken, jsonCommand)
    }

    private fun updateCommandSwitch(device: DeviceEntity, isOn: Boolean) {
        val deviceToken = device.deviceToken ?: ""
        val command = getCommand(deviceToken)
        val commandValues = command.commandValues ?: return
        val commandValue = getCommandValues(commandValues)
        if (isOn) {
            commandValue.value = "ON"
        } else {
            commandValue.value = "OFF"
        }
        command.commandValues = commandValue
        val jsonCommand = mGson!!.toJson(command)
        mMapCommand.put(deviceToken, jsonCommand)
    }

    /**
     * Being on writes "100" rather than "ON", and being off writes "OFF".
     */
    private fun updateCommandGoogle(device: DeviceEntity, isOn: Boolean) {
        val deviceToken = device.deviceToken ?: ""
        val command = getCommand(deviceToken)
        val commandValues = command.commandValues ?: return
        val commandValue = getCommandValues(commandValues)
        if (isOn) {
            commandValue.value = "100"
        } else {
            commandValue.value = "OFF"
        }
        command.commandValues = commandValue
        val jsonCommand = mGson!!.toJson(command)
        mMapCommand.put(deviceToken, jsonCommand)
    }

    /**
     * The plug variants SmartPlug, XiaomiPlug and VsmartPlug share this one ON/OFF rewrite.
     */
    private fun updateCommandSmartPlug(device: DeviceEntity, isOn: Boolean) {
        val deviceToken = device.deviceToken ?: ""
        val command = getCommand(deviceToken)
        val commandValues = command.commandValues ?: return
        val commandValue = getCommandValues(commandValues)
        if (isOn) {
            commandValue.value = "ON"
        } else {
            commandValue.value = "OFF"
        }
        command.commandValues = commandValue
        val jsonCommand = mGson!!.toJson(command)
        mMapCommand.put(deviceToken, jsonCommand)
    }

    private fun updateCommandXiaomiGeneric(device: DeviceEntity, isOn: Boolean) {
        val deviceToken = device.deviceToken ?: ""
        val command = getCommand(deviceToken)
        val commandValues = command.commandValues ?: return
        val commandValue = getCommandValues(commandValues)
        if (isOn) {
            commandValue.value = "ON"
        } else {
            commandValue.value = "OFF"
        }
        command.commandValues = commandValue
        val jsonCommand = mGson!!.toJson(command)
        mMapCommand.put(deviceToken, jsonCommand)
    }

    private fun updateCommandSirent(device: DeviceEntity, isOn: Boolean) {
        val deviceToken = device.deviceToken ?: ""
        val command = getCommand(deviceToken)
        val commandValues = command.commandValues ?: return
        val commandValue = getCommandValues(commandValues)
        if (isOn) {
            commandValue.value = "ON"
        } else {
            commandValue.value = "OFF"
        }
        command.commandValues = commandValue
        val jsonCommand = mGson!!.toJson(command)
        mMapCommand.put(deviceToken, jsonCommand)
    }

    private fun updateCommandGeekValve(device: DeviceEntity, isOn: Boolean) {
        val deviceToken = device.deviceToken ?: ""
        val command = getCommand(deviceToken)
        val commandValues = command.commandValues ?: return
        val commandValue = getCommandValues(commandValues)
        if (isOn) {
            commandValue.value = "ON"
        } else {
            commandValue.value = "OFF"
        }
        command.commandValues = commandValue
        val jsonCommand = mGson!!.toJson(command)
        mMapCommand.put(deviceToken, jsonCommand)
    }

    /**
     * Works on a JSON list of commands stored under one token, with index 0 as the top layer and
     * index 1 as the bottom layer. Off closes both layers to "0". On opens both to "100" only when
     * both are "0"; otherwise both keep their values, so top "0" with bottom "40" stays unchanged.
     */
    private fun updateCommandCurtain2Layer(device: DeviceEntity, isOn: Boolean) {
        val deviceToken = device.deviceToken ?: ""
        val type: Type = object : TypeToken<List<Command?>?>() {}.type
        // Without a stored list there is nothing to rewrite, so the method returns before writing
        // anything.
        val commandList = mGson?.fromJson<List<Command>?>(mMapCommand[deviceToken], type) ?: return

        if (!commandList.isNullOrEmpty() && commandList.size > 1) {
            val cmdTopLayer = commandList[0]
            val cmdBottomLayer = commandList[1]

            // Each layer's commandValues is round-tripped through JSON to a typed CommandValues,
            // so its value can be read and set.
            val cmdValTopLayer = mGson?.fromJson(mGson?.toJson(cmdTopLayer.commandValues), CommandValues::class.java)
            val cmdValBottomLayer = mGson?.fromJson(mGson?.toJson(cmdBottomLayer.commandValues), CommandValues::class.java)

            if (isOn) {
                val percentTopLayer = cmdValTopLayer?.value
                val percentBottomLayer = cmdValBottomLayer?.value

                // Both layers closed: open them fully
                if ( percentTopLayer == "0" && percentBottomLayer == "0") {
                    cmdValTopLayer?.value = "100"
                    cmdValBottomLayer?.value = "100"
                } else {
                    cmdValTopLayer?.value = percentTopLayer
                    cmdValBottomLayer?.value = percentBottomLayer
                }
            } else {
                cmdValTopLayer?.value = "0"
                cmdValBottomLayer?.value = "0"
            }
            cmdTopLayer.commandValues = cmdValTopLayer
            cmdBottomLayer.commandValues = cmdValBottomLayer
        }
        // The list is always written back with the same list type, even when it had fewer than two
        // entries and nothing changed.
        val updatedCommandList = mGson!!.toJson(commandList, type)
        mMapCommand.put(deviceToken, updatedCommandList)
    }

    /**
     * Any exception while parsing the token's JSON yields a fresh Command, so the updaters go on
     * with a blank command instead of failing.
     */
    private fun getCommand(token: String): Command {
        return try {
            mGson!!.fromJson(mMapCommand[token], Command::class.java)
        }catch (ignore: Exception) {
            Command()
        }
    }

    /**
     * A public write path that skips the on/off rules. The given command is serialized as it is
     * and replaces the token's entry.
     */
    fun hotUpdateCommand(token: String, command: Command) {
        mGson?.let {
            val jsonCommand = it.toJson(command)
            mMapCommand.put(token, jsonCommand)
        }
    }

    /**
     * Accepts commandValues in whatever runtime form parsing left it, and turns it into a typed
     * CommandValues through a JSON round trip.
     */
    private fun getCommandValues(values: Any): CommandValues {
        return try {
            mGson?.fromJson(mGson?.toJson(values), CommandValues::class.java)!!
        } catch (e: Exception) {
            // Any failure, including a null result hitting the !!, falls back to a CommandValues
            // built from three empty strings, so callers can always assign value.
            CommandValues("", "", "")
        }
    }
    companion object {
        const val DEVICE_FAILED = "DEVICE_FAILED"
        const val STATE_FAIL = "FAIL"

        /**
         * Maps a scene's sync state to a status label. FAIL takes precedence, so state "FAIL" with
         * isPending true still shows sync_error. A null or false isPending with any other state
         * yields an empty string.
         */
        fun getStateScene(context: Context, state: String?, isPending: Boolean?): String {
            return when {
                state == STATE_FAIL -> context.getString(com.galrelia.smarthome.R.string.sync_error)
                isPending == true -> context.getString(com.galrelia.smarthome.R.string.synchronizing)
                else -> ""
            }
        }

        fun isSceneFail(modeHomeInfo: ModeHomeInfo?): Boolean {
            return modeHomeInfo?.state ?: "" == STATE_FAIL
        }
    }
}
