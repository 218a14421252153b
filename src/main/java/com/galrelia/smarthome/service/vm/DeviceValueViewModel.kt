/*
 * Forwards device value reads and writes from the UI to a DeviceValueRepository built once from
 * the application.
 */
package com.galrelia.smarthome.service.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.galrelia.smarthome.service.database.area.DeviceValueRepository
import com.galrelia.smarthome.service.model.save.DeviceValue
import java.util.concurrent.ExecutionException

class DeviceValueViewModel(application: Application) : AndroidViewModel(application) {

    private var mValueRepository: DeviceValueRepository? = DeviceValueRepository(application)

    fun getListValue() = mValueRepository?.listValue

    fun getDeviceValue(token: String) = mValueRepository?.getDeviceValue(token)

    /**
     * Declares the checked exceptions so Java callers must handle them; the lookup goes through
     * the repository's getDevice.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun getDeviceValueAsync(token: String) = mValueRepository?.getDevice(token)

    /**
     * A null value is ignored, so nothing reaches the repository.
     */
    fun insertDeviceValue(deviceValue: DeviceValue?) {
        deviceValue?.let { mValueRepository?.insertDeviceValue(it) }
    }

    fun updateDeviceValue(deviceValue: DeviceValue?) {
        deviceValue?.let { mValueRepository?.updateDeviceValue(it) }
    }
}
