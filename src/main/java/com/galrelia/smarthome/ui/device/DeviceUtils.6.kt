/*
 * Builds a filtered device list from a set of group filters. If the filter tab yields a trigger,
 * it starts from the devices in that trigger; otherwise it starts from every device. It then
 * appends scenes, devices and group members whose ids match the filter options. Finally it removes
 * duplicates by device id, keeping either online devices or non-internal ones depending on
 * updateServerOnly.
 */
package com.galrelia.smarthome.ui.device

import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity

object DeviceUtils {

    fun getAcceptOnlyOnlineDevices(
        updateServerOnly: Boolean = false, filterList: List<GroupFilter>,
        applyTriggerFilterTab: FilterTriggerTabItemModel = FilterTriggerTabItemModel(),
        devices: List<DeviceEntity>
    ): MutableList<DeviceEntity> {
        try {
            val trigger = applyTriggerFilterTab.getTrigger(filterList)
            val rawDevice = mutableListOf<DeviceEntity>()
            if (trigger != null) {
                rawDevice.addAll(TriggerUtils.rawDeviceInTrigger(trigger, devices))
            } else {
                rawDevice.addAll(devices)
            }

            val sceneFilter = filterList.firstOrNull {
                it.id == Category.Scene.type
            }
            val thingFilter = filterList.filter {
                it.id == Category.Device.type
            }.flatMap {
                it.optionsValue
            }.toMutableList()
            val groupFilter = filterList.firstOrNull {
                it.id == Category.Group.type
            }
            //list scene by id, parse scene
            val parseChildScene = parseChildSceneFromId(sceneFilter, rawDevice)
            val parseChildDevice = parseChildDeviceFromId(thingFilter, rawDevice)
            //list group , list id parse group
            val idGroupFilter = mutableListOf<String>()
            groupFilter?.optionsValue?.forEach {
                idGroupFilter.add(it.groupId)
            }
            val parseChildDeviceFromGroup = parseChildDeviceFromGroup(idGroupFilter, rawDevice)
            rawDevice.addAll(parseChildScene)
            rawDevice.addAll(parseChildDevice)
            rawDevice.addAll(parseChildDeviceFromGroup)
            // Gateways contribute realId and other devices contribute deviceId. An entry survives
            // the final filter only if its getDeviceId() appears among these ids.
            val idDeviceAll = rawDevice.map {
                if (it.isGateWay) {
                    it.realId
                } else {
                    it.deviceId
                }
            }
            // distinctBy keeps the first occurrence, so an entry from the starting list wins over
            // a later copy added by a helper.
            if (updateServerOnly) {
                return rawDevice.filter { it.status && idDeviceAll.contains(it.getDeviceId()) }
                    .distinctBy {
                        it.getDeviceId()
                    }.toMutableList()
            }

            return rawDevice.filter { !it.isInternalVersion && idDeviceAll.contains(it.getDeviceId()) }
                .distinctBy {
                    it.getDeviceId()
                }.toMutableList()
        } finally {
        }
    }

    private fun parseChildSceneFromId(
        sceneFilter: GroupFilter?, rawDevice: MutableList<DeviceEntity>
    ): List<DeviceEntity> {
        val idScenes = sceneFilter?.getIdFilter()
        // filter scenes by id
        val sceneObject = Scene.mockSceneFromList(rawDevice)
        // With no scene filter, idScenes is null and the comparison is never true, so the result
        // is empty.
        return sceneObject.filter { idScenes?.contains(it.getDeviceId()) == true }
    }

    private fun parseChildDeviceFromId(
        sceneFilter: MutableList<Option>, rawDevice: MutableList<DeviceEntity>
    ): List<DeviceEntity> {
        val idDevice = sceneFilter.map {
            it.nodeId
        }

        // With no device options, idDevice is empty and nothing is returned.
        return rawDevice.filter { !it.isGateWay && !it.isInternalVersion && idDevice.contains(it.getDeviceId()) }
    }

    private fun parseChildDeviceFromGroup(
        idGroup: MutableList<String>, rawDevice: MutableList<DeviceEntity>
    ): MutableList<DeviceEntity> {
        val idDevice = mutableListOf<DeviceEntity>()

        rawDevice.filter { !it.isGateWay }.forEach { device ->
            val group = device.groupIds?.let { it ->
                it.drop(1)
            }?.getOrNull(0)
            if (group in idGroup) {
                idDevice.add(device)
            }
        }

        return idDevice
    }
}
