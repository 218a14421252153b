package com.galrelia.smarthome.ui.automation

import android.text.TextUtils
import com.google.gson.Gson
import com.galrelia.smarthome.service.device.AirService
import com.galrelia.smarthome.service.model.BleType
import com.galrelia.smarthome.service.model.LearnType
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.LogUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ActionDeviceFragment {
    private fun handleDisplayDevices(deviceEntities: List<DeviceEntity>) {
        // All filtering runs off the main thread, and handleResponse at the end is called from a
        // Dispatchers.Default thread.
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.Default) {
                LogUtils.d("handleDisplayDevices START")

                // 1. Lọc mảng đầu vào ban đầu
                // - Loại bỏ các thiết bị có trong danh sách ngoại lệ
                // - Loại bỏ các thiết bị riêng lẻ có isToggle = true
                // - Loại bỏ các IrDevice có ir_type cụ thể
                // - Loại bỏ các thiết bị Sensor
                val initialFilteredMap = deviceEntities.filter { deviceEntity ->
                    val excludedDeviceTypes = listOf(
                        BleType.Ir.type,
                        ThingType.IrController2.type,
                        ThingType.Persistence.type,
                        ThingType.MqttBroker.type,
                        ThingType.Coordinator.type,
                        ThingType.Camera.type,
                        ThingType.VsmCamera.type,
                        ThingType.WeatherForecast.type,
                        ThingType.LumiMotionSensor.type,
                        ThingType.VinWaterLeak.type,
                        ThingType.XiaomiWaterLeak.type,
                        ThingType.MotionSensor.type,
                        ThingType.SmokeSensor.type,
                        ThingType.XiaomiSmoke.type,
                        ThingType.VinsmartSwitch1.type,
                        ThingType.VinsmartSwitch2.type,
                        ThingType.VinsmartSwitch2OneWire.type,
                        ThingType.VinsmartSwitch1OneWire.type,
                        ThingType.VinsmartSwitch3.type,
                        ThingType.VinsmartSwitch4.type,
                        ThingType.AreaStatus.type,
                        ThingType.VinsmartScene4.type,
                        ThingType.VinsmartScene4Old.type,
                        ThingType.VinsmartScene3.type,
                        ThingType.VinsmartScene1.type,
                        ThingType.VinsmartScene2.type,
                        ThingType.CurtainSwitch2.type,
                        ThingType.CurtainSwitch1New.type,
                        ThingType.CurtainSwitch2New.type,
                        ThingType.CoordinatorEmber.type,
                        ThingType.SensorEnvironment.type,
                        ThingType.SmartPlug.type,
                        ThingType.XiaomiPlug.type,
                        ThingType.VsmartPlug.type,
                        ThingType.AirPurifier.type,
                        ThingType.AirPurifier_BA400.type,
                        ThingType.AirPurifier_PO600.type,
                        ThingType.AirPurifier_PO800.type
                    )
                    // Types are compared exactly against the list, but the Sensor check is a
                    // substring match, so any type containing that text is dropped. A null
                    // deviceTypeToken makes the final !! throw.
                    !excludedDeviceTypes.contains(deviceEntity.deviceTypeToken) &&
                            deviceEntity.configurationGatewayClass?.isToggle != true &&
                            !(deviceEntity.deviceTypeToken == ThingType.IrDevice.type &&
                                    (deviceEntity.configurationGatewayClass?.ir_type == "TV" ||
                                            deviceEntity.configurationGatewayClass?.ir_type == "FAN" ||
                                            deviceEntity.configurationGatewayClass?.ir_type == "LIGHT")) &&
                            !deviceEntity?.deviceTypeToken?.contains(ThingType.Sensor.type)!!
                }

                // 2. Lọc ra các thiết bị có deviceTypeToken nằm trong danh sách chứa cha
                val masterDevices = deviceEntities.filter { deviceEntity ->
                    val masterDeviceTypes = listOf(
                        ThingType.VinsmartSwitch1.type,
                        ThingType.VinsmartSwitch2.type,
                        ThingType.VinsmartSwitch2OneWire.type,
                        ThingType.VinsmartSwitch1OneWire.type,
                        ThingType.VinsmartSwitch3.type,
                        ThingType.VinsmartSwitch4.type,
                        ThingType.IrController2.type,
                        ThingType.SmartPlug.type,
                        ThingType.VsmartPlug.type
                    )
                    // Masters are taken from the unfiltered input, because step 1 excludes these
                    // same switch and plug types.
                    masterDeviceTypes.contains(deviceEntity.deviceTypeToken)
                }.toMutableList()

                // 3. Chỉ giữ lại các thiết bị có thiết bị cha trong mảng thiết bị cha
                val noMasterDevice = initialFilteredMap.filter {
                    // Keeps only devices for which DeviceUtils.isHasMasterDevice returns true
                    // against masterDevices. The result is a new list.
                    DeviceUtils.isHasMasterDevice(it, masterDevices)
                }.toMutableList()
                // This is a separate copy, so removals from mDeviceEntities below never disturb
                // the loop over noMasterDevice.
                mDeviceEntities = noMasterDevice.toMutableList()

                // 4. Xóa thiết bị nếu gắn với rule
                val gson = Gson()
                val rulesDeviceTokens = mRules?.map {
                    if (it.configuration?.itemName?.endsWith("_ircommand") == true) {
                        val command = gson.fromJson(it.configuration?.command, HashMap::class.java)
                        if (command.containsKey("deviceThingUid")) {
                            // Tìm thiết bị có configurationGatewayClass.uid == command[deviceThingUid]
                            val deviceUid = command["deviceThingUid"]
                            mDeviceEntities!!.forEach { device ->
                                if (device.configurationGatewayClass.uid == deviceUid) {
                                    device.deviceToken
                                }
                            }
                        }
                    } else {
                        mDeviceEntities!!.forEach { device ->
                            if (device.configurationGatewayClass != null) {
                                if (device.configurationGatewayClass.item_name == it.configuration?.itemName) {
                                    device.deviceToken
                                }
                            }
                        }
                    }
                }

                // Xóa thiết bị khớp tokens
                if (!rulesDeviceTokens.isNullOrEmpty() && noMasterDevice.isNotEmpty()) {
                    for (deviceEntity in noMasterDevice) {
                        val toJson = gson.toJson(deviceEntity)
                        for (token in rulesDeviceTokens) {
                            // The token is matched as a substring of the whole JSON of the device,
                            // so a match in any field removes it. Removing an element that is
                            // already gone leaves the list unchanged.
                            if (!TextUtils.isEmpty("$token") && toJson.contains("$token")) {
                                mDeviceEntities!!.remove(deviceEntity)
                                // This only skips the IR controller check for this token. The
                                // remaining tokens are still tried.
                                continue
                            }
                            // IrDevice: kiểm tra itemChannelLinkJson của bộ điều khiển IR cha
                            if (deviceEntity.deviceTypeToken.orEmpty() == ThingType.IrDevice.type) {
                                // IR devices are also matched through their parent controller's
                                // itemChannelLinkJson. A null bridge_id or a controller not found
                                // among masterDevices skips this check.
                                deviceEntity.configurationGatewayClass?.bridge_id?.let { bridgeId ->
                                    AirService.getInstance().getIrController(bridgeId, masterDevices)?.let { master ->
                                        if (master.itemChannelLinkJson.contains("$token")) {
                                            mDeviceEntities!!.remove(deviceEntity)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                mDeviceEntities = mDeviceEntities?.filter {
                    // Lọc các thiết bị là IrDevice nhưng ir_type k phải là "AirConditioner"
                    if (it.deviceTypeToken == ThingType.IrDevice.type) {
                        // Step 1 already removed TV, FAN and LIGHT IR devices. Here every IrDevice
                        // whose ir_type is not AirConditioner is also dropped, and non-IR devices
                        // pass.
                        LearnType.AirConditioner.type == it.configurationGatewayClass?.ir_type
                    } else true
                }?.toMutableList()

                // - Xóa thiết bị nếu nằm trong mItemNames hoặc part deviceToken nằm trong chuỗi mItemNames
                // Tạo bản sao (copy) để an toàn khi remove
                if (!mDeviceEntities.isNullOrEmpty() && !mItemNames.isNullOrEmpty()) {
                    // Iterate a copy because mDeviceEntities itself shrinks inside the loop.
                    val iterator = mDeviceEntities!!.toMutableList() // Tạo list copy để tránh iterate ConcurrentModification
                    val gatewayPw = AppTokenManager.getInstance().getGatewayPw(context)

                    iterator.forEach {
                        // Tìm item name đầu tiên thỏa mãn điều kiện
                        val deviceConfigExists = mItemNames!!.firstOrNull { itemName ->
                            itemName == it.configurationGatewayClass?.item_name ||
                                    itemName.contains(it.deviceToken?.removePrefix("${gatewayPw}_").toString())
                        }
                        // Nếu có itemName nào hợp lệ, xóa thiết bị ra khỏi mảng gốc
                        if (!TextUtils.isEmpty(deviceConfigExists)) {
                            mDeviceEntities!!.remove(it)
                        }
                    }
                }
                LogUtils.d("handleDisplayDevices END")
                handleResponse()
            }
        }
    }
}
