/*
 * Declares two suspend Retrofit calls that read device states from one path. The POST form asks
 * about the devices listed in its body, and the GET form sends no body. Both unwrap the list from
 * BaseCamResponse and throw from the coroutine on a non-2xx status.
 */
package com.galrelia.smarthome.service.api

import com.galrelia.smarthome.service.model.device.status.CheckDeviceStatusRequest
import com.galrelia.smarthome.service.model.device.status.CheckDeviceStatusResponse
import com.galrelia.smarthome.ui.device.camera.network.api.BaseCamResponse

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface KTDeviceService
{
    // Only the device tokens carried in the CheckDeviceStatusRequest body are queried.
    @POST("smh/device-services/v1/devicestates/v2")
    suspend fun checkDeviceStateV2New(@Header("Authorization") accessToken: String,
                                      @Body deviceTokens: CheckDeviceStatusRequest): BaseCamResponse<List<CheckDeviceStatusResponse>>

    // The states of every device of the home the x-home-token header names.
    @GET("smh/device-services/v1/devicestates/v2")
    suspend fun checkDeviceStatus(@Header("Authorization") accessToken: String): BaseCamResponse<List<CheckDeviceStatusResponse>>
}
