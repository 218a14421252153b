/*
 * Retrofit calls that list, create, update, delete and enable the cloud's rules. Each takes its
 * Authorization value from the caller, and every call except the list returns a RuleModel wrapped
 * in a BaseResponse.
 */
package com.galrelia.smarthome.service.api;

import com.galrelia.smarthome.service.model.BaseResponse;
import com.galrelia.smarthome.service.model.automation.AutomationResponse;
import com.galrelia.smarthome.service.model.automation.RuleModel;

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
 * The cloud's automation rules of a home.
 */
public interface AutomationSceneService {

    /**
     * The home goes in as a query value, not a path segment, so a null homeToken drops it from the
     * request.
     */
    @GET("smh/command-services/v1/rules")
    Call<AutomationResponse> getListAutomationSiteWhere(@Header("Authorization") String authHeader,
                                                        @Query("home") String homeToken);

    /**
     * Create posts to the collection, while update and delete address one rule by id in the path.
     */
    @POST("smh/command-services/v1/rules")
    Call<BaseResponse<RuleModel>> createAutomationSiteWhere(@Header("Authorization") String authHeader,
                                                            @Body RuleModel rule);

    @PUT("smh/command-services/v1/rules/{ruleId}")
    Call<BaseResponse<RuleModel>> updateAutomationSiteWhere(@Header("Authorization") String authHeader,
                                                            @Path("ruleId") String ruleId,
                                                            @Body RuleModel rule);

    @DELETE("smh/command-services/v1/rules/{ruleId}")
    Call<BaseResponse<RuleModel>> deleteAutomationSiteWhere(@Header("Authorization") String authHeader,
                                                            @Path("ruleId") String ruleId);

    /**
     * enable is sent as the query text 'true' or 'false'.
     */
    @PUT("smh/command-services/v1/rules/{ruleId}/enable")
    Call<BaseResponse<RuleModel>> enableAutomationSiteWhere(@Header("Authorization") String authHeader,
                                                            @Path("ruleId") String ruleId,
                                                            @Query("enable") boolean enable);
}
