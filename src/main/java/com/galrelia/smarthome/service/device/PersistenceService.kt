/*
 * Tracks the home's persistence device and builds gateway topic strings from its gateway
 * configuration. Call initDevice first: it creates a DeviceViewModel once and observes the device
 * list for the given area token. On each update, it stores the first entity whose type token
 * matches ThingType.Persistence. The topic getters read that shared device, look up a template key
 * in configurationGatewayHashMap and fill in the tenant and gateway id placeholders. While no
 * device is stored, they return an empty string. onClear drops the view model, so a later init
 * creates a new one.
 */
package com.galrelia.smarthome.service.device

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import java.lang.ref.WeakReference

object PersistenceService {
    private var mAreaToken: String? = ""
    private lateinit var weakReference: WeakReference<FragmentActivity>
    private var mDeviceViewModel: DeviceViewModel? = null
    @Volatile
    private var mPersistenceDevice: DeviceEntity? = null
    /**
     * The backslash stops Kotlin from treating this as a string template, so the constant is the
     * literal text "$gateway_id". The tenant placeholder below works the same way.
     */
    private const val GW_ID = "\$gateway_id"
    private const val TENANT_ID = "\$tenant"
    /**
     * Null until initDevice has set the reference, or once the activity is collected. The
     * isInitialized check avoids the exception a lateinit read would throw.
     */
    private val mContext: FragmentActivity?
        get() = if (::weakReference.isInitialized) weakReference.get() else null

    fun initDevice(activity: FragmentActivity, areaToken: String?) {
        weakReference = WeakReference(activity)
        val act = weakReference.get() ?: return
        if (mDeviceViewModel == null) mDeviceViewModel = ViewModelProvider(act).get(
            DeviceViewModel::class.java)

        mAreaToken = areaToken
        AppTokenManager.getInstance().getHomeToken(activity)
        if (mDeviceViewModel == null) return
        // Returns early, with no observer added, if the view model gives no LiveData for this
        // area.
        val deviceEntideviceHomeLiveDatatyList = mDeviceViewModel?.getDeviceHome(mAreaToken) ?: return
        deviceEntideviceHomeLiveDatatyList.observe(act) {
            getPersistenceDevice(it)
        }
    }

    /**
     * If the list has no persistence device, the stored one stays. If it has several, the first in
     * list order wins.
     */
    private fun getPersistenceDevice(list: List<DeviceEntity>?) {
        if (list == null || list.isEmpty()) return
        val listDevicePersistence = mutableListOf<DeviceEntity>()

        for (deviceEntity in list) {
            if (deviceEntity.deviceTypeToken == ThingType.Persistence.type) {
                listDevicePersistence.add(deviceEntity)
            }
        }
        if (listDevicePersistence.isNotEmpty()) {
            mPersistenceDevice = listDevicePersistence[0]
        }
    }

    fun getPersistenceTopic(): String {
        var topic = ""
        mPersistenceDevice ?: return topic
        val configurationGatewayHashMap = mPersistenceDevice?.configurationGatewayHashMap
        if (configurationGatewayHashMap != null) {
            // The gateway id comes from AppTokenManager's getGatewayPw. For example,
            // "home/$gateway_id/events" with "gw1" becomes "home/gw1/events", and a missing id
            // just removes the placeholder.
            topic = AppUtils.getValueFromKey(configurationGatewayHashMap, "event_topic")
            val gwID = AppTokenManager.getInstance().getGatewayPw(mContext) ?: ""
            topic = topic.replace(GW_ID, gwID)
        }
        return topic
    }

    /**
     * Property forms of getPersistenceTopic and get/setPersistenceDevice, which Kotlin callers use.
     */
    val persistenceTopic: String
        @JvmName("persistenceTopicValue") get() = getPersistenceTopic()

    /**
     * Assigning null through this property keeps the stored device, because setPersistenceDevice
     * ignores null.
     */
    var persistenceDevice: DeviceEntity?
        @JvmName("persistenceDeviceValue") get() = getPersistenceDevice()
        @JvmName("persistenceDeviceUpdate") set(value) = setPersistenceDevice(value)

    /**
     * Takes the home's persistence device from [list], as each list update in initDevice does.
     */
    fun setupPersistence(list: List<DeviceEntity>?) = getPersistenceDevice(list)

    fun setPersistenceDevice(entity: DeviceEntity?) {
        if (entity == null) return
        mPersistenceDevice = entity
    }

    /**
     * Unlike setPersistenceDevice, this accepts null. A null clears the stored device, and every
     * topic getter then returns "" until a new device arrives.
     */
    fun removePersistenceDevice(entity: DeviceEntity?) {
        mPersistenceDevice = entity
    }

    fun getPersistenceDevice(): DeviceEntity? {
        return mPersistenceDevice
    }

    /**
     * The tenant is filled in first, then the gateway id. For example, "$tenant/$gateway_id/rules"
     * with tenant "t1" and gateway id "gw1" gives "t1/gw1/rules".
     */
    fun getRuleRopic(): String {
        var topic = ""
        mPersistenceDevice ?: return topic
        val configurationGatewayHashMap = mPersistenceDevice?.configurationGatewayHashMap
        if (configurationGatewayHashMap != null) {
            var tenantId = AppUtils.getValueFromKey(configurationGatewayHashMap, "tenant") ?: ""
            val gwID = AppTokenManager.getInstance().getGatewayPw(mContext) ?: ""
            topic = AppUtils.getValueFromKey(configurationGatewayHashMap, "rule_cloud_topic") ?: ""
            topic = topic.replace(TENANT_ID, tenantId)
            topic = topic.replace(GW_ID, gwID)
            LogUtils.d("Persistence Rule Topic: $topic")
        }
        return topic
    }

    /**
     * Uses the same substitution as getRuleRopic, on the platform_groupcommand_topic template.
     */
    fun getSceneTopic(): String {
        var finalTopic = ""
        mPersistenceDevice ?: return finalTopic
        val configurationGatewayHashMap = mPersistenceDevice?.configurationGatewayHashMap
        if (configurationGatewayHashMap != null) {
            var tenantId = AppUtils.getValueFromKey(configurationGatewayHashMap, "tenant") ?: ""
            var topic =
                AppUtils.getValueFromKey(configurationGatewayHashMap, "platform_groupcommand_topic") ?: ""
            val gwID = AppTokenManager.getInstance().getGatewayPw(mContext) ?: ""
            finalTopic = topic.replace(TENANT_ID, tenantId)
            finalTopic = finalTopic.replace(GW_ID, gwID)
            LogUtils.d("Persistence Scene Topic: $finalTopic")
        }
        return finalTopic

    }

    fun onClear() {
        mDeviceViewModel?.onCleared()
        mDeviceViewModel = null
    }
}
