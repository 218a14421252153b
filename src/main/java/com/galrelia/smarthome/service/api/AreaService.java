/*
 * Retrofit calls for the cloud's area endpoints: listing and reading homes, listing a home's
 * rooms, creating, updating and deleting areas, moving devices into or out of a room, and listing
 * provinces. Most methods return a Call that the caller executes or enqueues; getListRoomObs
 * returns an RxJava Observable instead. Each Call method takes its Authorization header value from
 * the caller.
 */
package com.galrelia.smarthome.service.api;

import com.galrelia.smarthome.service.model.BaseResponse;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.area.AreaEntityResponse;
import com.galrelia.smarthome.service.model.area.AreaResponse;
import com.galrelia.smarthome.service.model.area.DeviceAreaRequest;
import com.galrelia.smarthome.service.model.area.GetAreaEntityResponse;
import com.galrelia.smarthome.service.model.area.ProvinceCityResponse;

import io.reactivex.Observable;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Homes and rooms are both areas: a home has no parent area, a room has its home as parent.
 */
public interface AreaService {

    @GET("smh/area-services/v1/areas")
    Call<AreaEntityResponse> getListHome(@Header("Authorization") String authHeader);

    /**
     * Retrofit rejects null path values, so a null token makes the call fail when the request is
     * built.
     */
    @GET("smh/area-services/v1/areas/{homeToken}")
    Call<GetAreaEntityResponse> getArea(@Header("Authorization") String authHeader,
                                        @Path("homeToken") String homeToken);

    @GET("smh/area-services/v1/areas/{homeToken}/rooms")
    Call<AreaEntityResponse> getListRoom(@Header("Authorization") String authHeader,
                                         @Path("homeToken") String homeToken);

    /**
     * Same path as getListRoom, but with no Authorization parameter and an extra 'area' query,
     * which Retrofit leaves out when areaToken is null.
     */
    @GET("smh/area-services/v1/areas/{homeToken}/rooms")
    Observable<AreaEntityResponse> getListRoomObs(@Path("homeToken") String homeToken,
                                                  @Query("area") String areaToken);

    /**
     * createArea and updateArea send the same AreaEntity body; the update also names the area by
     * token in the path.
     */
    @POST("smh/area-services/v1/areas")
    Call<AreaResponse> createArea(@Header("Authorization") String authHeader,
                                  @Body AreaEntity area);

    @PUT("smh/area-services/v1/areas/{areaToken}")
    Call<AreaResponse> updateArea(@Header("Authorization") String authHeader,
                                  @Path("areaToken") String areaToken,
                                  @Body AreaEntity area);

    /**
     * deleteAreaRoom and deleteAreaHome send the same request, DELETE areas/{token}; only the name
     * of the path value differs.
     */
    @DELETE("smh/area-services/v1/areas/{areaToken}")
    Call<BaseResponse<Object>> deleteAreaRoom(@Header("Authorization") String authHeader,
                                              @Path("areaToken") String areaToken);

    @DELETE("smh/area-services/v1/areas/{homeToken}")
    Call<BaseResponse<Object>> deleteAreaHome(@Header("Authorization") String authHeader,
                                              @Path("homeToken") String homeToken);

    @PUT("smh/area-services/v1/areas/{homeToken}/rooms/{roomToken}/devices")
    Call<BaseResponse<Object>> updateDeviceAreaInRoom(@Header("Authorization") String authHeader,
                                                      @Path("homeToken") String homeToken,
                                                      @Path("roomToken") String roomToken,
                                                      @Body DeviceAreaRequest request);

    /**
     * Differs from the call above only by the trailing '/out' segment, and it takes the same body
     * type.
     */
    @PUT("smh/area-services/v1/areas/{homeToken}/rooms/{roomToken}/devices/out")
    Call<BaseResponse<Object>> updateDeviceAreaOutRoom(@Header("Authorization") String authHeader,
                                                       @Path("homeToken") String homeToken,
                                                       @Path("roomToken") String roomToken,
                                                       @Body DeviceAreaRequest request);

    @GET("smh/area-services/v1/provinces")
    Call<ProvinceCityResponse> getListProvince(@Header("Authorization") String authHeader);
}
