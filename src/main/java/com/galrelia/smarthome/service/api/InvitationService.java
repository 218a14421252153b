/*
 * Declares the Retrofit endpoints for sending, listing, answering, changing and deleting
 * invitations under the user-services path. Each method takes the caller's Authorization header
 * value explicitly and returns an unexecuted Call, so the caller chooses whether to run it
 * synchronously or asynchronously.
 */
package com.galrelia.smarthome.service.api;

import com.galrelia.smarthome.service.model.BaseResponse;
import com.galrelia.smarthome.service.model.invitation.InviteRequest;
import com.galrelia.smarthome.service.model.invitation.InviteeDataResponse;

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

public interface InvitationService {

    /**
     * Creates an invitation from the request body; the result payload is left as an untyped Object
     * inside BaseResponse.
     */
    @Headers("Accept: application/json")
    @POST("smh/user-services/v1/invitations")
    Call<BaseResponse<Object>> sendInvitationPeople(@Header("Authorization") String authHeader,
                                                                 @Body InviteRequest mInviteRequest);
    @Headers("Accept: application/json")
    @GET("smh/user-services/v1/customer-invitations")
    Call<InviteeDataResponse> getInvitationPeople(@Header("Authorization") String authHeader,
                                                  @Query("invitationArea")  String invitationArea);

    /**
     * The status filter is fixed in the path and invitee is appended after it. For example,
     * invitee "u1" gives customer-invitations?status=PENDING&invitee=u1.
     */
    @GET("smh/user-services/v1/customer-invitations?status=PENDING")
    @Headers("Accept: application/json")
    Call<InviteeDataResponse> getInvitationMessages(@Header("Authorization") String authHeader,
                                                   @Query("invitee") String invitee);
    /**
     * Sends no body; the id is substituted into the path, and Retrofit URL-encodes it.
     */
    @Headers("Accept: application/json")
    @POST("smh/user-services/v1/invitations/{invitationId}/accept")
    Call<BaseResponse<Object>> acceptInvitationPeople(@Header("Authorization") String authHeader,
                                                                @Path("invitationId") String id);

    /**
     * Mirrors accept with the reject path, so the only difference is the final path segment.
     */
    @Headers("Accept: application/json")
    @POST("smh/user-services/v1/invitations/{invitationId}/reject")
    Call<BaseResponse<Object>> rejectInvitationPeople(@Header("Authorization") String authHeader,
                                                                @Path("invitationId") String id);
    /**
     * Uses the same InviteRequest type as creation, sent with PUT to the invitation's own path.
     */
    @Headers("Accept: application/json")
    @PUT("smh/user-services/v1/invitations/{invitationId}")
    Call<BaseResponse<Object>> updateInvitation(@Header("Authorization") String authHeader,
                                                               @Path("invitationId") String id,
                                                               @Body InviteRequest body);
    /**
     * Deletes by id in the path and sends no body.
     */
    @Headers("Accept: application/json")
    @DELETE("smh/user-services/v1/invitations/{invitationId}")
    Call<BaseResponse<Object>> deleteInvitation(@Header("Authorization") String authHeader,
                                                   @Path("invitationId") String id);

}
