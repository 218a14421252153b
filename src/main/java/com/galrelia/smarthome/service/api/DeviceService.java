/*
 * Retrofit calls for the cloud's device endpoints, grouped by path: assignments, devices, device
 * states and statistics, MQTT account data, camera history and schedules, and IR commands, brands
 * and code sets. Several methods share one path and differ only in their query values or in the
 * model the response is parsed into, so a caller picks the method whose return type fits. Every
 * method except getDeviceEntitiesObs takes the Authorization value as a parameter and returns a
 * Call; that one returns an RxJava Observable.
 */
package com.galrelia.smarthome.service.api;

import com.google.gson.JsonObject;
import com.galrelia.smarthome.service.model.BaseResponse;
import com.galrelia.smarthome.service.model.RfCode;
import com.galrelia.smarthome.service.model.device.BrandNameDataServer;
import com.galrelia.smarthome.service.model.device.BrandNameServerResponse;
import com.galrelia.smarthome.service.model.device.CodeSetDataServer;
import com.galrelia.smarthome.service.model.device.DeviceCreateInfo;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.device.DeviceEntityResponse;
import com.galrelia.smarthome.service.model.device.DeviceValidResponse;
import com.galrelia.smarthome.service.model.device.IrDeviceAirDataServer;
import com.galrelia.smarthome.service.model.device.IrDeviceTvDataServer;
import com.galrelia.smarthome.service.model.device.StatisticResponse;
import com.galrelia.smarthome.service.model.device.UpdateAssignRequest;
import com.galrelia.smarthome.service.model.device.ble.DeviceAddResponse;
import com.galrelia.smarthome.service.model.device.door.DeviceStatusResponse;
import com.galrelia.smarthome.service.model.device.info.DeviceProductInfo;
import com.galrelia.smarthome.service.model.device.learn.LearnTvResponse;
import com.galrelia.smarthome.service.model.device.learn.ServerLearnAirResponse;
import com.galrelia.smarthome.service.model.device.learn.ServerLearnTvResponse;
import com.galrelia.smarthome.service.model.device.status.CheckDeviceStatusResponse;
import com.galrelia.smarthome.service.model.others.MqttAccountServer;
import com.galrelia.smarthome.service.model.user.UserMqtt;
import com.galrelia.smarthome.ui.device.camera.history.HistoryActivityCameraResponse;
import com.galrelia.smarthome.service.model.historyschedulecamera.HistoryScheduleCameraResponse;
import com.galrelia.smarthome.ui.device.camera.schedule.RequestAddScheduleCamera;
import com.galrelia.smarthome.ui.device.camera.schedule.RequestDeleteScheduleCamera;

import java.util.List;

import io.reactivex.Observable;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The cloud's devices of a home ("assignments"), their states, history and the IR code sets.
 */
public interface DeviceService {

    /**
     * Pages through a home's assignments; page and pageSize are ints, so they are always sent,
     * while a null homeToken is left out.
     */
    @GET("smh/device-services/v1/assignments")
    Call<DeviceEntityResponse> getListAssignments(@Header("Authorization") String authHeader,
                                                  @Query("home") String homeToken,
                                                  @Query("page") int page,
                                                  @Query("pageSize") int pageSize);

    /**
     * Same request as getListAssignments, but the reply stays an untyped Gson JsonObject for
     * callers that read the JSON themselves.
     */
    @GET("smh/device-services/v1/assignments")
    Call<JsonObject> getDeviceEntitiesString(@Header("Authorization") String authHeader,
                                             @Query("home") String homeToken,
                                             @Query("page") int page,
                                             @Query("pageSize") int pageSize);

    /**
     * Same path, but it sends no page or pageSize at all.
     */
    @GET("smh/device-services/v1/assignments")
    Call<DeviceEntityResponse> getDeviceEntities(@Header("Authorization") String authHeader,
                                                 @Query("home") String homeToken);

    /**
     * Has no Authorization parameter; Retrofit omits deviceToken when it is null, so
     * getDeviceEntitiesObs(home, null) sends only the home query.
     */
    @GET("smh/device-services/v1/assignments")
    Observable<DeviceEntityResponse> getDeviceEntitiesObs(@Query("home") String homeToken,
                                                          @Query("deviceToken") String deviceToken);

    /**
     * Reads one assignment by device token; the path value must not be null.
     */
    @GET("smh/device-services/v1/assignments/{deviceToken}")
    Call<BaseResponse<DeviceEntity>> getDetailDevice(@Header("Authorization") String authHeader,
                                                     @Path("deviceToken") String deviceToken);

    /**
     * Shares this path with getDetailDevice; the body is an UpdateAssignRequest, and the reply is
     * a DeviceEntity wrapped in a BaseResponse.
     */
    @PUT("smh/device-services/v1/assignments/{deviceToken}")
    Call<BaseResponse<DeviceEntity>> updateAssignment(@Header("Authorization") String authHeader,
                                                      @Path("deviceToken") String deviceToken,
                                                      @Body UpdateAssignRequest request);

    /**
     * Product information comes from 'devices/{token}/info', apart from the assignment read above.
     */
    @GET("smh/device-services/v1/devices/{deviceToken}/info")
    Call<BaseResponse<DeviceProductInfo>> getDetailInfoDevice(@Header("Authorization") String authHeader,
                                                              @Path("deviceToken") String deviceToken);

    /**
     * createDevice posts to 'devices', while createDeviceWifi posts the same DeviceCreateInfo to
     * 'devices/{type}' and parses a DeviceAddResponse.
     */
    @POST("smh/device-services/v1/devices")
    Call<BaseResponse<Object>> createDevice(@Header("Authorization") String authHeader,
                                            @Body DeviceCreateInfo deviceCreateInfo);

    @POST("smh/device-services/v1/devices/{type}")
    Call<DeviceAddResponse> createDeviceWifi(@Header("Authorization") String authHeader,
                                             @Path("type") String type,
                                             @Body DeviceCreateInfo deviceCreateInfo);

    /**
     * The path uses 'devices', not 'assignments' as updateAssignment does, and the body is a whole
     * DeviceEntity.
     */
    @PUT("smh/device-services/v1/devices/{deviceToken}")
    Call<BaseResponse<Object>> updateDevice(@Header("Authorization") String authHeader,
                                            @Path("deviceToken") String deviceToken,
                                            @Body DeviceEntity device);

    /**
     * force is sent as 'true' or 'false' on every call, since a primitive boolean cannot be null.
     */
    @DELETE("smh/device-services/v1/devices/{deviceToken}")
    Call<BaseResponse<Object>> deleteDevice(@Header("Authorization") String authHeader,
                                            @Path("deviceToken") String deviceToken,
                                            @Query("force") boolean force);

    /**
     * Either serial or mac may be null; Retrofit then omits that query value.
     */
    @GET("smh/device-services/v1/devices/valid")
    Call<DeviceValidResponse> checkDeviceValid(@Header("Authorization") String authHeader,
                                               @Query("serial") String serial,
                                               @Query("mac") String mac);

    /**
     * One CheckDeviceStatusResponse goes out as the body, and a list of the same type comes back
     * inside a BaseResponse.
     */
    @POST("smh/device-services/v1/devicestates/v2")
    Call<BaseResponse<List<CheckDeviceStatusResponse>>> checkDeviceStateV2(@Header("Authorization") String authHeader,
                                                                           @Body CheckDeviceStatusResponse deviceTokens);

    /**
     * A POST with no body; the home token travels in the query string.
     */
    @POST("smh/device-services/v1/devicestates/refresh")
    Call<BaseResponse<Object>> getAllStateWifi(@Header("Authorization") String authHeader,
                                               @Query("home") String homeToken);

    /**
     * from and to are strings here, while getHistoryActivityCamera takes longs; their format is up
     * to the caller.
     */
    @GET("smh/device-services/v1/devicestates/{deviceToken}/history")
    Call<DeviceStatusResponse> getDoorStatus(@Header("Authorization") String authHeader,
                                             @Path("deviceToken") String deviceToken,
                                             @Query("page") int page,
                                             @Query("pageSize") int pageSize,
                                             @Query("from") String from,
                                             @Query("to") String to);

    /**
     * The path carries an assignment token; item, type, from and to are query values, and each is
     * dropped when null.
     */
    @GET("smh/device-services/v1/statistics/{assignmentToken}")
    Call<StatisticResponse> getDeviceStatistic(@Header("Authorization") String authHeader,
                                               @Path("assignmentToken") String assignmentToken,
                                               @Query("item") String itemName,
                                               @Query("type") String dateType,
                                               @Query("from") String from,
                                               @Query("to") String to);

    /**
     * getMqttServerInfo below requests the same path and parses the reply differently.
     */
    @GET("smh/device-services/v1/mqtt/{deviceToken}")
    Call<BaseResponse<MqttAccountServer>> getMqttServer(@Header("Authorization") String authHeader,
                                                        @Path("deviceToken") String deviceToken);

    /**
     * Addressed by serial rather than by device token; isGateway is always sent.
     */
    @GET("smh/device-services/v1/mqtt/gateway/{serial}")
    Call<BaseResponse<UserMqtt>> getMqttInfo(@Header("Authorization") String authHeader,
                                             @Path("serial") String serial,
                                             @Query("isGateway") boolean isGateway);

    /**
     * from and to are longs, so both are always sent, as are page and pageSize.
     */
    @GET("smh/device-services/v1/camera/{deviceToken}/history")
    Call<HistoryActivityCameraResponse> getHistoryActivityCamera(@Header("Authorization") String authHeader,
                                                                 @Path("deviceToken") String deviceToken,
                                                                 @Query("from") long from,
                                                                 @Query("to") long to,
                                                                 @Query("page") int page,
                                                                 @Query("pageSize") int pageSize);

    /**
     * Adding and editing share this one POST; deleting uses the same path with DELETE.
     */
    @POST("smh/device-services/v1/camera/{deviceToken}/schedules")
    Call<BaseResponse<String>> addOrEditScheduleCamera(@Header("Authorization") String authHeader,
                                                       @Path("deviceToken") String deviceToken,
                                                       @Body RequestAddScheduleCamera request);

    @HTTP(method = "DELETE", path = "smh/device-services/v1/camera/{deviceToken}/schedules", hasBody = true)
    Call<BaseResponse<String>> deleteScheduleCamera(@Header("Authorization") String authHeader,
                                                    @Path("deviceToken") String deviceToken,
                                                    @Body RequestDeleteScheduleCamera request);

    /**
     * TV commands post an IrDeviceTvDataServer to 'ir/commands', while air commands post an
     * IrDeviceAirDataServer to 'ir/commands/air'.
     */
    @POST("smh/device-services/v1/ir/commands")
    Call<BaseResponse<Object>> sendCommandIr(@Header("Authorization") String authHeader,
                                             @Body IrDeviceTvDataServer command);

    @POST("smh/device-services/v1/ir/commands/air")
    Call<BaseResponse<Object>> sendCommandIrAir(@Header("Authorization") String authHeader,
                                                @Body IrDeviceAirDataServer command);

    /**
     * Brand creation parses its own response type, while code-set creation below returns a plain
     * BaseResponse.
     */
    @POST("smh/device-services/v1/ir/brands")
    Call<BrandNameServerResponse> createBrandIr(@Header("Authorization") String authHeader,
                                                @Body BrandNameDataServer brand);

    @POST("smh/device-services/v1/ir/codesets")
    Call<BaseResponse<Object>> createCodeSetIr(@Header("Authorization") String authHeader,
                                               @Body CodeSetDataServer codeSet);

    /**
     * All three segments are path values, so each must be non-null, and Retrofit URL-encodes each
     * one.
     */
    @DELETE("smh/device-services/v1/ir/codesets/{type}/{brandCode}/{codeSet}")
    Call<BaseResponse<Object>> deleteCodeSet(@Header("Authorization") String authHeader,
                                             @Path("type") String type,
                                             @Path("brandCode") String brandCode,
                                             @Path("codeSet") String codeSet);

    /**
     * This method and the two below issue the same paged GET. They differ only in the model the
     * reply is parsed into, LearnTvResponse, ServerLearnTvResponse or ServerLearnAirResponse, so
     * the caller picks the one that matches the device type.
     */
    @GET("smh/device-services/v1/ir/commands/{type}/{brandCode}/{codeSet}")
    Call<BaseResponse<LearnTvResponse>> getCommandTvLearned(@Header("Authorization") String authHeader,
                                                            @Path("type") String type,
                                                            @Path("brandCode") String brandCode,
                                                            @Path("codeSet") String codeSet,
                                                            @Query("page") int page,
                                                            @Query("pageSize") int pageSize);

    @GET("smh/device-services/v1/ir/commands/{type}/{brandCode}/{codeSet}")
    Call<BaseResponse<ServerLearnTvResponse>> getCommandLearnedSever(@Header("Authorization") String authHeader,
                                                                     @Path("type") String type,
                                                                     @Path("brandCode") String brandCode,
                                                                     @Path("codeSet") String codeSet,
                                                                     @Query("page") int page,
                                                                     @Query("pageSize") int pageSize);

    @GET("smh/device-services/v1/ir/commands/{type}/{brandCode}/{codeSet}")
    Call<BaseResponse<ServerLearnAirResponse>> getCommandAirLearned(@Header("Authorization") String authHeader,
                                                                    @Path("type") String type,
                                                                    @Path("brandCode") String brandCode,
                                                                    @Path("codeSet") String codeSet,
                                                                    @Query("page") int page,
                                                                    @Query("pageSize") int pageSize);

    // The camera's alert schedules, on the same path that adds and deletes them.
    @GET("smh/device-services/v1/camera/{deviceToken}/schedules")
    Call<HistoryScheduleCameraResponse> getScheduleCamera(@Header("Authorization") String authHeader,
                                                          @Path("deviceToken") String deviceToken);

    /**
     * Same path as getMqttServer, but the JSON is read as RfCode without the BaseResponse wrapper.
     */
    @GET("smh/device-services/v1/mqtt/{deviceToken}")
    Call<RfCode> getMqttServerInfo(@Header("Authorization") String authHeader, @Path("deviceToken") String deviceToken);
}
