/*
 * Declares the Retrofit endpoints for user accounts: registration and activation, OAuth token
 * sign-in, refresh and revoke, password change and reset, profile read and update, per-home roles,
 * fingerprint registration and check, user manuals, notifications, push-token removal and
 * language. Each method returns an unsent Call. Methods that need the user's identity take the
 * Authorization value as an argument, and the others attach none from this interface. Most paths
 * are relative to the Retrofit base URL, but the user-manual paths start with a slash and so
 * resolve against the host root.
 */
package com.galrelia.smarthome.service.api;

import com.google.gson.JsonObject;
import com.galrelia.smarthome.service.model.BaseResponse;
import com.galrelia.smarthome.service.model.invitation.UserDataInfo;
import com.galrelia.smarthome.service.model.openid.LogoutRequest;
import com.galrelia.smarthome.service.model.openid.Oauth2LoginData;
import com.galrelia.smarthome.service.model.openid.Oauth2LoginRequest;
import com.galrelia.smarthome.service.model.openid.Oauth2RegisterRequest;
import com.galrelia.smarthome.service.model.openid.Oauth2User;
import com.galrelia.smarthome.service.model.openid.UserFirebaseRequest;
import com.galrelia.smarthome.service.model.setting.NotificationResponse;
import com.galrelia.smarthome.service.model.user.ChangePasswordRequest;
import com.galrelia.smarthome.service.model.user.ChangePasswordResponse;
import com.galrelia.smarthome.service.model.user.FingerPrint;
import com.galrelia.smarthome.service.model.user.FingerPrintResponse;
import com.galrelia.smarthome.service.model.user.ListRoleResponse;
import com.galrelia.smarthome.service.model.user.RoleModel;
import com.galrelia.smarthome.service.model.user.UserData;
import com.galrelia.smarthome.service.model.user.UserLogin;
import com.galrelia.smarthome.service.model.user.UserRefreshResponse;
import com.galrelia.smarthome.service.model.user.UserRefreshToken;
import com.galrelia.smarthome.service.model.user.UserRegisterResponse;
import com.galrelia.smarthome.service.model.user.UserRequest;
import com.galrelia.smarthome.service.model.user.UserSigninResponse;
import com.galrelia.smarthome.service.model.user.UserVerificationRequest;
import com.galrelia.smarthome.service.model.usermanual.response.UserManualResponseWithImage;
import com.galrelia.smarthome.service.model.usermanual.response.UserManualResponseWithPdf;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface UserService {

    @Headers("Accept: application/json")
    @POST("viniot/viniot/changePassword")
    Call<ChangePasswordResponse> changePassword(@Body ChangePasswordRequest changePasswordRequest);

    @Headers("Accept: application/json")
    @POST("viniot/viniot/activate")
    Call<Oauth2LoginData> verification(@Body UserVerificationRequest userVerificationRequest);

    @Headers("Accept: application/json")
    @POST("viniot/viniot/resendActivationCode")
    Call<Void> resendVerification(@Body UserVerificationRequest userVerificationRequest);

    @Headers("Accept: application/json")
    @GET("viniot/oidc/userinfo")
    Call<UserData> getAccountDetail(@Header("Authorization") String token);

    @Headers("Accept: application/json")
    @POST("viniot/viniot/resetPassword")
    Call<Void> forgetPassword(@Body UserVerificationRequest forgotPasswordRequest);

    @Headers("Accept: application/json")
    @POST("viniot/viniot/confirmResetPassword")
    Call<UserRefreshResponse> forgetPasswordVerification(@Body UserVerificationRequest forgetPasswordVerifyRequest);

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("viniot/oauth/token")
    Call<Oauth2LoginData> signInOauth2(@Body Oauth2LoginRequest oauth2LoginRequest);

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("viniot/oauth/revoke")
    Call<Void> logout(@Body LogoutRequest logoutRequest);

    @Headers({"Content-Type: application/json", "Accept: application/json"})
    @POST("viniot/viniot/register")
    Call<Oauth2User> registerOauth2(@Body Oauth2RegisterRequest oauth2RegisterRequest);

    @Headers({"Content-Type:application/json", "Accept: application/json"})
    @POST("viniot/oauth/token")
    Call<Oauth2LoginData> refreshToken(@Body UserRefreshToken refreshToken);

    @POST("viniot/oauth/token")
    Call<Oauth2LoginData> refreshTokenNew(@Body UserRefreshToken refreshToken);

    @Headers("Accept: application/json")
    @POST("customer/auth/token")
    Call<UserSigninResponse> signIn(@Body UserLogin userLogin);

    @Headers("Accept: application/json")
    @POST("customer/customers")
    Call<UserRegisterResponse> register(@Body UserRequest userRequest);

    @Headers("Accept: application/json")
    @PUT("viniot/oidc/userinfo")
    Call<UserData> updateAccount(@Header("Authorization") String token, @Body UserData accountInfo);

    @Headers("Accept: application/json")
    @GET("viniot/scim/Users/subId/{userId}")
    Call<UserDataInfo> getAccountInfoById(@Header("Authorization") String token, @Path("userId") String userId);

    @Headers("Accept: application/json")
    @POST("smh/auth-services/v1/vinurrs/myresources")
    Call<ListRoleResponse> getListRole(@Header("Authorization") String token, @Body JsonObject homeToken);

    @POST("smh/auth-services/v1/vinurrs/_search")
    Call<ListRoleResponse> getRoleUserIntoHome(@Body RoleModel roleModel);

    @POST("customer/fingerprint")
    Call<FingerPrintResponse> registerFinger(@Header("Authorization") String token, @Body String token2);

    @POST("customer/fingerprint/check")
    Call<BaseResponse<Boolean>> checkFinger(@Body FingerPrint fingerPrint);

    @GET("/smh/cms-services/v1/user-manual")
    Call<UserManualResponseWithPdf> getUserManual(
            @Header("Authorization") String token,
            @Query("pageSize") int pageSize
    );

    @GET("/smh/cms-services/v1/user-manual/v2")
    Call<UserManualResponseWithImage> getUserManualByImage(
            @Header("Authorization") String token
    );

    @GET("/smh/cms-services/v1/user-manual/download/{fileName}")
    Call<UserManualResponseWithPdf> downloadFile(@Header("Authorization") String token,
                                             @Path("fileName") String fileName);

    @GET("smh/notification-services/v1/notifications")
    Call<NotificationResponse> getListNotification(
            @Header("Authorization") String authToken,
            @Query("homeToken") String homeToken,
            @Query("page") int page,
            @Query("pageSize") int pageSize,
            @Query("from") String from,
            @Query("to") String to
    );

    @POST("viniot/viniot/removeFirebaseToken")
    Call<Void> removeFirebaseToken(@Body UserFirebaseRequest userFirebaseRequest);

    @POST("viniot/viniot/setLanguage")
    Call<Void> changeLanguageUser(@Header("Authorization") String authToken, @Body Oauth2LoginRequest userLanguageRequest);
}
