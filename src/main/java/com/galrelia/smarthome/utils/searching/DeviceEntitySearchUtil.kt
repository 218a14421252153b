/*
 * Finds related devices, switch channels and linked item names across lists of DeviceEntity,
 * mainly to tie IR or virtual devices to their gateways and switch channels to the child devices
 * they drive. Links come from two places on each device: the configurationGatewayClass ids (uid,
 * parent_uid, bridge_id, item_name) and itemChannelLinkHashMap, which maps a channel key to a list
 * of item names whose first entry is the one compared. getListSwitchScheduleOfDevice fixes a
 * sorted channel order, and getIndexDeviceFromSwitch reports positions in that same order.
 */
package com.galrelia.smarthome.utils.searching

import com.galrelia.smarthome.service.device.PersistenceService
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo
import com.galrelia.smarthome.ui.device.plan.BasePlanFragment

class DeviceEntitySearchUtil {
    companion object {
        private var sharedInstance: DeviceEntitySearchUtil? = null

        /**
         * Creates the instance on the first call and returns that same one afterwards; inside
         * apply the receiver is the companion, so the assignment sets its field.
         */
        fun getInstance(): DeviceEntitySearchUtil {
            sharedInstance ?: apply {
                sharedInstance = DeviceEntitySearchUtil()
            }
            return sharedInstance!!
        }
    }

    /**
     * Only IR and virtual devices get a parent here; any other type, or an empty list, gives null.
     * The device's parent_uid is tried first against each candidate's uid, then its bridge_id.
     */
    fun getParentDeviceFromID(device: DeviceEntity, lstDevice: List<DeviceEntity>): DeviceEntity? {
        if (lstDevice.isEmpty()) {
            return null
        }

        val deviceTypeToken = device.deviceTypeToken
        if (deviceTypeToken == ThingType.IrDevice.type ||
                deviceTypeToken == ThingType.VirtualDevice.type) {
            val parentId = device.configurationGatewayClass?.parent_uid ?: ""
            // A missing configuration or bridge_id gives "_", which is not empty, so the bridge
            // search still runs and matches only a candidate whose uid is "_".
            val bridgeId = device.configurationGatewayClass?.bridge_id ?: "_"
            if (parentId.isNotEmpty()) {
                lstDevice.find {
                    it.configurationGatewayClass != null &&
                            it.configurationGatewayClass?.uid != null &&
                            it.configurationGatewayClass?.uid == parentId
                }?.let { return it }
            }

            // Fall back to the bridge when no parent matches
            if (bridgeId.isNotEmpty()) {
                return lstDevice.find {
                    it.configurationGatewayClass != null &&
                            it.configurationGatewayClass?.uid != null &&
                            it.configurationGatewayClass?.uid == bridgeId
                }
            }
        }

        return null
    }

    /**
     * Returns null only for an empty list; otherwise a list that is empty when the parent has no
     * uid or is neither an IR controller nor a listed switch type.
     */
    fun getListChildDeviceFromParent(deviceParent: DeviceEntity, lstDevice: List<DeviceEntity>): List<DeviceEntity>? {
        if (lstDevice.isEmpty()) {
            return null
        }

        var lstChild = mutableListOf<DeviceEntity>()
        val deviceTypeToken = deviceParent.deviceTypeToken
        val parentId = deviceParent.configurationGatewayClass?.uid ?: ""
        if (parentId.isNotEmpty()) {
            // IR controllers own devices whose bridge_id equals their uid, while wall switches own
            // those whose parent_uid equals it.
            if (ThingType.IrControl.type == deviceTypeToken ||
                    ThingType.IrController2.type == deviceTypeToken) {
                lstChild = lstDevice.filter {
                    parentId == it.configurationGatewayClass?.bridge_id
                }.toMutableList()
            } else if (ThingType.VinsmartSwitch1.type == deviceTypeToken ||
                    ThingType.VinsmartSwitch2.type == deviceTypeToken ||
                    ThingType.VinsmartSwitch2OneWire.type == deviceTypeToken ||
                    ThingType.VinsmartSwitch1OneWire.type == deviceTypeToken ||
                    ThingType.VinsmartSwitch3.type == deviceTypeToken ||
                    ThingType.VinsmartSwitch4.type == deviceTypeToken) {
                lstChild = lstDevice.filter {
                    parentId == it.configurationGatewayClass?.parent_uid
                }.toMutableList()
            }
        }

        return lstChild.toList()
    }

    /**
     * Virtual devices list the values of their configuration map under keys containing
     * "item_name"; other devices list matching channel keys. Sorting gives callers a stable index,
     * e.g. "switch2" and "switch1" come back as ["switch1", "switch2"].
     */
    fun getListSwitchScheduleOfDevice(device: DeviceEntity, typePlan: String = BasePlanFragment.PLAN_SCHEDULE): List<String> {
        if (device.deviceTypeToken == ThingType.VirtualDevice.type) {
            device.configurationGatewayHashMap?.let { lstMap ->
                val lstSwitch = mutableListOf<String>()
                lstMap.keys.forEach { key ->
                    if (key.contains("item_name")) {
                        lstMap[key]?.let { txt ->
                            lstSwitch.add(txt)
                        }
                    }
                }
                return lstSwitch.toList().sorted()
            }
        } else {
            device.itemChannelLinkHashMap?.let { lstMap ->
                val lstSwitch = mutableListOf<String>()
                lstMap.keys.forEach { key ->
                    if ((ThingType.VinSmartDimmer.type != device.deviceTypeToken &&
                                    device.deviceTypeToken != ThingType.VinsmartRgbController.type &&
                                    device.deviceTypeToken != ThingType.VirtualDevice.type &&
                                    device.deviceTypeToken != ThingType.SmartPlug.type &&
                                    key.contains("switch")) ||
                            (device.deviceTypeToken == ThingType.VirtualDevice.type &&
                                    key.contains("virtualdevice_state")) ||
                            (device.deviceTypeToken == ThingType.SmartPlug.type &&
                                    key.contains("plug1_state")) ||
                            ((device.deviceTypeToken == ThingType.VinSmartDimmer.type ||
                                    device.deviceTypeToken == ThingType.VinsmartRgbController.type) &&
                                    key == if (typePlan == BasePlanFragment.PLAN_SCHEDULE) "command" else "switch")) {
                        lstSwitch.add(key)
                    }
                }
                return lstSwitch.toList().sorted()
            }
        }

        return emptyList()
    }

    /**
     * Produces one entry per switch key, in the order of lstSwitch, so positions line up with that
     * list: the room device whose item_name equals the first item linked to that key on the
     * parent.
     */
    fun getListDeviceFromSwitch(lstSwitch: List<String>, parentDevice: DeviceEntity, lstAllDeviceInRoom: List<DeviceEntity>): List<DeviceEntity> {
        val lstResult = mutableListOf<DeviceEntity>()
        val mapSwitch = parentDevice.itemChannelLinkHashMap
        lstSwitch.forEach { switch ->
            var isFound = false
            for (item in lstAllDeviceInRoom) {
                // A room device without configuration is skipped. A switch with no linked items stops
                // the search for that switch. Devices after it are not checked.
                val config = item.configurationGatewayClass ?: continue
                val itemName = config.item_name
                val listSwitch = mapSwitch[switch] as List<String>
                if (listSwitch.isEmpty()) {
                    break
                }
                if (itemName.isNullOrEmpty() ||
                        itemName != listSwitch[0]) {
                    continue
                } else {
                    lstResult.add(item)
                    isFound = true
                    break
                }
            }
            // Keep one entry per switch, using an empty device when none matched
            if (!isFound) {
                lstResult.add(DeviceEntity())
            }
        }

        return lstResult.toList()
    }

    /**
     * Gives the position, in the parent's sorted schedule switch list, of the channel whose first
     * linked item equals the device's item_name. For ["switch1", "switch2"] with a device named by
     * switch2's first item, the result is 1. A missing name or no match also gives 0.
     */
    fun getIndexDeviceFromSwitch(device: DeviceEntity, parentDevice: DeviceEntity): Int {
        val itemName = device.configurationGatewayClass?.item_name ?: ""
        if (itemName.isEmpty()) {
            return 0
        }

        val lstSwitch = getListSwitchScheduleOfDevice(parentDevice)
        parentDevice.itemChannelLinkHashMap?.let { mapSwitch ->
            lstSwitch.forEachIndexed { index, switch ->
                val listSwitch = mapSwitch[switch]
                if (itemName == listSwitch?.firstOrNull()) {
                    return index
                }
            }
        }

        return 0
    }

    fun getItemCommand0OnDevice(device: DeviceEntity): String {
        return getItemByChannelDevice(device, "command0")
    }

    /**
     * Returns a channel key, not an item name: "plug1_ap" for smart plugs, "switch" for every
     * other type.
     */
    fun getItemPlugAPOnDevice(device: DeviceEntity): String {
        return if (device.deviceTypeToken == ThingType.SmartPlug.type) "plug1_ap" else "switch"
    }

    /**
     * Matches channel keys by substring in the map's iteration order and stops at the first hit,
     * returning its first linked item, or "" when that list is empty or null.
     */
    fun getItemByChannelDevice(device: DeviceEntity, channel: String):String {
        device.itemChannelLinkHashMap?.let { mapItems ->
            for (item in mapItems.keys) {
                if (item.contains(channel)) {
                    mapItems[item]?.let { list ->
                        return if (list.isNotEmpty()) list[0] else ""
                    }
                    return ""
                }
            }
        }

        return ""
    }

    /**
     * Returns nothing when no persistence device is available. Commands aimed at that device are
     * left out, and a device named by two commands is collected twice. IR and virtual devices are
     * then swapped for their parent or bridge, and dropped when none is found.
     */
    fun getDevicesInSceneObject(sceneObject: ModeHomeInfo, listAllDevice: List<DeviceEntity>): List<DeviceEntity> {
        if (listAllDevice.isEmpty()) {
            return emptyList()
        }

        val lstDeviceResults = mutableListOf<DeviceEntity>()
        val lstDevice = mutableListOf<DeviceEntity>()
        PersistenceService.getPersistenceDevice()?.let { thisDevice ->
            sceneObject.commands.filter { it.deviceToken != thisDevice.deviceToken }.forEach { command ->
                val device = listAllDevice.filter { it.deviceToken == command.deviceToken }
                if (device.isNotEmpty()) lstDevice.addAll(device)
            }
            lstDevice.forEach { device ->
                val deviceTypeToken = device.deviceTypeToken
                if (deviceTypeToken == ThingType.IrDevice.type ||
                        deviceTypeToken == ThingType.VirtualDevice.type) {
                    getParentDeviceFromID(device, listAllDevice)?.let { deviceParent ->
                        lstDeviceResults.add(deviceParent)
                    }
                } else lstDeviceResults.add(device)
            }
        }

        return lstDeviceResults
    }

    fun getAllChannelDevice(device: DeviceEntity): List<String> {
        device.itemChannelLinkHashMap?.let { linkHashMap ->
            return linkHashMap.keys.toList()
        }

        return emptyList()
    }

    /**
     * Picks the first device with a channel map whose raw itemChannelLinkJson text contains the
     * value anywhere; first throws when nothing matches, and the catch turns that into null.
     */
    fun getDeviceByItemChannelValue(itemChannelValue: String, listAllDevice: List<DeviceEntity>): DeviceEntity? {
         return try {
            listAllDevice.first { device -> device.itemChannelLinkHashMap?.let {
                device.itemChannelLinkJson?.contains(itemChannelValue) == true
            } == true }
        } catch (e: Exception) {
            null
        }
    }
}
