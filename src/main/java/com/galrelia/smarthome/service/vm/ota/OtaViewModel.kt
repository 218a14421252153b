/*
 * Hands device-version requests to an OtaRepo built from the host activity. Every request method
 * goes through the nullable mOtaRepo, so it does nothing until initRepo has been given a non-null
 * activity. Callers must therefore call initRepo before any doRequest or fetch call.
 */
package com.galrelia.smarthome.service.vm.ota

import android.app.Application

import androidx.fragment.app.FragmentActivity

import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.vm.BaseViewModel

import java.lang.ref.WeakReference

class OtaViewModel(application: Application) : BaseViewModel(application) {
    private var mOtaRepo: OtaRepo? = null

    override fun initRepo(activity: FragmentActivity?) {
        // A null activity returns early and leaves any repo from an earlier call in place; a
        // non-null one replaces it.
        if (activity == null) return
        activity.let {
            mOtaRepo = OtaRepo(WeakReference<FragmentActivity>(it).get()!!)
        }
    }

    fun doRequestCurrentVersion() {
        mOtaRepo?.getCurrentVersionDevices()
    }

    fun doRequestCallRefreshVersionDevice(device: DeviceEntity) {
        mOtaRepo?.callRefreshVersionDevices(device)
    }

    fun getCurrentVersionDevicesFromApi(deviceEntities: List<DeviceEntity>) {
        // toMutableList gives the repo a new mutable list, so the caller's list is not handed over
        // directly.
        mOtaRepo?.getCurrentVersionDevicesFromApi(deviceEntities.toMutableList())
    }
}
