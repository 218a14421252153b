/*
 * Enables or disables one rule on the local gateway with a POST whose whole body is the boolean,
 * sent as plain text while JSON is accepted in reply.
 */
package com.galrelia.smarthome.service.api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The local gateway's rules (OpenHAB REST, relative to https://{gateway}/rest/).
 */
public interface AutomationSceneServiceOpenHab {

    @Headers({"Accept: application/json", "Content-Type: text/plain"})
    @POST("rules/{ruleUID}/enable")
    Call<String> enableAutomation(@Path("ruleUID") String ruleUID, @Body boolean enable);
}
