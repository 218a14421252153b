/*
 * Keeps the home's area-status device in a process-wide singleton. initDevice must run first: it
 * builds a DeviceViewModel scoped to the given activity and observes the home's device list. Each
 * list that is emitted refreshes the cached device.
 */
package com.galrelia.smarthome.service.device

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.utils.AppTokenManager
import java.lang.ref.WeakReference

object AreaStatusService {
    private lateinit var weakReference : WeakReference<FragmentActivity>
    @Volatile private var mAreaStatus : DeviceEntity? = null
    private var mDeviceViewModel: DeviceViewModel? = null
    fun initDevice(activity: FragmentActivity) {
        weakReference = WeakReference(activity)
        weakReference.get()?.let {
            // The view model is created once and reused by later initDevice calls until onClear
            // resets it.
            if (mDeviceViewModel == null) {
                mDeviceViewModel = ViewModelProvider(it).get(DeviceViewModel::class.java)
            }
            val homeToken = AppTokenManager.getInstance().getHomeToken(it)
            mDeviceViewModel?.getDeviceHome(homeToken)?.observe(it, Observer {
                getAreaStatus(it)
            })
        }

    }
    internal fun getAreaStatus(list: List<DeviceEntity>?) {
        if (list == null || list.isEmpty()) return
        // A non-empty list without a matching device sets the cache to null, while a null or empty
        // list leaves it unchanged.
        mAreaStatus = list.find {
            (it.deviceTypeToken ?: "") == ThingType.AreaStatus.type
        }

    }
    fun setPersistenceDevice(device: DeviceEntity?) {
        if (device == null) return
        mAreaStatus = device
    }
    fun getAreaStatus() = mAreaStatus
    fun onClear() {
        mDeviceViewModel?.onCleared()
        mDeviceViewModel = null
    }

    /**
     * The JVM name avoids a clash with the getAreaStatus() function, which has the same getter
     * signature.
     */
    @get:JvmName("areaStatusValue")
    val areaStatus: DeviceEntity?
        get() = getAreaStatus()
}
