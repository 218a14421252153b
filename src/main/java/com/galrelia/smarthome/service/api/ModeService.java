/*
 * Declares the command-services endpoints for favourites, device commands, modes (command groups),
 * AQI lookups and firmware version. Every method except executeModeOpenHab takes the Authorization
 * value as a parameter. executeModeOpenHab uses a relative path without the smh prefix and no auth
 * parameter. Its headers must therefore come from whichever client it is bound to.
 */
package com.galrelia.smarthome.service.api;

import com.galrelia.smarthome.service.model.BaseResponse;
import com.galrelia.smarthome.service.model.device.sensor.CityAqiResponse;
import com.galrelia.smarthome.service.model.device.sensor.StateAqiResponse;
import com.galrelia.smarthome.service.model.mode.CommandDataResponse;
import com.galrelia.smarthome.service.model.mode.CommandSiteWhere;
import com.galrelia.smarthome.service.model.mode.FavSceneCreate;
import com.galrelia.smarthome.service.model.mode.FavouriteDataResponse;
import com.galrelia.smarthome.service.model.mode.FavouriteSceneResponse;
import com.galrelia.smarthome.service.model.mode.ModeDeleteResponse;
import com.galrelia.smarthome.service.model.mode.ModeHomeAddNew;
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo;
import com.galrelia.smarthome.service.model.mode.ModeHomeRequest;
import com.galrelia.smarthome.service.model.mode.ModeHomeResponse;
import com.galrelia.smarthome.service.model.mode.ModeUpdateResponse;
import com.galrelia.smarthome.service.model.ota.OtaDeviceFirmwareVersion;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ModeService {

    /**
     * Posts the new favourite; the same response type is returned by deleteFavScene.
     */
    @POST("smh/command-services/v1/favorite")
    Call<FavouriteSceneResponse> createFavScene(@Header("Authorization") String authHeader,
                                                    @Body FavSceneCreate data);

    /**
     * Lists favourites filtered by the favoriteType query value, which is omitted when null.
     */
    @GET("smh/command-services/v1/favorite")
    Call<FavouriteDataResponse> getListFavouriteData(@Header("Authorization") String authHeader,
                                                    @Query("favoriteType") String favoriteType);

    /**
     * Removes a favourite by id and sends no body.
     */
    @DELETE("smh/command-services/v1/favorite/{favoriteId}")
    Call<FavouriteSceneResponse> deleteFavScene(@Header("Authorization") String authHeader,
                                                  @Path("favoriteId") String favoriteId);

    /**
     * Fetches the commands defined for a device type, keyed by the type token rather than a single
     * device.
     */
    @GET("smh/command-services/v1/commands/type/{deviceTypeToken}")
    Call<CommandDataResponse> getDeviceCommand(@Header("Authorization") String authHeader,
                                               @Path("deviceTypeToken") String deviceTypeToken);

    /**
     * Sends one command body to a specific device. The raw BaseResponse has no type argument, so
     * its payload is not parsed into a specific type. PlanApiService posts to this same URL.
     */
    @POST("smh/command-services/v1/commands/{deviceToken}")
    Call<BaseResponse> executeDevice(@Header("Authorization") String authHeader,
                                                  @Path("deviceToken") String deviceToken, @Body CommandSiteWhere command);

    /**
     * The parameter named gatewayToken fills the commandGroupId segment. The execution request
     * itself carries no body.
     */
    @POST("smh/command-services/v1/command-groups/{commandGroupId}/executions")
    Call<BaseResponse> executeMode(@Header("Authorization") String authHeader,
                                   @Path("commandGroupId") String gatewayToken);

    /**
     * Has no smh prefix and no Authorization parameter. Any auth headers must be added by the
     * client's interceptors, as the OpenHab clients in RetrofitClient do. Call<Void> discards the
     * response body.
     */
    @POST("command-groups/{commandGroupId}/executions")
    @Headers({"Accept: application/json", "Content-Type: text/plain"})
    Call<Void> executeModeOpenHab(@Path("commandGroupId") String modeToken);

    /**
     * Lists command groups for the home given by the home query parameter.
     */
    @GET("smh/command-services/v1/command-groups")
    Call<ModeHomeResponse> getListMode(@Header("Authorization") String authHeader,
                                                        @Query("home") String homeToken);
    /**
     * Creates a command group from the request body and returns the created entry.
     */
    @POST("smh/command-services/v1/command-groups")
    Call<ModeHomeAddNew> createMode(@Header("Authorization") String authHeader,
                                                        @Body ModeHomeRequest modeHomeAddNewRequest);
    /**
     * The parameter named gatewayId fills the commandGroupId segment, and the body carries the
     * full mode data.
     */
    @PUT("smh/command-services/v1/command-groups/{commandGroupId}")
    Call<ModeUpdateResponse> updateMode(@Header("Authorization") String authHeader,
                                                    @Path("commandGroupId") String gatewayId,
                                                    @Body ModeHomeInfo modeHomeAddNewRequest);

    /**
     * Deletes a command group by the id in its path.
     */
    @DELETE("smh/command-services/v1/command-groups/{commandGroupId}")
    Call<ModeDeleteResponse> deleteMode(@Header("Authorization") String authHeader,
                                                       @Path("commandGroupId") String commandGroupId);
    //Select city AQI
    @GET("smh/command-services/v1/aqi/cities")
    Call<StateAqiResponse> getListStateAqiByCity(@Header("Authorization") String authHeader, @Query("state") String stateId);
    //Fetch id aqi // no param
    @GET("smh/command-services/v1/aqi/states")
    Call<CityAqiResponse> getListCityAqi(@Header("Authorization") String authHeader);

    // Get device firmware version
    @GET("smh/command-services/v1/ota/logs/version/{deviceToken}")
    Call<BaseResponse<OtaDeviceFirmwareVersion>> getDeviceVersion(@Header("Authorization") String authHeader,
                                                                @Path("deviceToken") String deviceToken);
}
