/*
 * Fetches device data from the remote API and reports it through a callback that takes a success
 * flag and a ResultOf. Each method builds a Retrofit Call from a service obtained through ApiUtils
 * and hands it to ApiCallListener.callApi with the activity. The listener's success, error and
 * failure callbacks are then mapped onto onResult. A result counts as successful only when the
 * response is non-null, its success flag is set and it carries data; every other path yields a
 * Failure whose message falls back to an empty string. The first three methods look up the access
 * token themselves, while getListDevice takes it from the caller.
 */
package com.galrelia.smarthome.service.vm.device

import androidx.fragment.app.FragmentActivity
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.api.ResultOf
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.DeviceEntityResponse
import com.galrelia.smarthome.service.model.device.info.DeviceProductInfo
import com.galrelia.smarthome.service.model.ota.OtaDeviceFirmwareVersion
import com.galrelia.smarthome.service.vm.BaseRepository
import com.galrelia.smarthome.utils.AppTokenManager
import retrofit2.Call

/**
 * Holds the activity for the whole lifetime of the repository, because every request passes it to
 * callApi and three methods also use it for the token lookup.
 */
class DeviceRemoteRepo(val activity: FragmentActivity) :
    BaseRepository<DeviceEntity>() {

    /**
     * Asks the device service for product info about the given device. Each listener callback
     * leads to a single onResult call, which passes true only with a Success.
     */
    fun getDeviceDetail(
        deviceToken: String,
        onResult: (success: Boolean, result: ResultOf<DeviceProductInfo>) -> Unit
    ) {
        val accessToken =
            AppTokenManager.getInstance().getAccessToken(activity)

        val call: Call<BaseResponse<DeviceProductInfo>> =
            ApiUtils.getDeviceService().getDetailInfoDevice(
                accessToken, deviceToken
            )

        ApiCallListener.callApi(
            activity, call, "DetailDevice",
            object : ApiResponseListener<BaseResponse<DeviceProductInfo>?> {
                override fun success(
                    strApiName: String,
                    response: BaseResponse<DeviceProductInfo>?
                ) {

                    // There are three outcomes. Present data gives Success; a response flagged
                    // unsuccessful or without data gives Failure with its message; a null response
                    // gives Failure with an empty message.
                    if (response != null) {
                        if (response.isSuccess && response.data != null) {
                            val deviceEntity =
                                response.data

                            onResult(true, ResultOf.Success(deviceEntity))
                        } else {
                            onResult(false, ResultOf.Failure(response.message ?: ""))
                        }
                    } else {
                        onResult(false, ResultOf.Failure(""))
                    }
                }

                override fun error(
                    strApiName: String,
                    error: String?
                ) {
                    // Both error and failure are reported as Failure, so callers cannot tell them
                    // apart from the result alone; null text becomes an empty string.
                    onResult(false, ResultOf.Failure(error ?: ""))
                }

                override fun failure(
                    strApiName: String,
                    message: String?
                ) {

                    onResult(false, ResultOf.Failure(message ?: ""))
                }
            })

    }

    /**
     * Follows the same flow as getDeviceDetail, but calls getDetailDevice and returns the full
     * DeviceEntity instead of DeviceProductInfo.
     */
    fun getDeviceDetailFull(
        deviceToken: String,
        onResult: (success: Boolean, result: ResultOf<DeviceEntity>) -> Unit
    ) {
        val accessToken =
            AppTokenManager.getInstance().getAccessToken(activity)

        val call: Call<BaseResponse<DeviceEntity>> =
            ApiUtils.getDeviceService().getDetailDevice(
                accessToken, deviceToken
            )

        // Passes the same "DetailDevice" name as getDeviceDetail, so the name alone does not tell
        // the two requests apart.
        ApiCallListener.callApi(
            activity, call, "DetailDevice",
            object : ApiResponseListener<BaseResponse<DeviceEntity>?> {
                override fun success(
                    strApiName: String,
                    response: BaseResponse<DeviceEntity>?
                ) {

                    if (response != null) {
                        if (response.isSuccess && response.data != null) {
                            val deviceEntity =
                                response.data

                            onResult(true, ResultOf.Success(deviceEntity))
                        } else {
                            onResult(false, ResultOf.Failure(response.message ?: ""))
                        }
                    } else {
                        onResult(false, ResultOf.Failure(""))
                    }
                }

                override fun error(
                    strApiName: String,
                    error: String?
                ) {
                    onResult(false, ResultOf.Failure(error ?: ""))
                }

                override fun failure(
                    strApiName: String,
                    message: String?
                ) {

                    onResult(false, ResultOf.Failure(message ?: ""))
                }
            })

    }

    /**
     * Fetches the firmware version through the mode service rather than the device service, again
     * under the "DetailDevice" name; the result mapping matches the other detail calls.
     */
    fun getDeviceFwVersion(
        deviceToken: String,
        onResult: (success: Boolean, result: ResultOf<OtaDeviceFirmwareVersion>) -> Unit
    ) {
        val accessToken =
            AppTokenManager.getInstance().getAccessToken(activity)

        val call: Call<BaseResponse<OtaDeviceFirmwareVersion>> =
            ApiUtils.getModeService().getDeviceVersion(accessToken, deviceToken)

        ApiCallListener.callApi(
            activity, call, "DetailDevice",
            object : ApiResponseListener<BaseResponse<OtaDeviceFirmwareVersion>?> {
                override fun success(
                    strApiName: String,
                    response: BaseResponse<OtaDeviceFirmwareVersion>?
                ) {

                    if (response != null) {
                        if (response.isSuccess && response.data != null) {
                            val data =
                                response.data

                            onResult(true, ResultOf.Success(data))
                        } else {
                            onResult(false, ResultOf.Failure(response.message ?: ""))
                        }
                    } else {
                        onResult(false, ResultOf.Failure(""))
                    }
                }

                override fun error(
                    strApiName: String,
                    error: String?
                ) {
                    onResult(false, ResultOf.Failure(error ?: ""))
                }

                override fun failure(
                    strApiName: String,
                    message: String?
                ) {

                    onResult(false, ResultOf.Failure(message ?: ""))
                }
            })

    }

    /**
     * Unlike the other methods, this takes the access token from the caller instead of reading it
     * from AppTokenManager.
     */
    fun getListDevice(
        accessToken: String,
        homeToken: String,
        onResult: (success: Boolean, result: ResultOf<List<DeviceEntity>>) -> Unit
    ) {
        // Passes fixed values of 0 and 500 as the last two arguments of getListAssignments, so
        // callers cannot change them.
        val call = ApiUtils.getDeviceService().getListAssignments(
            accessToken , homeToken , 0 , 500
        )
        ApiCallListener.callApi(
            activity, call, "GetListDevice",
            object : ApiResponseListener<DeviceEntityResponse?> {
                override fun success(
                    strApiName: String,
                    response: DeviceEntityResponse?
                ) {
                    if (response != null){
                        if(response.isSuccess){
                            // Null data or a null list counts as size 0, and an empty list is
                            // reported as Failure rather than as an empty Success. For example, an
                            // assignmentList of size 0 gives onResult(false, Failure(message)).
                            val size = response.data?.assignmentList?.size ?: 0
                            if (size > 0){
                                // A size above zero means data and assignmentList were non-null,
                                // so the !! holds; toMutableList hands onResult a copy of the
                                // list.
                                val list =  response.data!!.assignmentList.toMutableList()
                                onResult(true, ResultOf.Success(list))
                            }else{
                                onResult(false, ResultOf.Failure(response.message ?: ""))
                            }
                        }else{
                            onResult(false, ResultOf.Failure(response.message ?: ""))
                        }
                    }else{
                        onResult(false, ResultOf.Failure(""))
                    }
                }

                override fun error(
                    strApiName: String,
                    error: String?
                ) {
                    onResult(false, ResultOf.Failure(error ?: ""))
                }

                override fun failure(
                    strApiName: String,
                    message: String?
                ) {

                    onResult(false, ResultOf.Failure(message ?: ""))
                }
            },"")
    }


    /**
     * Left empty, so calling getData through BaseRepository never invokes onResult.
     */
    override fun getData(onResult: (Boolean, ResultOf<DeviceEntity>) -> Unit) {}

}
