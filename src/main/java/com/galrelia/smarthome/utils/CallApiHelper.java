/*
 * Uploads a picture for the signed-in customer and coordinates access-token refresh and logout for
 * API calls. uploadImage compresses the picture with ImageUtils.getCompressed, takes the customer
 * id from the stored access token and hands the multipart call to ApiCallListener.
 * callApiRefreshToken runs one refresh at a time: callers that arrive while it runs are queued in
 * mWaitingListeners, and notifyWaiting releases them with the outcome. When the session cannot be
 * recovered, showAlertSessionExpired asks the user to confirm. It then fetches the Firebase
 * instance token, calls the logout API, wipes local tables and preferences, and opens
 * LoginActivity.
 */
package com.galrelia.smarthome.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.auth0.android.jwt.JWT;
import com.google.firebase.iid.FirebaseInstanceId;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.SmartApplication;
import com.galrelia.smarthome.service.api.ApiCallListener;
import com.galrelia.smarthome.service.api.ApiRefreshResponseListener;
import com.galrelia.smarthome.service.api.ApiResponseListener;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.api.RetrofitClient;
import com.galrelia.smarthome.service.database.DeleteTableService;
import com.galrelia.smarthome.service.model.openid.LogoutRequest;
import com.galrelia.smarthome.service.model.openid.Oauth2LoginData;
import com.galrelia.smarthome.service.model.user.UserRefreshToken;
import com.galrelia.smarthome.ui.login.LoginActivity;
import com.galrelia.smarthome.ui.toast.ToastQueue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;

public final class CallApiHelper {
    public static final String TAG = "CallApiHelper";

    /**
     * Set by callApiRefreshToken while a refresh runs. A call that finds it set waits for that
     * refresh and is told its outcome.
     */
    private static boolean mRefreshingToken = false;
    /**
     * Callers queued while a refresh runs, each paired with the API name it gets back through
     * refreshTokenCompleted or error; notifyWaiting empties it.
     */
    private static final List<Pair<String, ApiResponseListener<?>>> mWaitingListeners = new ArrayList<>();
    /**
     * Counts consecutive refresh failures that the failure callback let through for a retry;
     * success, error and the give-up branch all reset it to 0.
     */
    private static int mRequestCount = 0;
    /**
     * With 2, the first two failures retry (count 0 to 1, then 1 to 2); the third finds the count
     * at 2, resets it and ends the session.
     */
    private static final int REQUEST_MAX = 2;
    private final int MAX_IMAGE_SIZE = 480 * 1000; // 480kb

    public static final String API_NAME_UPLOAD_IMAGE = "UploadImage";
    public static final String API_NAME_LOGOUT = "Logout";

    /**
     * Api upload image
     */
    public static <T> void uploadImage(Activity activity, String imagePath, ApiResponseListener<T> listener) {
        Log.i(TAG, "uploadImage #45");
        File file;
        // If compression throws, the listener gets the_picture_invalid as an error and no request
        // is sent.
        try {
            file = ImageUtils.getCompressed(activity, imagePath);
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null && activity != null) {
                listener.error(API_NAME_UPLOAD_IMAGE, activity.getResources().getString(R.string.the_picture_invalid));
            }
            return;
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"), file);

        // The compressed file is sent as form field "file" under its own file name.
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestBody);
        final String token = AppTokenManager.getInstance().getAccessTokenOnly(activity);
        JWT jwtokenValue = new JWT(token);
        final String cusId = jwtokenValue.getClaim("sub").asString();

        String customerId;
        if (TextUtils.isEmpty(cusId)) {
            customerId = AppTokenManager.getInstance().getCustomerId(activity);
            if (VerifyUtils.isEmailValid(customerId)) {
                customerId = customerId.substring(0, customerId.lastIndexOf("@"));
            }
        } else {
            customerId = cusId;
        }
        // The request carries the value from getAccessToken, which is read separately from the
        // token decoded above.
        final String accessToken = AppTokenManager.getInstance().getAccessToken(activity);
        Call call = ApiUtils.getAreaImageService().uploadAreaImage(accessToken, customerId, body);
        ApiCallListener.callApi(activity, call, API_NAME_UPLOAD_IMAGE, listener);
    }

    /**
     * Api refresh token
     */
    public static <T> void callApiRefreshToken(final Activity activity, String apiName, final ApiResponseListener<T> listener) {
        // While a refresh is running, a non-null listener is queued and no second refresh request
        // is sent; a null listener is dropped.
        if (mRefreshingToken) {
            if (listener != null) {
                mWaitingListeners.add(new Pair<String, ApiResponseListener<?>>(apiName, listener));
            }
            return;
        }
        mRefreshingToken = true;
        // Only the call that starts the refresh cancels the requests in flight, so a later 401
        // does not cancel the refresh itself.
        if (RetrofitClient.mClient != null) RetrofitClient.mClient.dispatcher().cancelAll();
        String apiNameRefToken = "RefreshToken";
        // The stored refresh token is posted to the OAuth2 refresh endpoint; "RefreshToken" is
        // only the name reported to ApiCallListener.
        String token = AppTokenManager.getInstance().getRefreshToken(activity);
        UserRefreshToken userRefreshToken = new UserRefreshToken(token);
        Call call = ApiUtils.getUserServiceOauth2().refreshToken(userRefreshToken);
        ApiCallListener.callApiRefreshToken(call, apiNameRefToken, new ApiRefreshResponseListener<Oauth2LoginData>() {
            @Override
            public void success(String apiRefreshToken, Oauth2LoginData response) {
                // The flag is cleared before any listener runs, so a retry that hits 401 again can
                // start a new refresh instead of being queued forever.
                mRefreshingToken = false;
                mRequestCount = 0;
                // A null body leaves the stored tokens unchanged, and both the starting caller and
                // the queued callers get no_response_from_server as an error.
                if (response != null) {
                    // The new tokens are saved before any listener is told, so their retries read
                    // the refreshed access token.
                    AppTokenManager.getInstance().setAccessToken(activity, response.getAccessToken());
                    AppTokenManager.getInstance().setRefreshToken(activity, response.getRefreshToken());
                    Log.i(TAG, "callApiRefreshToken  tokens refreshed apiName: " + apiName);
                    if (listener != null) {
                        listener.refreshTokenCompleted(apiName);
                    }
                    notifyWaiting(true, null);
                } else {
                    if (listener != null) {
                        listener.error(apiName, activity.getString(R.string.no_response_from_server));
                    }
                    notifyWaiting(true, activity.getString(R.string.no_response_from_server));
                }
            }

            @Override
            public void error(String apiRefreshToken, String msg) {
                Log.e(TAG, "callApiRefreshToken error:  " + msg);
                mRefreshingToken = false;
                mRequestCount = 0;
                notifyWaiting(false, null);
                if (activity != null) {
                    activity.runOnUiThread(() -> showAlertSessionExpired(activity));
                }
            }

            @Override
            public void failure(String apiRefreshToken, String msg) {
                Log.e(TAG, "callApiRefreshToken failure mRequestCount:   " + mRequestCount + " apiName: " + apiName);
                mRefreshingToken = false;
                if (mRequestCount < REQUEST_MAX) {
                    mRequestCount = mRequestCount + 1;
                    notifyWaiting(true, null);
                    if (listener != null) {
                        listener.refreshTokenCompleted(apiName);
                    } else {
                        // With no listener to retry, the session is ended at once even though
                        // retries remain.
                        if (activity != null) {
                            activity.runOnUiThread(() -> showAlertSessionExpired(activity));
                        }
                    }
                } else {
                    mRequestCount = 0;
                    notifyWaiting(false, null);
                    if (activity != null) {
                        activity.runOnUiThread(() -> showAlertSessionExpired(activity));
                    }
                }
            }
        });
    }

    /**
     * Copies and clears the queue before calling anyone, so a listener that queues itself again
     * during its callback goes into the fresh list and not the one being iterated. With notify
     * false the queued callers are discarded silently; otherwise a null errorMsg means
     * refreshTokenCompleted and a non-null one means error with that message.
     */
    private static void notifyWaiting(boolean notify, String errorMsg) {
        List<Pair<String, ApiResponseListener<?>>> waiting = new ArrayList<>(mWaitingListeners);
        mWaitingListeners.clear();
        if (!notify) {
            return;
        }
        for (Pair<String, ApiResponseListener<?>> w : waiting) {
            if (errorMsg == null) {
                w.second.refreshTokenCompleted(w.first);
            } else {
                w.second.error(w.first, errorMsg);
            }
        }
    }

    /**
     * Does nothing when there is no activity or no stored access token; otherwise confirming the
     * dialog starts the logout chain through getFirebaseToken.
     */
    public static void showAlertSessionExpired(Activity activity) {
        if (activity == null) {
            return;
        }
        String token = AppTokenManager.getInstance().getAccessTokenOnly(activity);
        if (token == null || token.isEmpty()) {
            return;
        }

        String title = activity.getString(R.string.session_expired);
        String message = activity.getString(R.string.session_expired_message);
        AppUtils.showAlertMsg(activity, title, message, () -> {
            getFirebaseToken(activity);
        });
    }

    /**
     * Fetches the Firebase instance token asynchronously so logout can unregister this device; if
     * the fetch fails, logout goes ahead with an empty token through forceLogout.
     */
    private static void getFirebaseToken(Activity activity) {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "getInstanceId failed", task.getException());
                        forceLogout(activity);
                        return;
                    }
                    String tokenFirebase = task.getResult().getToken();
                    handleLogout(tokenFirebase, activity);
                });
    }

    private static void forceLogout(Activity activity) {
        handleLogout("", activity);
    }

    private static void deleteFirebaseToken() {
        try {
            // An IOException is printed and swallowed, so the rest of the logout cleanup still
            // runs.
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the refresh token, the Firebase token and the device id prefixed with "ANDROID-" to
     * the logout endpoint. Whatever the outcome, local tables and preferences are wiped, the
     * Firebase id is deleted and the login screen opens. Only success also resets the OTA-update
     * flag and clears the toast queue.
     */
    private static void handleLogout(String tokenFirebase, Activity activity) {
        String token = AppTokenManager.getInstance().getRefreshToken(activity);
        final String deviceId = AppUtils.getAndroidId(activity);

        LogoutRequest logoutRequest = new LogoutRequest(token, tokenFirebase, "ANDROID-" + deviceId);
        Call call = ApiUtils.getUserServiceOauth2().logout(logoutRequest);
        Log.i(TAG, "handleLogout ");
        ApiCallListener.callApiUat(activity, call, API_NAME_LOGOUT, new ApiResponseListener<Void>() {
            @Override
            public void success(String apiName, Void response) {
                if (activity != null) {
                    if (activity.getApplication() != null) {
                        ((SmartApplication) activity.getApplication()).setShownOtaUpdate(false);
                        DeleteTableService.INSTANCE.deleteAllTable(activity.getApplication());
                    }
                    PreferencesUtiles.removeAllPref(activity);
                    deleteFirebaseToken();
                    jumpToLogin(activity);
                    ToastQueue.getInstance().clearQueue();
                }
            }

            @Override
            public void error(String apiName, String errorMsg) {
                if (activity.getApplication() != null) {
                    DeleteTableService.INSTANCE.deleteAllTable(activity.getApplication());
                }
                PreferencesUtiles.removeAllPref(activity);
                deleteFirebaseToken();
                jumpToLogin(activity);
            }

            @Override
            public void failure(String apiName, String errorMsg) {
                if (activity.getApplication() != null) {
                    DeleteTableService.INSTANCE.deleteAllTable(activity.getApplication());
                }
                PreferencesUtiles.removeAllPref(activity);
                deleteFirebaseToken();
                jumpToLogin(activity);
            }
        });
    }

    /**
     * Posts to a Handler on the calling thread's Looper, so LoginActivity starts 100 ms later and
     * the current activity is then finished.
     */
    static void jumpToLogin(Activity activity) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, LoginActivity.class);
                activity.startActivity(intent);
                activity.finish();
            }
        }, 100);
    }
}
