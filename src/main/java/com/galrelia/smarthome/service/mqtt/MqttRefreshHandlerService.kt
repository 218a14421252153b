/*
 * Turns incoming MQTT messages into device state objects for the app. initData must run first: it
 * observes the home's device list from DeviceViewModel and keeps the latest copy. Until that list
 * arrives, handleResponseState returns null. handleResponseState reads the online status from the
 * message values and asks the shared state handler for the active flag. The typed getters pass the
 * message straight to that same handler.
 */
package com.galrelia.smarthome.service.mqtt

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.save.AirPurifierSave
import com.galrelia.smarthome.service.model.save.Curtain1bSave
import com.galrelia.smarthome.service.model.save.Curtain2bSave
import com.galrelia.smarthome.service.model.save.DimmerSave
import com.galrelia.smarthome.service.model.save.GeneralSave
import com.galrelia.smarthome.service.model.save.GoogleHomeSave
import com.galrelia.smarthome.service.model.save.IrobotSave
import com.galrelia.smarthome.service.model.save.LampSave
import com.galrelia.smarthome.service.model.save.SensorEnvSave
import com.galrelia.smarthome.service.model.save.SensorSave
import com.galrelia.smarthome.service.model.save.SmartPlugSave
import com.galrelia.smarthome.service.model.save.XiaomiCleanSave
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.service.mqtt.service.IHandleStateSerivce
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils

object MqttRefreshHandlerService {

    /**
     * Built on first use and shared by every call in this object; all device-specific parsing is
     * delegated to it.
     */
    private val mHandleStateService: IHandleStateSerivce? by lazy {
        HandleStateImpl()
    }

    /**
     * Latest device list of the current home, replaced on each emission; null until the observer
     * in initData first fires.
     */
    private var mListDevice: List<DeviceEntity>? = null

    fun initData(activity: FragmentActivity) {
        val homeToken = AppTokenManager.getInstance().getHomeToken(activity)
        // The observer is bound to the activity's lifecycle, so list updates stop once that
        // activity is destroyed.
        ViewModelProvider(activity).get(DeviceViewModel::class.java).getDeviceHome(homeToken)?.observe(activity) {
            mListDevice = it
        }
    }

    fun handleResponseState(info: MqttMsgInfo?): GeneralSave? {
        // A missing message and a device list not yet loaded both give null, so callers must
        // handle an absent result.
        if (info == null || mListDevice == null) {
            LogUtils.e("List Device null")
            return null
        }

        if (info.valuesHash.isNullOrEmpty()) {
            return null
        }

        // A message without a status key counts as online; a status such as OFFLINE, or any other
        // text, makes disconnect true below.
        val status = AppUtils.getValueFromKey(info.valuesHash, "status") ?: "ONLINE"

        val disconnect = status != "ONLINE"
        // The list was checked for null above; the handler receives both the message and the
        // device list to work out the active flag.
        val active = mHandleStateService?.getStateDevice(info, mListDevice!!)
        return GeneralSave().also {
            it.active = active
            it.disconnect = disconnect
            it.statusRealFromMQTT = status
        }
    }

    /**
     * Each typed getter hands the message to the shared handler unchanged and returns its result
     * as is; none reads the device list, so they work before initData.
     */
    fun getEnvState(info: MqttMsgInfo): SensorEnvSave? = mHandleStateService?.getStateEnv(info)
    fun getCurtain2bState(info: MqttMsgInfo): Curtain2bSave? = mHandleStateService?.getStateCurtain2Layer(info)
    fun getCurtain1bState(info: MqttMsgInfo): Curtain1bSave? = mHandleStateService?.getStateCurtain1Layer(info)
    fun getLampState(info: MqttMsgInfo): LampSave? = mHandleStateService?.getStateLight(info)
    fun getDimmerState(info: MqttMsgInfo): DimmerSave? = mHandleStateService?.getStateDimmer(info)
    fun getGoogleHomeState(info: MqttMsgInfo): GoogleHomeSave? = mHandleStateService?.getStateGoogleHome(info)
    fun getSmartPlugState(info: MqttMsgInfo): SmartPlugSave? = mHandleStateService?.getSmartPlugHome(info)
    fun getSensorState(info: MqttMsgInfo): SensorSave? = mHandleStateService?.getStateSensor(info)
    fun getIrobotState(info: MqttMsgInfo): IrobotSave? = mHandleStateService?.getStateIrobot(info)
    fun getXiaomiCleanState(info: MqttMsgInfo): XiaomiCleanSave? = mHandleStateService?.getStateXiaomiClean(info)
    fun getAirPurifierState(info: MqttMsgInfo): AirPurifierSave? = mHandleStateService?.getStatePurifier(info)

}
