/*
 * Sends learned infrared data to the server address returned by getServerOpenHabIp. One method
 * fires a test command for a uid, and the other two save a general code set or air conditioner
 * data. Each method checks its inputs, reports an empty Failure when one is missing, builds the
 * call from ApiUtils.getThingService for that address and runs it through ApiCallListener.callApi.
 * Responses have no body, so success becomes Success(true), while both error paths drop the
 * listener message and report an empty Failure.
 */
package com.galrelia.smarthome.service.vm.device.ir

import android.app.Activity
import android.content.Context

import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.api.ResultOf
import com.galrelia.smarthome.service.model.device.CodeSetData
import com.galrelia.smarthome.service.model.device.IrDeviceAirDataOH
import com.galrelia.smarthome.service.model.device.learn.TestCommandOH
import com.galrelia.smarthome.service.vm.BaseRepository

class LearnOHRepo: BaseRepository<Any>() {
    fun sendTestCommand(context: Context?, uid: String?,
                        onResult: (isSuccess: Boolean, data: ResultOf<Boolean>) -> Unit){
        // An empty uid is rejected like a null one. The callback still fires before returning, so
        // callers get a result for bad input.
        if (uid.isNullOrEmpty() || context == null) {
            onResult(false, ResultOf.Failure(""))
            return
        }
        val ipOpenhab = getServerOpenHabIp(context)
        val call = ApiUtils.getThingService(ipOpenhab).sendTestCmdOH(TestCommandOH(uid))
        // The context is cast to Activity, so callers must pass an Activity context, not an
        // application context.
        ApiCallListener.callApi(context as Activity, call, "TestCommand",
            object :ApiResponseListener<Void>{
                override fun success(strApiName: String?, data: Void?) {
                    onResult(true, ResultOf.Success(true))
                }

                override fun error(strApiName: String?, strMessage: String?) {
                    onResult(false, ResultOf.Failure(""))
                }

                override fun failure(strApiName: String?, strMessage: String?) {
                    onResult(false, ResultOf.Failure(""))
                }

            }, "")
    }

    fun saveCommand(context: Context?, data: CodeSetData?,
                    onResult: (isSuccess: Boolean, data: ResultOf<Boolean>) -> Unit){
        // Only null checks are made here; the contents of data are sent without further checks.
        if (data == null || context == null) {
            onResult(false, ResultOf.Failure(""))
            return
        }
        val ipOpenhab = getServerOpenHabIp(context)
        val call = ApiUtils.getThingService(ipOpenhab).saveCommandOH(data)
        ApiCallListener.callApi(context as Activity, call, "TestCommand",
            object :ApiResponseListener<Void>{
                override fun success(strApiName: String?, data: Void?) {
                    onResult(true, ResultOf.Success(true))
                }

                override fun error(strApiName: String?, strMessage: String?) {
                    onResult(false, ResultOf.Failure(""))
                }

                override fun failure(strApiName: String?, strMessage: String?) {
                    onResult(false, ResultOf.Failure(""))
                }

            }, "")
    }

    fun saveCommandAircond(context: Context?, data: IrDeviceAirDataOH?,
                           onResult: (isSuccess: Boolean, data: ResultOf<Boolean>) -> Unit){
        if (data == null || context == null) {
            onResult(false, ResultOf.Failure(""))
            return
        }
        // The server address is resolved from the context on each call rather than kept in the
        // repository.
        val ipOpenhab = getServerOpenHabIp(context)
        val call = ApiUtils.getThingService(ipOpenhab).saveCommandAirOH(data)
        ApiCallListener.callApi(context as Activity, call, "TestCommand",
            object :ApiResponseListener<Void>{
                override fun success(strApiName: String?, data: Void?) {
                    onResult(true, ResultOf.Success(true))
                }

                override fun error(strApiName: String?, strMessage: String?) {
                    onResult(false, ResultOf.Failure(""))
                }

                override fun failure(strApiName: String?, strMessage: String?) {
                    onResult(false, ResultOf.Failure(""))
                }

            }, "")
    }

    override fun getData(onResult: (isSuccess: Boolean, data: ResultOf<Any>) -> Unit) {
    }
}
