package com.galrelia.smarthome.ui.mode

import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.reflect.TypeToken
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.device.AirService
import com.galrelia.smarthome.service.device.CurtainService
import com.galrelia.smarthome.service.device.DimmerService
import com.galrelia.smarthome.service.device.GoogleHomeService
import com.galrelia.smarthome.service.device.IrobotService
import com.galrelia.smarthome.service.device.LampService
import com.galrelia.smarthome.service.device.SirentService
import com.galrelia.smarthome.service.device.SmartPlugService
import com.galrelia.smarthome.service.device.SoundPlugService
import com.galrelia.smarthome.service.device.TelevisionService
import com.galrelia.smarthome.service.device.VirtualService
import com.galrelia.smarthome.service.device.XiaomiCleanService
import com.galrelia.smarthome.service.device.XiaomiGenericService
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.ui.device.DeviceUtils

/**
 * Screen for editing a mode: shows each device with the state its mode command sets, and keeps
 * those commands keyed by device token.
 */
class EditModeFragment : BaseFragment(), View.OnClickListener, DeviceModeAdapter.ItemClickListener, AutoAdapter.ItemClickListener {
    /**
     * Maps a device token to the JSON of its command. Sound devices map to a JSON list of voice
     * and music commands.
     */
    private var mMapCommand: HashMap<String, String>? = null
    var mAdapter: DeviceModeAdapter? = null

    private fun updateStateHomeStatus(position: Int, state: String) {
        try {
            if (requireView().findViewById<RecyclerView>(R.id.list_device) == null) return
            // Notifying the adapter while the RecyclerView is computing layout throws, so the
            // update is dropped instead.
            if (requireView().findViewById<RecyclerView>(R.id.list_device).isComputingLayout) return
            val deviceEntity = mAdapter?.getItem(position)
            deviceEntity?.homeStatus = state
            mAdapter?.notifyItemChanged(position)
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }
    }

    private fun updateStateIrobotStatus(position: Int, state: String) {
        try {
            if (requireView().findViewById<RecyclerView>(R.id.list_device) == null) return
            if (requireView().findViewById<RecyclerView>(R.id.list_device).isComputingLayout) return

            // A state with no entry in the map shows the device as docked.
            val status = if (IrobotService.mMapCommand.containsKey(state)) {
                IrobotService.mMapCommand[state]!!
            } else {
                DeviceUtils.IrobotState.Dock.code
            }
            val deviceEntity = mAdapter?.getItem(position)
            deviceEntity?.sensorState = status
            mAdapter?.notifyItemChanged(position)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun updateStateXiaomiCleanStatus(position: Int, state: String) {
        try {
            if (requireView().findViewById<RecyclerView>(R.id.list_device) == null) return
            if (requireView().findViewById<RecyclerView>(R.id.list_device).isComputingLayout) return

            val status = if (XiaomiCleanService.mMapCommand.containsKey(state)) {
                XiaomiCleanService.mMapCommand[state]!!
            } else {
                DeviceUtils.XiaomiCleanState.Dock.code
            }
            val deviceEntity = mAdapter?.getItem(position)
            deviceEntity?.sensorState = status
            mAdapter?.notifyItemChanged(position)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun updateStateGoogleStatus(position: Int, state: Boolean) {
        try {
            if (requireView().findViewById<RecyclerView>(R.id.list_device) == null) return
            if (requireView().findViewById<RecyclerView>(R.id.list_device).isComputingLayout) return
            val deviceEntity = mAdapter?.getItem(position)
            deviceEntity!!.choose = state
            mAdapter?.notifyItemChanged(position)
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }
    }

    private fun updateSoundStatus(position: Int, state: String) {
        try {
            if (requireView().findViewById<RecyclerView>(R.id.list_device) == null) return
            if (requireView().findViewById<RecyclerView>(R.id.list_device).isComputingLayout) return
            mAdapter?.notifyItemChanged(position)
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }
    }

    private fun updateCurtain2LayerStatus(position: Int, state: Int) {
        try {
            if (requireView().findViewById<RecyclerView>(R.id.list_device) == null) return
            if (requireView().findViewById<RecyclerView>(R.id.list_device).isComputingLayout) return
            val deviceEntity = mAdapter?.getItem(position)
            // Any non-zero state counts as chosen: 0 gives false, 1 or 2 gives true.
            deviceEntity!!.choose = state != 0
            mAdapter?.notifyItemChanged(position)
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }
    }

    private fun enableBtnEdit() {
        // The save button stays disabled until a change is made through this call.
        requireView().findViewById<AppCompatButton>(R.id.btn_save)?.isEnabled = true
    }

    private fun getDeviceWithState(deviceEntity: DeviceEntity, command: Command, commands: List<Command>): DeviceEntity? {
        val deviceToken = deviceEntity.deviceToken
        val deviceType = deviceEntity?.deviceTypeToken
        val commandToken = mGson.toJson(command)
        val commandValue = mGson.toJson(command.commandValues)
        // Round-tripping commandValues through JSON turns whatever shape it was parsed into back
        // into a typed CommandValues, so value and isOn can be read.
        val commandClass = mGson.fromJson(commandValue, CommandValues::class.java)
        val value = commandClass.value
        // This is copied before the type checks, so the entity is changed even when the method
        // returns null.
        deviceEntity.zigbeeStatus = command.zigbeeStatus
        if (deviceType == ThingType.IrDevice.type) {
            // A device with no ir_type gets an empty string and falls through to the TV on/off
            // check.
            val isChooseDevice = when (deviceEntity.configurationGatewayClass?.ir_type ?: "") {
                "TV" -> commandClass.isOn
                "AC", "Air Conditioner" -> !AirService.isAirOff(value)
                else -> TelevisionService.isTvOn(value)
            }
            deviceEntity.choose = isChooseDevice
            // Requires mMapCommand to be set before this runs; the !! throws otherwise. One entry
            // per device token, and a later command for the same device replaces the earlier one.
            mMapCommand!![deviceToken] = commandToken
            return deviceEntity
        }
        if (deviceType == ThingType.VirtualDevice.type) {
            val isActive = VirtualService().isActive(value)
            deviceEntity.choose = isActive
            mMapCommand!![deviceToken] = commandToken
            return deviceEntity
        }

        if (deviceType == ThingType.LightPhilipsZigbee.type || deviceType == ThingType.LightPhilips.type || deviceType == ThingType.VinsmartRgbController.type) {
            val isActive = LampService.isLampActive(value)
            deviceEntity.choose = isActive
            mMapCommand!![deviceToken] = commandToken
            return deviceEntity
        }

        if (deviceType == ThingType.Curtain1.type || deviceType == ThingType.Curtain1New.type) {
            val isActive = CurtainService().isActive(value)
            deviceEntity.choose = isActive
            mMapCommand!![deviceToken] = commandToken
            return deviceEntity
        }

        if (deviceType == ThingType.GoogleHome.type) {
            val isActive = GoogleHomeService().isActive(value)
            deviceEntity.choose = isActive
            mMapCommand!![deviceToken] = commandToken
            return deviceEntity
        }

        if (deviceType == ThingType.SmartPlug.type || deviceType == ThingType.XiaomiPlug.type || deviceType == ThingType.VsmartPlug.type) {
            val isActive = SmartPlugService().isActive(value)
            deviceEntity.choose = isActive
            mMapCommand!![deviceToken] = commandToken
            return deviceEntity
        }

        if (deviceType == ThingType.XiaomiGeneric1.type || deviceType == ThingType.XiaomiGeneric2.type || deviceType == ThingType.XiaomiGeneric3.type || deviceType == ThingType.XiaomiGeneric4.type) {
            if (DeviceUtils.isXiaomiCleanDevice(deviceEntity)) {
                // Unknown values fall back to the docked state, as on live updates.
                val status = if (XiaomiCleanService.mMapCommand.containsKey(value)) {
                    XiaomiCleanService.mMapCommand[value]!!
                } else {
                    DeviceUtils.XiaomiCleanState.Dock.code
                }
                deviceEntity.sensorState = status
                mMapCommand!![deviceToken] = commandToken
            } else {
                val isActive = XiaomiGenericService().isActive(value)
                deviceEntity.choose = isActive
                mMapCommand!![deviceToken] = commandToken
            }
            return deviceEntity
        }

        if (deviceType == ThingType.VinsmartSiren.type) {
            val isActive = SirentService().isActive(value)
            deviceEntity.choose = isActive
            mMapCommand!![deviceToken] = commandToken
            return deviceEntity
        }

        if (deviceType == ThingType.VinSmartDimmer.type) {
            val isActive = DimmerService().isActive(value)
            deviceEntity.choose = isActive
            mMapCommand!![deviceToken] = commandToken
            return deviceEntity
        }

        if (deviceType == ThingType.Airconditioner.type) {
            val isActive = !AirService.isAirOff(value)
            deviceEntity.choose = isActive
            mMapCommand!![deviceToken] = commandToken
            return deviceEntity
        }

        if (deviceType == ThingType.AreaStatus.type) {
            deviceEntity.homeStatus = value
            mMapCommand!![deviceToken] = commandToken
            return deviceEntity
        }

        if (deviceType == ThingType.Irobot.type) {
            val status = if (IrobotService.mMapCommand.containsKey(value)) {
                IrobotService.mMapCommand[value]!!
            } else {
                DeviceUtils.IrobotState.Dock.code
            }
            deviceEntity.sensorState = status
            mMapCommand!![deviceToken] = commandToken
            return deviceEntity
        }

        // Sound and two-layer curtain devices are built from the whole command list, not from the
        // single matched command.
        if (deviceType == ThingType.Coordinator.type || deviceType == ThingType.CoordinatorEmber.type) {
            return getDeviceSound(deviceEntity, commands)
        }

        if (deviceType == ThingType.Curtain2Layer.type || deviceType == ThingType.Curtain2LayerNew.type) {
            return getDeviceCurtain2Layer(deviceEntity, commands)
        }

        // Unknown device types give null, so the caller can leave the device out.
        return null
    }

    private fun getDeviceSound(deviceEntity: DeviceEntity, commands: List<Command>): DeviceEntity {
        val deviceToken = deviceEntity.deviceToken
        // Slot 0 holds the voice command, slot 1 the music command
        val listCommand = arrayListOf<Command?>(null, null)
        commands.forEach {
            val commandValues = mGson.toJson(it.commandValues)
            val commandClass = mGson.fromJson(commandValues, CommandValues::class.java)
            when (commandClass.itemName) {
                // A when picks the first matching branch, so if the voice and music item names are
                // equal, the command always lands in slot 0. A later command with the same item
                // name replaces an earlier one.
                deviceEntity.itemChannelLinkClass?.voice?.getOrNull(0) ?: "" -> {
                    listCommand[0] = it
                }

                deviceEntity.itemChannelLinkClass?.music?.getOrNull(0) ?: "" -> {
                    listCommand[1] = it
                }
            }
        }

        // Both slots are written in order, and an empty slot is written as null, so the stored
        // JSON always has two positions.
        val type = object : TypeToken<List<Command?>>() {}.type
        mMapCommand!![deviceToken] = mGson.toJson(listCommand, type)
        // Either command may be null when the mode has no command for that channel.
        deviceEntity.soundStatus = SoundPlugService.getStateSoundDevice(mGson, listCommand[0], listCommand[1])
        return deviceEntity
    }


}
