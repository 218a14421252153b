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
            // A null trigger means no trigger narrowing, so every input device is the starting
            // set.
            val trigger = applyTriggerFilterTab.getTrigger(filterList)
            val rawDevice = mutableListOf<DeviceEntity>()
            if (trigger != null) {
                rawDevice.addAll(TriggerUtils.rawDeviceInTrigger(trigger, devices))
            } else {
                rawDevice.addAll(devices)
            }

            // Only the first scene filter and the first group filter are used, while all device
            // filters are merged together.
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
            // These are appended after all three lookups have read rawDevice, so the lookups see
            // only the starting set. The same entity can now appear more than once.
            rawDevice.addAll(parseChildScene)
            rawDevice.addAll(parseChildDevice)
            rawDevice.addAll(parseChildDeviceFromGroup)
            // Gateways contribute realId and all other entries contribute deviceId. The filters
            // below keep an entry only when its getDeviceId() is in this list.
            val idDeviceAll = rawDevice.map {
                if (it.isGateWay) {
                    it.realId
                } else {
                    it.deviceId
                }
            }
            // In this mode only entries with status true are kept, and internal-version entries
            // are not excluded.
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
        // Without a scene filter, idScenes is null and no scene is returned.
        return sceneObject.filter { idScenes?.contains(it.getDeviceId()) == true }
    }

    private fun parseChildDeviceFromId(
        sceneFilter: MutableList<Option>, rawDevice: MutableList<DeviceEntity>
    ): List<DeviceEntity> {
        val idDevice = sceneFilter.map {
            it.nodeId
        }

        // Gateways and internal-version entries are never returned, even when their id is listed.
        return rawDevice.filter { !it.isGateWay && !it.isInternalVersion && idDevice.contains(it.getDeviceId()) }
    }

    private fun parseChildDeviceFromGroup(
        idGroup: MutableList<String>, rawDevice: MutableList<DeviceEntity>
    ): MutableList<DeviceEntity> {
        val idDevice = mutableListOf<DeviceEntity>()

        // Only the second element of groupIds is matched. A null groupIds, or a list with a single
        // entry, gives null, which never matches a group id.
        rawDevice.filter { !it.isGateWay }.forEach { device ->
            val group = device.groupIds?.let { it ->
                it.subList(1, it.size)
            }?.getOrNull(0)
            if (group in idGroup) {
                idDevice.add(device)
            }
        }

        return idDevice
    }

    // true when the device type token matches one of the listed thing types
    fun isEndDevice(it: DeviceEntity) =
        (ThingType.VirtualDevice.type == it.deviceTypeToken.orEmpty()
                || ThingType.IrDevice.type == it.deviceTypeToken.orEmpty()
                || ThingType.Camera.type == it.deviceTypeToken.orEmpty()
                || ThingType.VsmCamera.type == it.deviceTypeToken.orEmpty()
                || ThingType.ValveWaterGeekLink.type == it.deviceTypeToken.orEmpty()
                || ThingType.XiaomiGeneric1.type == it.deviceTypeToken.orEmpty()
                || ThingType.XiaomiGeneric2.type == it.deviceTypeToken.orEmpty()
                || ThingType.XiaomiGeneric3.type == it.deviceTypeToken.orEmpty()
                || ThingType.XiaomiGeneric4.type == it.deviceTypeToken.orEmpty()
                || ThingType.XiaomiPlug.type == it.deviceTypeToken.orEmpty()
                || ThingType.Irobot.type == it.deviceTypeToken.orEmpty()
                || ThingType.GoogleHome.type == it.deviceTypeToken.orEmpty()
                || ThingType.VinsmartRgbController.type == it.deviceTypeToken.orEmpty()
                || ThingType.VinSmartDimmer.type == it.deviceTypeToken.orEmpty()
                || ThingType.LightPhilips.type == it.deviceTypeToken.orEmpty()
                || ThingType.LightPhilipsZigbee.type == it.deviceTypeToken.orEmpty()
                || ThingType.Curtain1.type == it.deviceTypeToken.orEmpty() ||
                ThingType.Curtain1New.type == it.deviceTypeToken.orEmpty() ||
                ThingType.Curtain2Layer.type == it.deviceTypeToken.orEmpty() ||
                ThingType.Curtain2LayerNew.type == it.deviceTypeToken.orEmpty() ||
                ThingType.VinsmartSiren.type == it.deviceTypeToken.orEmpty()


                || ThingType.SensorMagnet.type == it.deviceTypeToken.orEmpty()
                || ThingType.LumiMotionSensor.type == it.deviceTypeToken.orEmpty()
                || ThingType.MotionSensor.type == it.deviceTypeToken.orEmpty()
                || ThingType.SmokeSensor.type == it.deviceTypeToken.orEmpty()
                || ThingType.LumiSensorHt.type == it.deviceTypeToken.orEmpty()
                || ThingType.VinDoorSensor.type == it.deviceTypeToken.orEmpty()
                || ThingType.VinWaterLeak.type == it.deviceTypeToken.orEmpty()

                || ThingType.XiaomiLock.type == it.deviceTypeToken.orEmpty()
                || ThingType.XiaomiSmoke.type == it.deviceTypeToken.orEmpty()
                || ThingType.XiaomiWaterLeak.type == it.deviceTypeToken.orEmpty()
                )

    fun getPhysicalDevice(list: List<DeviceEntity>): MutableList<DeviceEntity> {
        val newList = mutableListOf<DeviceEntity>()
        list.forEach {
            // A null device type token is compared as an empty string. Everything except virtual
            // and IR devices is kept.
            val isFilter =
                !(ThingType.VirtualDevice.type == it.deviceTypeToken.orEmpty() || ThingType.IrDevice.type == it.deviceTypeToken.orEmpty())
            if (isFilter) {
                newList.add(it)
            }
        }
        return newList
    }

}
