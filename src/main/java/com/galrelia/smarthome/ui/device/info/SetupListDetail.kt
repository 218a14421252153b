/*
 * Builds the device detail rows off the main thread and marks the adapter when the device is a
 * sensor type. It then, on the main thread, either adds the rows or shows a device error alert.
 * The isSetupDevice flag is set before any suspension, so later calls return early, even those
 * made while loading is still in progress.
 */
package com.galrelia.smarthome.ui.device.info

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.area.AreaEntity
import com.galrelia.smarthome.service.model.device.DeviceDetailInfo
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun DeviceInfoFragment.setupListDetail(deviceEntity: DeviceEntity?, listArea: List<AreaEntity>?) {
    if (deviceEntity == null) return
    if (isSetupDevice) return
    // The flag is raised before the IO switch, so a second call arriving mid-load also stops at
    // the guard above.
    isSetupDevice = true
    var listDetail = mutableListOf<DeviceDetailInfo>()
    // The list is built on the IO dispatcher, and only entries whose enable is true are kept.
    withContext(Dispatchers.IO) {
        listDetail = DeviceUtils.getListDetailDevice(
            requireContext(),
            deviceEntity,
            listArea,
            this@setupListDetail.isOwner
        )
            .filter { it.enable }
            .toMutableList()
    }

    val deviceTypeToken = deviceEntity?.deviceTypeToken ?: ""

    // The flag is true only for these nine type tokens. It is assigned before the rows are added,
    // so the adapter already knows it when it receives them.
    mAdapter?.isSensorDevice = (
        (ThingType.VinWaterLeak.type == deviceTypeToken
                || ThingType.XiaomiWaterLeak.type == deviceTypeToken
                || ThingType.SmokeSensor.type == deviceTypeToken
                || ThingType.XiaomiSmoke.type == deviceTypeToken
                || ThingType.SensorMagnet.type == deviceTypeToken
                || ThingType.VinDoorSensor.type == deviceTypeToken
                || ThingType.XiaomiLock.type == deviceTypeToken
                || ThingType.MotionSensor.type == deviceTypeToken
                || ThingType.LumiMotionSensor.type == deviceTypeToken)
    )

    withContext(Dispatchers.Main){
        // An empty list, for example when every entry is disabled, shows the device error alert
        // instead of adding rows.
        if (listDetail.isNullOrEmpty().not())
            mAdapter?.addData(listDetail)
        else
            AppUtils.showAlertMsg(
                requireContext(),
                getString(R.string.notification),
                getString(R.string.device_error)
            )
    }
}
