/*
 * Fetches chart data for one device from the cloud: the device token goes in the path, and key,
 * from, to, time and timeUnit go as query values. The caller supplies the Authorization value.
 */
package com.galrelia.smarthome.service.api;

import com.galrelia.smarthome.service.model.device.chart.DeviceChartResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ChartService {

    @GET("smh/device-services/v1/charts/{deviceToken}")
    Call<DeviceChartResponse> getChartData(@Header("Authorization") String authHeader,
                                           @Path("deviceToken") String deviceToken,
                                           @Query("key") String key,
                                           @Query("from") String startTime,
                                           @Query("to") String endTime,
                                           @Query("time") int time,
                                           @Query("timeUnit") String timeUnit);
}
