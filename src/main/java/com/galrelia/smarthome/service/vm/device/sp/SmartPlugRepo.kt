/*
 * Supplies device lists for the smart plug screen from two sources. One is a blocking read of the
 * local device table for a home. The other is a server request whose callback outcome is wrapped
 * in a ResultOf. Both depend on the DAO and application stored by init, and getData is left empty.
 */
package com.galrelia.smarthome.service.vm.device.sp

import android.app.Application
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.api.ResultOf
import com.galrelia.smarthome.service.database.area.AppDatabase
import com.galrelia.smarthome.service.database.area.DeviceDao
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.DeviceEntityResponse
import com.galrelia.smarthome.service.vm.BaseRepository

class SmartPlugRepo(application: Application) : BaseRepository<List<DeviceEntity>>() {

    /**
     * Set in init; the local read returns null whenever it is null.
     */
    private var deviceDao: DeviceDao? = null
    private var mApplication: Application? = null


    init {
        val appDatabase = AppDatabase.getAppDatabase(application)
        deviceDao = appDatabase.deviceDao
        mApplication = application
    }

    /**
     * Empty, so onResult is never invoked here; lists come only through the two getListDevice
     * overloads.
     */
    override fun getData(onResult: (isResult: Boolean, result: ResultOf<List<DeviceEntity>>) -> Unit) {}


    /**
     * Runs the DAO query on the calling thread and returns its result directly; the view model
     * calls it inside Dispatchers.IO. A missing DAO already yields null, so the trailing ?: null
     * changes nothing.
     */
    fun getListDevice(homeToken: String): List<DeviceEntity>? {
        return deviceDao?.getDeviceHomeSync(homeToken) ?: null
    }

    fun getListDevice(
        accessToken: String, homeToken: String, onResult: (isResult: Boolean,
            result: ResultOf<List<DeviceEntity>>) -> Unit
    ) {
        val service = ApiUtils.getDeviceService()
        val call = service.getListAssignments(accessToken, homeToken, 0, 500)
        ApiCallListener.callApi(mApplication?.applicationContext, call,
            "GetListDevice", object : ApiResponseListener<DeviceEntityResponse> {
                override fun success(strApiName: String?, response: DeviceEntityResponse?) {
                    // An empty or missing assignment list counts as failure, never as
                    // Success(emptyList): a successful response with zero items goes to the else
                    // branch.
                    if (response != null && response.isSuccess && (response.data?.assignmentList?.size ?: 0) > 0) {
                        val listDevice = response.data.assignmentList.toMutableList()
                        onResult(true, ResultOf.Success(listDevice))
                    } else {
                        // A null response or a null message becomes an empty failure text.
                        val message = response?.message ?: ""
                        onResult(false, ResultOf.Failure(message))
                    }
                }

                // error and failure both report Failure with an empty string for a null text, so
                // onResult gets false on every non-success path.
                override fun error(strApiName: String?, error: String?) {
                    onResult(false, ResultOf.Failure(error ?: ""))
                }

                override fun failure(strApiName: String?, message: String?) {
                    onResult(false, ResultOf.Failure(message ?: ""))
                }
            }, "")
    }
}
