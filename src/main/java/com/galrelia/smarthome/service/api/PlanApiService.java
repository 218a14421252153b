/*
 * Declares device schedule and countdown endpoints, all on the command-services commands path.
 * Creating either kind posts a PlanCommand to the device's command URL. The two list calls hit one
 * URL and differ only in how Gson parses the reply.
 */
package com.galrelia.smarthome.service.api;

import com.galrelia.smarthome.service.model.BaseResponse;
import com.galrelia.smarthome.service.model.device.plan.PlanCommand;
import com.galrelia.smarthome.service.model.device.plan.PlanData;
import com.galrelia.smarthome.service.model.device.plan.countdown.CountDownDataConfig;
import com.galrelia.smarthome.service.model.device.plan.schedule.ScheduleDataConfig;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface PlanApiService {

    /**
     * Shares its URL with ModeService.executeDevice; only the PlanCommand body marks this as a
     * schedule.
     */
    @POST("smh/command-services/v1/commands/{deviceToken}")
    Call<BaseResponse> createSchedule(@Header("Authorization") String authHeader,
                                      @Path("deviceToken") String deviceToken, @Body PlanCommand command);

    /**
     * Identical to createSchedule at the HTTP level, so the body contents alone distinguish a
     * countdown.
     */
    @POST("smh/command-services/v1/commands/{deviceToken}")
    Call<BaseResponse> createCountDown(@Header("Authorization") String authHeader,
                                       @Path("deviceToken") String deviceToken, @Body PlanCommand command);

    /**
     * The generic argument only tells Gson how to parse the reply; the server receives the same
     * request as getListCountDown.
     */
    @GET("smh/command-services/v1/commands/schedules/{deviceToken}")
    Call<PlanData<ScheduleDataConfig>> getListSchedules(@Header("Authorization") String authHeader,
                                                        @Path("deviceToken") String deviceToken);
    /**
     * Fetches the same schedules URL but parses each entry as CountDownDataConfig.
     */
    @GET("smh/command-services/v1/commands/schedules/{deviceToken}")
    Call<PlanData<CountDownDataConfig>> getListCountDown(@Header("Authorization") String authHeader,
                                                         @Path("deviceToken") String deviceToken);

}
