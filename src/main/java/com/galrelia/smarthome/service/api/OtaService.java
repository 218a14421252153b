/*
 * Declares the OTA firmware endpoints: checking the latest version by model, reading update state,
 * starting a version refresh for a home, and listing current device versions. All calls take the
 * Authorization value explicitly. updateVersionOta and refreshCurrentVersion target the same URL
 * with the same body type, so they send identical requests.
 */
package com.galrelia.smarthome.service.api;

import com.galrelia.smarthome.service.model.BaseResponse;
import com.galrelia.smarthome.service.model.ota.OtaCurrentVersionResponse;
import com.galrelia.smarthome.service.model.ota.OtaLatestResponse;
import com.galrelia.smarthome.service.model.ota.OtaRequest;
import com.galrelia.smarthome.service.model.ota.OtaStateRequest;
import com.galrelia.smarthome.service.model.ota.OtaStateResponse;
import com.galrelia.smarthome.service.model.ota.SpecNameRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface OtaService {

    /**
     * Uses POST so that the spec name can be sent as a JSON body instead of as query parameters.
     */
    @POST("smh/command-services/v1/ota/bymodel/check")
    Call<OtaLatestResponse> refreshLatestVersion(@Header("Authorization") String authHeader,
                                                 @Body SpecNameRequest otaRequest);

    /**
     * Reads OTA state with a POST whose body selects the devices or versions concerned.
     */
    @POST("smh/command-services/v1/ota/latest")
    Call<OtaStateResponse> getUpdateOtaState(@Header("Authorization") String authHeader,
                                             @Body OtaStateRequest otaRequest);

    /**
     * The homeToken is a path segment, and the OtaRequest body describes what to update.
     */
    @POST("smh/command-services/v1/ota/{homeToken}")
    Call<BaseResponse<Object>> updateVersionOta(@Header("Authorization") String authHeader,
                                                @Path("homeToken") String homeToken,
                                                @Body OtaRequest otaRequest);

    /**
     * Builds exactly the same request as updateVersionOta; the two differ only in the method name
     * callers use.
     */
    @POST("smh/command-services/v1/ota/{homeToken}")
    Call<BaseResponse<Object>> refreshCurrentVersion(@Header("Authorization") String authHeader,
                                                     @Path("homeToken") String homeToken,
                                                     @Body OtaRequest otaRequest);

    /**
     * Returns the current firmware versions for all devices under the given home token.
     */
    @GET("smh/command-services/v1/ota/info/{homeToken}")
    Call<OtaCurrentVersionResponse> getCurrentVersionDevices(@Header("Authorization") String authHeader,
                                                  @Path("homeToken") String homeToken);

}
