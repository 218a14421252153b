/*
 * Declares the Retrofit calls for customer deployment. The lookups narrow step by step from
 * province to project to building to home, and each id taken from one result is passed as the
 * filter for the next query. The remaining calls read and submit home refunds and drive the
 * handover calls. The list calls default to page 0 with 100 items, and Kotlin fills in those
 * defaults at the call site before Retrofit sees the call.
 */
package com.galrelia.smarthome.service.api

import com.galrelia.smarthome.service.model.deploy.ApartmentEntityResponse
import com.galrelia.smarthome.service.model.deploy.BuildingEntityResponse
import com.galrelia.smarthome.service.model.deploy.GetRefundHomeInfoResponse
import com.galrelia.smarthome.service.model.deploy.HandoverCondomResponse
import com.galrelia.smarthome.service.model.deploy.HandoverSendOtpResponse
import com.galrelia.smarthome.service.model.deploy.HandoverVerifyOtpResponse
import com.galrelia.smarthome.service.model.deploy.PostRefundHomeResponse
import com.galrelia.smarthome.service.model.deploy.ProjectEntityResponse
import com.galrelia.smarthome.service.model.deploy.ProvinceEntityResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface DeploymentApiService {
    /**
     * Without arguments this returns only the first 100 provinces, so callers with more data must
     * pass later page values.
     */
    @GET("smh/customer-deployment-services/v1/provinces")
    fun getProvinces(
        @Header("Authorization") accessToken: String,
        @Query("page") page: Int = 0,
        @Query("pageSize") pageSize: Int = 100
    ): Call<ProvinceEntityResponse>

    /**
     * The provinceId is a province id from a getProvinces result, and the response is the project
     * list that getBuildingsByProjectId filters on.
     */
    @GET("smh/customer-deployment-services/v1/project-apartment")
    fun getProjectsByProvinceId(
        @Header("Authorization") accessToken: String,
        @Query("provinceId") provinceId: String,
        @Query("page") page: Int = 0,
        @Query("pageSize") pageSize: Int = 100
    ):  Call<ProjectEntityResponse>

    /**
     * The filter is named projectOfApartmentId, the same name searchApartment uses for the project
     * id.
     */
    @GET("smh/customer-deployment-services/v1/buildings")
    fun getBuildingsByProjectId(
        @Header("Authorization") accessToken: String,
        @Query("projectOfApartmentId") projectOfApartmentId: String,
        @Query("page") page: Int = 0,
        @Query("pageSize") pageSize: Int = 100
    ): Call<BuildingEntityResponse>


    /**
     * Retrofit omits only null parameters, so the empty-string defaults are still sent as
     * buildingId= and condoName=, and the server receives empty filters.
     */
    @GET("smh/customer-deployment-services/v1/homes")
    fun searchApartment(
        @Header("Authorization") accessToken: String,
        @Query("projectOfApartmentId") projectOfApartmentId: String,
        @Query("buildingId") buildingId: String = "",
        @Query("condoName") condoName: String = "",
        @Query("page") page: Int = 0,
        @Query("pageSize") pageSize: Int = 100
    ): Call<ApartmentEntityResponse>

    /**
     * The body type is nested inside the response class, so the request and reply models are kept
     * together.
     */
    @POST("smh/customer-deployment-services/v1/refund-home/action")
    fun doRefundHome(
        @Header("Authorization") accessToken: String,
        @Body body: PostRefundHomeResponse.RequestBody
    ): Call<PostRefundHomeResponse>

    /**
     * Looks up refund details for a single home, identified by its homeToken query value.
     */
    @GET("smh/customer-deployment-services/v1/refund-home")
    fun getRefundHomeInfo(
        @Header("Authorization") accessToken: String,
        @Query("homeToken") homeToken: String
    ): Call<GetRefundHomeInfoResponse>

    /**
     * The request bodies for the handover calls are the RequestBody types declared inside their view
     * models (OperatorTransferViewModel, UserReceiveViewModel, DeployerTransferViewModel); they are
     * taken as Any so that this service, and ApiUtils with it, don't wait on the deploy screens.
     */
    @POST("smh/customer-deployment-services/v1/handover-condom/sendOtp")
    fun handoverSendOtp(
        @Header("Authorization") accessToken: String,
        @Body body: Any
    ): Call<HandoverSendOtpResponse>

    /**
     * Takes the same header and untyped body as handoverSendOtp and parses the reply as
     * HandoverVerifyOtpResponse.
     */
    @POST("smh/customer-deployment-services/v1/handover-condom/verifyOtp")
    fun handoverVerifyOtp(
        @Header("Authorization") accessToken: String,
        @Body body: Any
    ): Call<HandoverVerifyOtpResponse>

    /**
     * Posts to the handover-condom path itself rather than to its sendOtp or verifyOtp subpaths.
     */
    @POST("smh/customer-deployment-services/v1/handover-condom")
    fun handoverCondo(
        @Header("Authorization") accessToken: String,
        @Body body: Any
    ): Call<HandoverCondomResponse>
}
