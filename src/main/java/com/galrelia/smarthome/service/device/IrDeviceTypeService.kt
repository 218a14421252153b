/*
 * Keeps one shared cache of infrared device types, filled from InfraredViewModel. Call
 * initInfraredDeviceTypes first: it creates the view model and observes listDeviceType, and each
 * non-empty list it sends replaces the cache. Until then, readers get a new empty list. onClear
 * drops the view model, so the next init builds a new one.
 */
package com.galrelia.smarthome.service.device

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType
import com.galrelia.smarthome.service.vm.InfraredViewModel
import java.lang.ref.WeakReference

object IrDeviceTypeService {
    @Volatile
    private var mInfraredDeviceTypeList: MutableList<InfraredDeviceType>? = null
    private lateinit var weakReference: WeakReference<FragmentActivity>
    private var mInfraredViewModelViewModel: InfraredViewModel? = null
    fun initInfraredDeviceTypes(activity: FragmentActivity) {
        weakReference = WeakReference(activity)
        val act = weakReference.get() ?: return
        // The view model is made once and reused for later activities, but each call adds another
        // observer.
        if (mInfraredViewModelViewModel == null) mInfraredViewModelViewModel =
            ViewModelProvider(act).get(
                InfraredViewModel::class.java
            )

        mInfraredViewModelViewModel!!.listDeviceType.observe(act) {
            if (it != null && it.isNotEmpty()) {
                mInfraredDeviceTypeList = it
            }
        }
    }

    /**
     * Returns the cached list itself, so a caller's edits change the shared cache.
     */
    fun getInfraredDeviceTypeList(): MutableList<InfraredDeviceType> {
        if (mInfraredDeviceTypeList == null) return mutableListOf()
        return mInfraredDeviceTypeList as MutableList<InfraredDeviceType>
    }

    fun setInfraredDeviceTypeList(iconDeviceTypeList: MutableList<InfraredDeviceType>) {
        IrDeviceTypeService.mInfraredDeviceTypeList = iconDeviceTypeList
    }

    fun onClear() {
        mInfraredViewModelViewModel?.onCleared()
        mInfraredViewModelViewModel = null
    }

    /**
     * The JvmName keeps this getter from clashing with getInfraredDeviceTypeList on the JVM.
     */
    @get:JvmName("infraredDeviceTypeListValue")
    val infraredDeviceTypeList: MutableList<InfraredDeviceType>
        get() = getInfraredDeviceTypeList()
}
