/*
 * Keeps one process-wide cache of icon device types. The cache is filled from a ViewModel's
 * LiveData, which initIconDeviceTypes observes under the given activity's lifecycle. Until a
 * non-empty update arrives, the readers return a new empty list; after that they return the cached
 * list itself. onClear calls onCleared on the ViewModel and drops it, so the next init obtains a
 * fresh one.
 */
package com.galrelia.smarthome.service.device

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.galrelia.smarthome.service.model.device.type.IconDeviceType
import com.galrelia.smarthome.service.vm.IconDeviceTypeViewModel
import java.lang.ref.WeakReference

object IconDeviceTypeService {
    /**
     * Volatile so a list written by the observer or by setIconDeviceTypeList is seen by readers on
     * other threads.
     */
    @Volatile
    private var mIconDeviceTypeList: MutableList<IconDeviceType>? = null
    private var mIconDeviceTypeViewModel: IconDeviceTypeViewModel? = null
    private var weakReference: WeakReference<FragmentActivity>? = null

    fun initIconDeviceTypes(activity: FragmentActivity) {
        weakReference = WeakReference(activity)
        if (weakReference!!.get() != null) {
            // The ViewModel is kept across calls, but each init call registers one more observer,
            // tied to the newly given activity.
            if (mIconDeviceTypeViewModel == null) {
                mIconDeviceTypeViewModel = ViewModelProvider(weakReference!!.get() as FragmentActivity).get(
                    IconDeviceTypeViewModel::class.java
                )
            }
            mIconDeviceTypeViewModel!!.listIconDeviceType.observe(
                weakReference!!.get() as FragmentActivity,
                Observer { iconDeviceTypeList: MutableList<IconDeviceType>? ->
                    // an empty update keeps the last known list
                    if (iconDeviceTypeList != null && !iconDeviceTypeList.isEmpty()) {
                        mIconDeviceTypeList = iconDeviceTypeList
                    }
                })
        }
    }

    fun getIconDeviceTypeList(): MutableList<IconDeviceType> {
        return if (mIconDeviceTypeList != null) mIconDeviceTypeList!! else ArrayList()
    }

    fun setIconDeviceTypeList(iconDeviceTypeList: MutableList<IconDeviceType>) {
        mIconDeviceTypeList = iconDeviceTypeList
    }

    fun onClear() {
        if (mIconDeviceTypeViewModel != null) {
            mIconDeviceTypeViewModel!!.onCleared()
            mIconDeviceTypeViewModel = null
        }
    }

    /**
     * The JvmName keeps this getter from clashing on the JVM with the explicit
     * getIconDeviceTypeList method.
     */
    @get:JvmName("iconDeviceTypeListValue")
    val iconDeviceTypeList: MutableList<IconDeviceType>
        get() = getIconDeviceTypeList()
}
