package com.galrelia.smarthome.ui.device

import android.content.Context
import android.util.Log
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.device.AirService
import com.galrelia.smarthome.service.device.VirtualService
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.area.AreaEntity
import com.galrelia.smarthome.service.model.device.DeviceDetailInfo
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.ui.device.helper.getDeviceTypeName
import com.galrelia.smarthome.ui.device.helper.isShowTextInitializing
import com.galrelia.smarthome.utils.AppTokenManager
import java.text.Collator
import java.util.Locale

object DeviceUtils {

    private const val TAG = "DeviceUtils"

    /**
     * Only virtual and IR devices depend on a master in the given list; every other type counts as
     * having one. A missing configuration or id yields false, not true.
     */
    fun isHasMasterDevice(device: DeviceEntity, list: List<DeviceEntity>): Boolean {
        val token = device.deviceTypeToken ?: ""
        if (token == ThingType.VirtualDevice.getType()) {
            // A virtual device's master is looked up by its parent_uid within the list passed in,
            // not across all devices.
            device.configurationGatewayClass?.parent_uid?.let { parentUid ->
                return VirtualService.getSwitchMaster(parentUid, list)?.let {
                    true
                } ?: false
            }
            return false
        }

        if (token == ThingType.IrDevice.getType()) {
            // An IR device's master is its IR controller, found by the bridge_id in its
            // configuration.
            device.configurationGatewayClass?.bridge_id?.let { codeId ->
                return AirService.getInstance().getIrController(codeId, list)?.let {
                    true
                } ?: false
            }
            return false
        }
        return true
    }

    /**
     * Same check as isHasMasterDevice, but IR devices are not checked here and always return true.
     */
    fun isHasMasterVirtualDevice(
        device: DeviceEntity,
        list: List<DeviceEntity>,
    ): Boolean {
        // Elvis binds tighter than !=, so a null token is compared as "" and returns true.
        if (device.deviceTypeToken ?: "" != ThingType.VirtualDevice.getType()) {
            return true
        }
        device.configurationGatewayClass?.parent_uid?.let { parentUid ->
            return VirtualService.getSwitchMaster(parentUid, list)?.let {
                true
            } ?: false
        }
        return false
    }

    /**
     * Returns false for every listed type and true for any other token, including unknown ones.
     */
    fun isValidSceneDevice(deviceTypeToken: String): Boolean {
        return !(deviceTypeToken == ThingType.IrController2.getType() || deviceTypeToken == ThingType.MqttBroker.getType() ||
                deviceTypeToken == ThingType.Persistence.getType() || deviceTypeToken == ThingType.VinsmartSwitch1.getType()
                || deviceTypeToken == ThingType.VinsmartSwitch2.getType() || deviceTypeToken == ThingType.VinsmartSwitch2OneWire.getType()
                || deviceTypeToken == ThingType.VinsmartSwitch1OneWire.getType() || deviceTypeToken == ThingType.VinsmartSwitch3.getType()
                || deviceTypeToken == ThingType.VinsmartSwitch4.getType() || deviceTypeToken == ThingType.VinsmartScene4.getType()
                || deviceTypeToken == ThingType.VinsmartScene4Old.getType() || deviceTypeToken == ThingType.VinsmartScene3.getType()
                || deviceTypeToken == ThingType.VinsmartScene2.getType() || deviceTypeToken == ThingType.VinsmartScene1.getType()
                || deviceTypeToken == ThingType.Sensor.getType() || deviceTypeToken == ThingType.Camera.getType() || deviceTypeToken == ThingType.VsmCamera.getType() || deviceTypeToken == ThingType.VinWaterLeak.getType()
                || deviceTypeToken == ThingType.MotionSensor.getType()
                || deviceTypeToken == ThingType.SmokeSensor.getType()
                || deviceTypeToken == ThingType.LumiMotionSensor.getType()
                || deviceTypeToken == ThingType.VinsmartScene2.getType()
                || deviceTypeToken == ThingType.XiaomiLock.getType()
                || deviceTypeToken == ThingType.Gateway.getType()
                || deviceTypeToken == ThingType.UdpBridge.getType()
                || deviceTypeToken == ThingType.WeatherApi.getType()
                || deviceTypeToken == ThingType.CurtainSwitch2.getType()
                || deviceTypeToken == ThingType.CurtainSwitch1New.getType()
                || deviceTypeToken == ThingType.CurtainSwitch2New.getType()
                || ThingType.AirPurifier.getType() == deviceTypeToken
                || ThingType.AirPurifier_BA400.getType() == deviceTypeToken
                || ThingType.AirPurifier_PO600.getType() == deviceTypeToken
                || ThingType.AirPurifier_PO800.getType() == deviceTypeToken)
    }

    fun sortListDeviceByName(listDevice: List<DeviceEntity>): MutableList<DeviceEntity> {
        // Vietnamese collation so accented names sort naturally
        val collatorInstance = Collator.getInstance(Locale("vi", "VN"))
        // sortedWith is stable, so devices with equal names keep their input order. A new list is
        // returned and the input is not reordered.
        return listDevice.sortedWith(compareBy(collatorInstance) { it.deviceName }).toMutableList()
    }

    fun getListDetailDevice(
        context: Context,
        deviceEntity: DeviceEntity,
        listArea: List<AreaEntity>? = null,
        isOwner: Boolean
    ): MutableList<DeviceDetailInfo> {
        // Rows are added in display order, so moving an add call moves that row in the detail
        // screen.
        val listDevicesInfo: MutableList<DeviceDetailInfo> = mutableListOf()
        // The gateway password is read once and used only to decide whether ReplaceDevice is
        // shown.
        val gatewayPw = AppTokenManager.getInstance().getGatewayPw(context)
        var bridgeTypeIr: String
        val deviceType = deviceEntity.deviceTypeToken ?: ""
        val isDisconnect = deviceEntity.isDisconnected
        // Typed Any? so that a Boolean isToggle and the "" placeholder can share one variable for
        // the check further down.
        var toggleIr: Any?

        if (deviceType == ThingType.IrDevice.getType()) {
            toggleIr = deviceEntity.configurationGatewayClass.isToggle
        } else {
            toggleIr = ""
        }

        if (deviceType == ThingType.IrDevice.getType()) {
            bridgeTypeIr = deviceEntity.configurationGatewayClass.ir_type
                ?: ""

        } else {
            bridgeTypeIr = ""
        }

        Log.e(TAG, "deviceType $deviceType")
        Log.e(TAG, "isDisconnect $isDisconnect")

        // Firmware updating takes precedence over disconnected, and disconnected over connected. A
        // disconnected device reporting an initializing MQTT state shows "initializing" instead of
        // "disconnected".
        val status = if (deviceEntity.isFirmUpdating) {
            context.getString(R.string.status_updating)
        } else if (isDisconnect) {
            if (deviceEntity.getStatusRealFromMQTT().isShowTextInitializing()) {
                context.getString(R.string.initializing)
            } else {
                context.getString(R.string.disconnected)
            }
        } else {
            context.getString(R.string.connected)
        }

        if (deviceType == ThingType.VirtualDevice.getType()) {
            listDevicesInfo.add(
                DeviceDetailInfo(
                    DeviceInfo.EditName.getMode(),
                    context.getString(R.string.edit_device), ""
                )
            )
        } else {
            listDevicesInfo.add(
                DeviceDetailInfo(
                    DeviceInfo.EditName.getMode(),
                    context.getString(R.string.edit_name),
                    ""
                )
            )
        }
        listDevicesInfo.add(
            DeviceDetailInfo(
                DeviceInfo.TypeDevice.getMode(),
                context.getString(R.string.type_device),
                getDeviceTypeName(context, deviceEntity)
            )
        )
        listDevicesInfo.add(
            DeviceDetailInfo(
                DeviceInfo.DeviceStatus.getMode(),
                context.getString(R.string.device_status), status
            )
        )

        if (isNotAirPurifier(deviceType)) {
            listDevicesInfo.add(
                DeviceDetailInfo(
                    DeviceInfo.ActivityHistory.getMode(),
                    context.getString(R.string.activity_history), ""
                )
            )
        }

        // The location row needs a non-empty area list from the caller. Gateways and the three air
        // purifier models never get it.
        if (!listArea.isNullOrEmpty() && ThingType.Gateway.getType() != deviceType && isNotAirPurifier(deviceType)
        ) {
            listDevicesInfo.add(
                DeviceDetailInfo(
                    DeviceInfo.Location.getMode(),
                    context.getString(R.string.change_location), ""
                )
            )
        }

        listDevicesInfo.add(
            DeviceDetailInfo(
                DeviceInfo.HomeDevice.getMode(),
                context.getString(R.string.device_house),
                AppTokenManager.getInstance().getHomeName(context)
            )
        )

        if (ThingType.VirtualDevice.getType() != deviceType && ThingType.IrDevice.getType() != deviceType && ThingType.Gateway.getType() != deviceType) {
            // Replacing a device needs a stored gateway password. With none saved, the row is
            // omitted.
            if (!gatewayPw.isNullOrEmpty() && isNotAirPurifier(deviceType) && ThingType.VsmCamera.getType() != deviceType) {
                listDevicesInfo.add(
                    DeviceDetailInfo(
                        DeviceInfo.ReplaceDevice.getMode(),
                        context.getString(R.string.replace_device), ""
                    )
                )
            }
        }

        if (deviceType == ThingType.IrDevice.getType()) {
            // toggleIr is Boolean only for IR devices and "" otherwise, so this is true only for
            // an IR device whose isToggle is exactly false. Only AC-type IR remotes without toggle
            // mode get scene and automation rows.
            if ((bridgeTypeIr == "AC" || bridgeTypeIr == "Air Conditioner") && toggleIr == false) {
                listDevicesInfo.add(
                    DeviceDetailInfo(
                        DeviceInfo.ListScene.getMode(),
                        context.getString(R.string.list_scene), ""
                    )
                )
                listDevicesInfo.add(
                    DeviceDetailInfo(
                        DeviceInfo.ListAuto.getMode(),
                        context.getString(R.string.list_auto), ""
                    )
                )
            }
        } else {
            if (!isSwitchScene(deviceType) && !isSwitchCurtainScene(deviceType) && !isAirPurifier(
                    deviceType
                ) && !isCamera(deviceType)
            ) {
                // This if has no braces, so it guards only the ListScene row. Sensors still get
                // the ListAuto row below.
                if (!isSensorDevice(deviceType))
                    listDevicesInfo.add(
                        DeviceDetailInfo(
                            DeviceInfo.ListScene.getMode(),
                            context.getString(R.string.list_scene), ""
                        )
                    )
                listDevicesInfo.add(
                    DeviceDetailInfo(
                        DeviceInfo.ListAuto.getMode(),
                        context.getString(R.string.list_auto), ""
                    )
                )
            }
        }

        // Gateways are excluded even when isConfigDevice accepts their type.
        if (isConfigDevice(deviceType) && ThingType.Gateway.getType() != deviceType) {
            listDevicesInfo.add(
                DeviceDetailInfo(
                    DeviceInfo.Config.getMode(),
                    context.getString(R.string.config_device), ""
                )
            )
        }

        // Both camera types get the same six camera rows, including their own ChangeWifi row.
        if (deviceType == ThingType.Camera.getType() || deviceType == ThingType.VsmCamera.getType()) {
            listDevicesInfo.add(
                DeviceDetailInfo(
                    DeviceInfo.ConfigCameraRecordVideo.getMode(),
                    context.getString(R.string.camera_config_record), ""
                )
            )
            listDevicesInfo.add(
                DeviceDetailInfo(
                    DeviceInfo.ConfigCameraDevice.getMode(),
                    context.getString(R.string.camera_configuration_mode), ""
                )
            )

            listDevicesInfo.add(DeviceDetailInfo(DeviceInfo.SettingScheduleWarningCamera.getMode()
                , context.getString(R.string.camera_setting_schedule_notifi), ""))

            listDevicesInfo.add(DeviceDetailInfo(DeviceInfo.CameraResetDefaultConfig.getMode()
                , context.getString(R.string.camera_reset_default_configuration), ""))

            listDevicesInfo.add(DeviceDetailInfo(DeviceInfo.ChangeWifi.getMode()
                , context.getString(R.string.change_wifi), ""))

            listDevicesInfo.add(DeviceDetailInfo(DeviceInfo.CameraStorageSettings.getMode()
                , context.getString(R.string.camera_storage_setting), ""))

        }

        // Virtual devices, IR devices and the three air purifier models have no hardware info
        // rows. The same condition guards HardwareVersion and ModelId below.
        if (ThingType.VirtualDevice.getType() != deviceType && ThingType.IrDevice.getType() != deviceType && isNotAirPurifier(deviceType)) {
            listDevicesInfo.add(
                DeviceDetailInfo(
                    DeviceInfo.Serial.getMode(),
                    context.getString(R.string.serial_number), ""
                )
            )
            listDevicesInfo.add(
                DeviceDetailInfo(
                    DeviceInfo.Manufacture.getMode(),
                    context.getString(R.string.manufacturer),
                    ""
                )
            )
            listDevicesInfo.add(
                DeviceDetailInfo(
                    DeviceInfo.FirmwareVersion.getMode(),
                    context.getString(R.string.firmwave_version),
                    ""
                )
            )
            listDevicesInfo.add(
                DeviceDetailInfo(
                    DeviceInfo.DateProduce.getMode(),
                    context.getString(R.string.date_product), ""
                )
            )
            listDevicesInfo.add(
                DeviceDetailInfo(
                    DeviceInfo.DateActive.getMode(),
                    context.getString(R.string.date_active), ""
                )
            )
            listDevicesInfo.add(
                DeviceDetailInfo(
                    DeviceInfo.MacAddress.getMode(),
                    context.getString(R.string.mac_address_without_colon),
                    ""
                )
            )
            listDevicesInfo.add(
                DeviceDetailInfo(
                    DeviceInfo.Guarantee.getMode(),
                    context.getString(R.string.guarantee_info),
                    ""
                )
            )
        }

        // Gateways get ChangeWifi here, after the hardware info rows, so the row appears in a
        // different place than it does for cameras.
        if (ThingType.Gateway.getType() == deviceType) {
            listDevicesInfo.add(
                DeviceDetailInfo(
                    DeviceInfo.ChangeWifi.getMode(),
                    context.getString(R.string.change_wifi), ""
                )
            )
        }

        if (ThingType.VirtualDevice.getType() != deviceType && ThingType.IrDevice.getType() != deviceType && isNotAirPurifier(deviceType)) {
            listDevicesInfo.add(
                DeviceDetailInfo(
                    DeviceInfo.HardwareVersion.getMode(),
                    context.getString(R.string.hardware_version),
                    ""
                )
            )
            listDevicesInfo.add(
                DeviceDetailInfo(
                    DeviceInfo.ModelId.getMode(),
                    context.getString(R.string.model_id), ""
                )
            )
        }

        // Every non-gateway device gets a Delete row. A gateway gets one only when isOwner is
        // true, so a non-owner's gateway list ends without Delete.
        if (ThingType.Gateway.getType() != deviceType || (ThingType.Gateway.getType() == deviceType && isOwner)
        ) {
            // Title and value are both left empty for this row.
            listDevicesInfo.add(
                DeviceDetailInfo(
                    DeviceInfo.Delete.getMode(),
                    "", ""
                )
            )
        }
        return listDevicesInfo
    }

    /**
     * Only these three models are matched, so the generic ThingType.AirPurifier token counts as
     * not an air purifier here. The scene and automation branch uses isAirPurifier instead.
     */
    private fun isNotAirPurifier(deviceType: String): Boolean {
        return ThingType.AirPurifier_BA400.getType() != deviceType
                && ThingType.AirPurifier_PO600.getType() != deviceType
                && ThingType.AirPurifier_PO800.getType() != deviceType
    }

}
