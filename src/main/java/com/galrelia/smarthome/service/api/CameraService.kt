/*
 * Declares the Retrofit calls the app makes to the camera backend. They cover fetching a streaming
 * token, registering, requesting, answering and revoking camera ownership, sending device
 * commands, paging through events, keeping or leaving a room, and reading storage settings. Every
 * method sends the caller's token as the Authorization header. Calls that return Call are run by
 * the caller with execute or enqueue, while suspend calls run inside a coroutine. Several methods
 * share an endpoint and differ only in their body or result type, such as devices/command and
 * room/register_owner_v2.
 */
package com.galrelia.smarthome.service.api

import com.galrelia.smarthome.service.device.camera.AcceptOwnerRequest
import com.galrelia.smarthome.service.device.camera.CameraAuthResponse
import com.galrelia.smarthome.service.device.camera.CameraConfigRequest
import com.galrelia.smarthome.service.device.camera.CameraEventResponse
import com.galrelia.smarthome.service.device.camera.CameraOwnerPermission
import com.galrelia.smarthome.service.device.camera.CameraOwnerRequest
import com.galrelia.smarthome.service.device.camera.CameraOwnerResponse
import com.galrelia.smarthome.service.device.camera.LeaveRoomRequest
import com.galrelia.smarthome.service.device.camera.RegisterOwnerRequest
import com.galrelia.smarthome.service.device.camera.RevokeOwnerRequest
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.ui.device.camera.network.api.BaseCamResponse
import com.galrelia.smarthome.ui.device.camera.storage.data.CameraStorageConfig

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit builds the implementation at runtime, and each accessToken is sent exactly as given, so
 * the caller supplies any scheme prefix the server expects.
 */
interface CameraService
{
    //region Camera api
    @GET("janus_token")
    fun getAuthToken(@Header("Authorization") accessToken: String): Call<CameraAuthResponse>

    /**API đăng ký mối quan hệ giữa camera và GW, user_token*/
    @POST("room/register_owner_v2")
    fun cameraRegisterOwner(@Header("Authorization") accessToken: String, @Body request: RegisterOwnerRequest): Call<CameraOwnerResponse>

    /** API push noti đến master khi share camera*/
    @POST("room/request_owner")
    fun cameraRequestOwner(@Header("Authorization") accessToken: String, @Body request: RegisterOwnerRequest): Call<CameraOwnerResponse>

    /**API master đồng ý gui kêt quả xác nhận từ master tới server*/
    @POST("room/response_owner")
    fun cameraResponseOwner(@Header("Authorization") accessToken: String, @Body request: AcceptOwnerRequest): Call<CameraOwnerResponse>

    /**API hủy chia sẻ cam từ slave tới server*/
    @POST("room/revoke_owner")
    fun cameraRevokeOwner(@Header("Authorization") accessToken: String, @Body request: RevokeOwnerRequest): Call<CameraOwnerResponse>
    //endregion

    @POST("devices/command")
    fun sendConfig(@Header("Authorization") accessToken: String, @Body device: CameraConfigRequest): Call<BaseResponse<Any>>

    // Posts to the same endpoint as sendConfig but returns the parsed body directly, so a non-2xx
    // status is thrown from the coroutine as an HttpException instead of being returned.
    @POST("devices/command")
    suspend fun sendConfigNew(@Header("Authorization") accessToken: String, @Body device: CameraConfigRequest): BaseCamResponse<Any>

    // Retrofit leaves out a query parameter whose value is null, so passing null for page or
    // pageSize drops paging and the server's defaults apply; the time strings are sent unchanged.
    @GET("events")
    fun getEvents(@Header("Authorization") accessToken: String,
                  @Query("device_token") deviceToken: String,
                  @Query("page") page: Int?,
                  @Query("limit") pageSize: Int?,
                  @Query("start_time") startTime: String,
                  @Query("end_time") endTime: String,
                  @Query("type") type: String): Call<CameraEventResponse>

    // The leading slash makes this path absolute, so it replaces any path in the base URL and
    // resolves from the host root instead of the relative events path above.
    @GET("/v1.0/api/events")
    fun getEventsForType(@Header("Authorization") accessToken: String,
                  @Query("device_token") deviceToken: String,
                  @Query("page") page: Int?,
                  @Query("limit") pageSize: Int?,
                  @Query("start_time") startTime: String,
                  @Query("end_time") endTime: String,
                  @Query("type") type: String): Call<CameraEventResponse>

    // Uses the same URL as cameraRegisterOwner but sends a CameraOwnerRequest body and reads the
    // reply as CameraOwnerPermission.
    @POST("room/register_owner_v2")
    fun getPermissionOwner(@Header("Authorization") accessToken: String, @Body ownerRequest: CameraOwnerRequest): Call<CameraOwnerPermission>

    // Wrapping the result in Response means HTTP errors are not thrown, so the caller must check
    // isSuccessful and handle a null body.
    @POST("room/register_owner_v2")
    suspend fun getPermissionOwnerResponse(@Header("Authorization") accessToken: String, @Body ownerRequest: CameraOwnerRequest): Response<CameraOwnerPermission>

    // Sends the same request type as getPermissionOwner to the keep_owner path and gets the same
    // result type back.
    @POST("room/keep_owner")
    fun pingStatus(@Header("Authorization") accessToken: String, @Body ownerRequest: CameraOwnerRequest): Call<CameraOwnerPermission>

    @POST("room/leave")
    fun leaveRoom(@Header("Authorization") accessToken: String, @Body leaveRoomRequest: LeaveRoomRequest): Call<BaseResponse<Any>>

    // Shares devices/command with sendConfig, so which command runs depends only on the contents
    // of the CameraConfigRequest.
    @POST("devices/command")
    fun stopPlayback(@Header("Authorization") accessToken: String, @Body device: CameraConfigRequest): Call<BaseResponse<Any>>

    // With encoded = true the token goes into the path without URL-encoding, so a token containing
    // a slash or a percent sign changes the path itself.
    @GET("storage-setting/{camera_token}")
    suspend fun getCameraStorageConfig(@Header("Authorization") accessToken: String,
                                       @Path("camera_token", encoded = true) cameraToken: String): BaseCamResponse<CameraStorageConfig>

    // A suspend call on the shared command endpoint, so failures arrive as exceptions in the
    // calling coroutine.
    @POST("devices/command")
    suspend fun setCameraStorageLocation(@Header("Authorization") accessToken: String,
                                         @Body config: CameraConfigRequest): BaseCamResponse<Any>

    // Takes the same request type as the command calls but posts it to reset_config.
    @POST("devices/reset_config")
    fun resetCameraDefaultConfig(@Header("Authorization") accessToken: String, @Body device: CameraConfigRequest): Call<BaseResponse<Any>>
}
