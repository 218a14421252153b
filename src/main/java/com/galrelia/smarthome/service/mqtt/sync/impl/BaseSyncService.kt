/*
 * Shared base for device sync services. It holds the activity-scoped device view model, a Gson
 * instance, the refresh handler, the current device list, the selected device and a reference to
 * the shared state map. Subclasses read saved state through initMapData and write each device's
 * state back as JSON with saveAll, keyed by device token.
 */
package com.galrelia.smarthome.service.mqtt.sync.impl

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.service.mqtt.MapStateService
import com.galrelia.smarthome.service.mqtt.MqttRefreshHandlerService
import com.galrelia.smarthome.service.mqtt.sync.ISyncValueService
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import java.util.concurrent.ConcurrentHashMap

abstract class BaseSyncService(val mActivity: FragmentActivity) : ISyncValueService {
    /**
     * Resolved on first use, so mActivity must be usable by then; ViewModelProvider on one
     * activity returns the same DeviceViewModel each time.
     */
    protected val mDeviceViewModel by lazy { ViewModelProvider(mActivity).get(DeviceViewModel::class.java) }
    protected val mGson by lazy { Gson() }
    protected val mHandleStateService by lazy { MqttRefreshHandlerService }

    protected var mListDevices: List<DeviceEntity>? = null
    protected var mDevice: DeviceEntity? = null
    protected var mMapState: ConcurrentHashMap<String, String>? = null

    /**
     * Starts true and is never set false here, so handleSaveValue in subclasses proceeds unless a
     * subclass clears it.
     */
    protected var isInitDone: Boolean = true

    protected fun initMapData() {
        val mapService = MapStateService.getInstance()
        mMapState = mapService.getMapState()
    }

    /**
     * Serializes dataSave to JSON and stores it under deviceToken, so later reads of the state map
     * see the new value.
     */
    protected fun saveAll(deviceToken: String, dataSave: Any) {
        MapStateService.getInstance().putData(deviceToken, mGson.toJson(dataSave))
    }

    override fun setListDevice(list: List<DeviceEntity>?) {
        this.mListDevices = list
    }

    override fun handleSaveEnvRefresh(info: MqttMsgInfo?) {
        super.handleSaveEnvRefresh(info)
    }

    override fun handleSaveSensorEnvOpenhab(sensor: ParamsConstant.Sensor?, msg: String?) {
        super.handleSaveSensorEnvOpenhab(sensor, msg)
    }

    override fun handleSaveSensorEnvSw(sensor: ParamsConstant.Sensor?, info: MqttMsgInfo?) {
        super.handleSaveSensorEnvSw(sensor, info)
    }
}
