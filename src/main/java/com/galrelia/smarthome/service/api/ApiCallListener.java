/*
 * Static helpers that enqueue Retrofit calls and turn each outcome into listener callbacks:
 * success with the body, error for HTTP error responses with a message taken from the status or
 * error body, and failure for transport problems or no network. The main callApi serves cloud and
 * local requests, and callApiUat branches on apiName for account flows. Both hand a 401 to
 * CallApiHelper for a token refresh. callApiRefreshToken runs the refresh call itself, and the
 * fieldError overload reads its message from a caller-chosen JSON key. User-facing texts are
 * string resources read from the Activity or Context passed in.
 */
package com.galrelia.smarthome.service.api;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.MalformedJsonException;

import com.google.gson.Gson;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.AppUtils;
import com.galrelia.smarthome.utils.AppUtilsKotlin;
import com.galrelia.smarthome.utils.CallApiHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public interface ApiCallListener {
    String API_SEND_CMD_LOCAL = "SendCmd";
    String API_STATE_DEVICE = "AllStateDevice";
    String API_SEND_FINGER = "Finger";

    int HTTP_ERROR_CODE_400 = 400;
    int HTTP_ERROR_CODE_500 = 500;
    int HTTP_SUCCESS = 200;

    int HTTP_ERROR_SESSION_EXPIRED = 401;
    int HTTP_ERROR_OPENHAB_DEVICE = 417;
    String API_EXECUTE_SCENE_OPENHAB = "exec_scene_openhab";
    String API_NAME_EXECUTE_SCENE = "exec_scene_sw";
    /**
     * URLs are sorted as local or cloud by a plain substring test for this value, so any cloud URL
     * that happens to contain "rest" is handled as local.
     */
    String API_LOCAL = "rest";
    String API_CREATE_GATEWAY = "viniot/initialize";
    /**
     * JSON key in an error body whose value is mapped to a localized message before the "message"
     * field is used.
     */
    String ERROR_CODE = "error_code";
    String API_REPLACE_DEVICE = "ReplaceDevice";


    static <T> void callApi(Activity context, Call<T> call, String apiName, ApiResponseListener<T> listener) {
        try {
            // The enqueued callback captures only this weak reference, so a pending request does
            // not keep the Activity alive. Each use calls get() again because the Activity may be
            // collected between checks.
            WeakReference<Activity> weakContext = new WeakReference<>(context);
            // With no call, no Activity or an empty access token, the method returns without
            // calling the listener, so the caller gets no callback at all.
            if (call == null || weakContext.get() == null || AppTokenManager.getInstance().getAccessTokenOnly(weakContext.get()).isEmpty()) {
                Log.e("ApiCallListener", " call Api is null context or null access token");
                return;
            }
            if (call.request().body() != null) {
                Log.i("ApiCallListener", "callApi apiName: " + apiName + " url:  " + call.request().url() + "\n requestBody: " + new Gson().toJson(call.request().body()));
            } else {
                Log.i("ApiCallListener", "callApi apiName: " + apiName + " url:  " + call.request().url() + "\n requestBody null");
            }

            // A null listener stops here, after logging, so the request is never enqueued.
            if (listener == null) {
                return;
            }

            // When offline the call is not enqueued. Only non-demo accounts get an
            // internet_disconnected failure, so a demo account gets no callback.
            if (weakContext.get() != null && !AppUtils.isConnectedToNetwork(weakContext.get())) {
                if (!AppTokenManager.getInstance().isDemoAccount(weakContext.get())) {
                    listener.failure(apiName, weakContext.get().getString(R.string.internet_disconnected));
                }
                return;
            }

            call.enqueue(new Callback<T>() {
                @Override
                public void onResponse(Call<T> call, Response<T> response) {
                    if (response.isSuccessful()) {
                        Log.i("ApiCallListener", "onResponse - " + apiName + " response.body() " + new Gson().toJson(response.body()));
                        listener.success(apiName, response.body());
                    } else {
                        try {
                            Log.e("ApiCallListener", "callApi Error: apiName " + apiName + " res=" + response.toString());
                            // session expired
                            String url = response.raw().request().url().url().toString();
                            // A cloud 401 hands apiName and listener to the refresh helper, which
                            // cancels every in-flight request on the shared client when it starts
                            // a refresh. The listener gets no error here.
                            if (!url.contains(API_LOCAL) && response.code() == HTTP_ERROR_SESSION_EXPIRED && weakContext.get() != null) {
                                CallApiHelper.callApiRefreshToken(weakContext.get(), apiName, listener);
                                call.cancel();
                                return;
                            } else if (url.contains(API_LOCAL) && url.contains(API_CREATE_GATEWAY)
                                    && (response.code() == HTTP_ERROR_OPENHAB_DEVICE || response.code() == HTTP_ERROR_SESSION_EXPIRED)) {
                                listener.openHabRequireReset();
                                return;
                            } else if (apiName.equals(API_SEND_CMD_LOCAL) && response.raw().request().url().url().toString().contains(API_LOCAL) && response.code() == HTTP_ERROR_SESSION_EXPIRED && weakContext.get() != null){
                                listener.error(apiName, weakContext.get().getString(R.string.cannot_connect_server));
                                return;
                            } else {
                                // A 302 or 417 is passed on as the bare status text, for example
                                // "417", without reading the body.
                                if (response.code() == 302 || response.code() == HTTP_ERROR_OPENHAB_DEVICE) {
                                    listener.error(apiName, response.code() + "");
                                    return;
                                } else if (response.code() >= HTTP_ERROR_CODE_500 && weakContext.get() != null) {
                                    listener.error(apiName, weakContext.get().getString(R.string.system_process_upgrading));
                                    return;
                                }

                                // If the error body is null, requireNonNull throws
                                // NullPointerException, which the generic catch below reports as
                                // the status code. Body text that is not a JSON object lands in
                                // the JSONException catch.
                                JSONObject responseErrorBody = new JSONObject(Objects.requireNonNull(response.errorBody()).string());
                                if (responseErrorBody.has(ERROR_CODE)) {
                                    String errorCode = responseErrorBody.getString(ERROR_CODE);
                                    // An error_code that maps to an empty message falls through to
                                    // the body's "message" field.
                                    if (!TextUtils.isEmpty(errorCode) && weakContext.get() != null) {
                                        String errorMessage = AppUtilsKotlin.INSTANCE.getErrorMessage(weakContext.get(),
                                                errorCode);
                                        if (!TextUtils.isEmpty(errorMessage)) {
                                            listener.error(apiName, errorMessage);
                                            return;
                                        }
                                    }
                                }

                                // If the body has no "message" key, getString throws
                                // JSONException, so control moves to the catch below. In that case
                                // the log after it is skipped.
                                listener.error(apiName, responseErrorBody.getString("message"));
                                Log.e("ApiCallListener", "callApi Error: apiName " + apiName + " responseErrorBody: " + new Gson().toJson(responseErrorBody));
                            }
                        } catch (JSONException parseException) {
                            // An empty HTTP reason phrase gives cannot_parse_data_from_server.
                            // Otherwise the listener gets only the status code, for example "404".
                            if (TextUtils.isEmpty(response.message()) && weakContext.get() != null) {
                                listener.error(apiName, weakContext.get().getString(R.string.cannot_parse_data_from_server));
                            } else {
                                listener.error(apiName, response.code() + "");
                                Log.e("ApiCallListener", "callApi Error: apiName " + apiName + " responseMessage: " + response.message());
                            }
                        } catch (Exception ignored) {
                            Log.e("ApiCallListener", "callApi Error: apiName " + apiName + " response.code() : " + response.code());
                            listener.error(apiName, response.code() + "");
                        }
                    }
                }

                @Override
                public void onFailure(Call<T> call, Throwable t) {
                    try {
                        Log.e("ApiCallListener", "callApi Failure: apiName " + apiName + " " + t.toString());
                        // A missing or destroyed Activity ends the failure silently, so no string
                        // lookup is made on a dead context.
                        if (weakContext.get() == null || weakContext.get().isDestroyed()) {
                            return;
                        }
                        // Cancelled requests are ignored, including those cancelled when a token
                        // refresh starts. This avoids an error for a request that will be retried.
                        if (t instanceof IOException && t.toString().contains("Canceled")) {
                            return;
                        } else if (t instanceof MalformedJsonException || t instanceof com.google.gson.stream.MalformedJsonException) {
                            if (weakContext.get() == null) return;
                            listener.failure(apiName, weakContext.get().getString(R.string.data_error_try_again));
                        } else if (t instanceof IOException) {
                            if (weakContext.get() == null) return;
                            listener.failure(apiName, weakContext.get().getString(R.string.network_is_not_stable));

                        } else {
                            if (weakContext.get() == null) return;
                            listener.failure(apiName, weakContext.get().getString(R.string.cannot_connect_server));
                        }
                    } catch (Exception exception) {
                        Log.e("ApiCallListener", "callApi Failure: apiName " + apiName + " " + exception.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ApiCallListener", "callApi Exception: apiName " + apiName + " " + e.getMessage());
            // Reached when setting up or enqueuing the call throws. The strong parameter is used
            // here because the weak reference is local to the try block.
            if (context != null && !context.isDestroyed()) {
                listener.failure(apiName, context.getString(R.string.cannot_connect_server));
            }
        }
    }

    String ACCOUNT_NOT_CHANGE_PASS = "Could not change password.";

    /**
     * Unlike callApi, this variant checks no access token and does not test call for null, so
     * call.request() runs first on whatever is passed.
     */
    static <T> void callApiUat(Activity context, Call<T> call, String apiName, ApiResponseListener<T> listener) {
        if (call.request().body() != null) {
            Log.i("ApiCallListener", "callApiUat apiName: " + apiName + " url:  " + call.request().url() + "\n requestBody: " + new Gson().toJson(call.request().body()));
        } else {
            Log.i("ApiCallListener", "callApiUat apiName: " + apiName + " url:  " + call.request().url() + "\n requestBody null");
        }

        // The offline check runs only when both context and listener are present; if either is
        // null the request is enqueued regardless of connectivity.
        if (context != null && listener != null) {
            if (!AppUtils.isConnectedToNetwork(context)) {
                // Demo account: no popup
                if (!AppTokenManager.getInstance().isDemoAccount(context)) {
                    listener.failure(apiName, context.getString(R.string.internet_disconnected));
                }
                return;
            }
        }

        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (listener == null) return;
                if (response.isSuccessful()) {
                    listener.success(apiName, response.body());
                } else {
                    try {
                        Log.e("ApiCallListener", "callApiUat Error: apiName " + apiName + " responseCode " + response.code());
                        // Login and RegisterOauth2 are kept out of the refresh path, so their 401
                        // responses fall through to error-body parsing like any other error.
                        if (!"Login".equals(apiName) && !"RegisterOauth2".equals(apiName)) {
                            if (response.code() == HTTP_ERROR_SESSION_EXPIRED && context != null) {
                                CallApiHelper.callApiRefreshToken(context, apiName, listener);
                                return;
                            }
                        }

                        JSONObject responseErrorBody = new JSONObject(Objects.requireNonNull(response.errorBody()).string());

                        // For Login the whole error JSON is serialized by Gson and sent as the
                        // message, leaving interpretation to the listener.
                        if ("Login".equals(apiName)) {
                            listener.error(apiName, new Gson().toJson(responseErrorBody));
                        } else if ("ForgetPassword".equals(apiName)) {
                            // On a 400 the body's errorCode value is sent as the message, or the
                            // status text when the key is absent; any other status sends only the
                            // status text, such as "500".
                            if (HTTP_ERROR_CODE_400 == response.code()) {
                                if (responseErrorBody.has("errorCode")) {
                                    String errorCode = responseErrorBody.getString("errorCode");
                                    if ("otp_not_expire".equals(errorCode)) {
                                        listener.error(apiName, "otp_not_expire");
                                    } else if ("change_pass_after_15mins".equals(errorCode)) {
                                        listener.error(apiName, "change_pass_after_15mins");
                                    } else {
                                        listener.error(apiName, errorCode);
                                    }
                                } else {
                                    listener.error(apiName, String.valueOf(response.code()));
                                }
                            } else {
                                listener.error(apiName, String.valueOf(response.code()));
                            }
                        } else if ("ForgetPasswordOTP".equals(apiName) || "ResendVerification".equals(apiName)) {
                            // On a 400, an errorCode of otp_not_expire, or a message equal to "OTP
                            // old has not expired", becomes the localized otp_has_not_expired
                            // text. Without a context the first case sends an empty message. Other
                            // statuses send the body's "message" field.
                            if (HTTP_ERROR_CODE_400 == response.code()) {
                                try {
                                    String message = "";
                                    if (responseErrorBody.has("errorCode") && "otp_not_expire".equals(responseErrorBody.getString("errorCode"))) {
                                        if (context != null) {
                                            message = context.getString(R.string.otp_has_not_expired);
                                        }
                                    } else {
                                        message = responseErrorBody.getString("message");
                                        if ("OTP old has not expired".equals(message)) {
                                            if (context != null) {
                                                message = context.getString(R.string.otp_has_not_expired);
                                            }
                                        }
                                    }
                                    listener.error(apiName, message);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    if (context == null) return;
                                    listener.error(apiName, context.getString(R.string.no_response_from_server));
                                }
                            } else {
                                listener.error(apiName, responseErrorBody.getString("message"));
                            }
                        } else if ("VerificationOTP".equals(apiName)) {
                            String message = responseErrorBody.getString("message");
                            // The server's wrong-code text is swapped for the localized otp_wrong
                            // string; any other message is passed through unchanged.
                            if ("Wrong activation code.".equals(message) && context != null) {
                                message = context.getString(R.string.otp_wrong);
                            }
                            listener.error(apiName, message);
                        } else if ("ConfirmResetPassword".equals(apiName)) {
                            String message = responseErrorBody.getString("message");
                            // A failed password reset is reported with the otp_wrong text as well.
                            if (ACCOUNT_NOT_CHANGE_PASS.equals(message) && context != null) {
                                listener.error(apiName, context.getString(R.string.otp_wrong));
                            } else {
                                listener.error(apiName, message);
                            }
                        } else {
                            listener.error(apiName, responseErrorBody.getString("message"));
                        }
                    } catch (JSONException e) {
                        if (TextUtils.isEmpty(response.message()) && context != null) {
                            listener.error(apiName, context.getString(R.string.no_response_from_server));
                        } else {
                            listener.error(apiName, response.message());
                            Log.e("ApiCallListener", "callApiUat Error: apiName " + apiName + " responseMessage: " + response.message());
                        }
                    } catch (IOException e) {
                        if (context == null) return;
                        listener.error(apiName, context.getString(R.string.no_response_from_server));
                    }

                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                try {
                    Log.e("ApiCallListener", "callApiUat Failure: apiName " + apiName + " " + t.toString());
                    // A null listener throws NullPointerException on the calls below, which the
                    // catch only logs.
                    if (context == null) return;
                    // UpdateAccountInfo reports data_error_try_again; every other apiName gets
                    // cannot_connect_server.
                    if ("UpdateAccountInfo".equals(apiName)) {
                        listener.failure(apiName, context.getString(R.string.data_error_try_again));
                    } else {
                        listener.failure(apiName, context.getString(R.string.cannot_connect_server));
                    }
                } catch (NullPointerException nullPointerException) {
                    Log.e("ApiCallListener", "callApiUat Failure: apiName " + apiName + " " + nullPointerException.getMessage());
                }
            }
        });
    }


    /**
     * Needs no context and makes no network check, so it can run from a non-UI helper. Messages
     * are fixed English texts, not string resources.
     */
    static <T> void callApiRefreshToken(Call<T> call, String apiName, ApiRefreshResponseListener<T> listener) {
        Log.i("ApiCallListener", "callApiRefreshToken #312 : ${}");
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (response.isSuccessful()) {
                    Log.i("ApiCallListener", "callApiRefreshToken successful " + apiName);
                    listener.success(apiName, response.body());
                } else if (response.code() == HTTP_ERROR_SESSION_EXPIRED) {
                    Log.e("ApiCallListener", "callApiRefreshToken error " + apiName);
                    listener.error(apiName, "Can't refresh token");
                } else {
                    // With no error body the failure text is "Server Error!"; otherwise it is the
                    // HTTP reason phrase, which can be empty.
                    if (response.errorBody() == null) {
                        Log.e("ApiCallListener", "callApiRefreshToken failure " + apiName + " Server Error!");
                        listener.failure(apiName, "Server Error!");
                        return;
                    }
                    Log.e("ApiCallListener", "callApiRefreshToken failure " + apiName + " " + response.message());
                    listener.failure(apiName, response.message());
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                Log.e("ApiCallListener", "callApiRefreshToken failure " + apiName + " " + t.getMessage());
                // t.getMessage() may be null, so listeners can receive a null failure text.
                listener.failure(apiName, t.getMessage());
            }
        });
    }

    /**
     * ob must be an Activity or another Context, because only the failure path uses it, to read
     * command_timeout. Each message on an error response is the status text or the value under
     * fieldError in the error body.
     */
    static <T> void callApi(Object ob, Call<T> call, String apiName, ApiResponseListener<T> listener, String fieldError) {
        if (call.request().body() != null) {
            Log.i("ApiCallListener", "callApi fieldError apiName: " + apiName + " " +
                    "url:  " + call.request().url() + "\n requestBody: " + new Gson().toJson(call.request().body()));
        } else {
            Log.i("ApiCallListener", "callApi fieldError apiName: " + apiName + " " +
                    "url:  " + call.request().url() + "\n requestBody null");
        }
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (response.isSuccessful()) {
                    listener.success(apiName, response.body());
                } else {
                    Log.e("ApiCallListener", "callApi fieldError: apiName " + apiName + " responseCode " + response.code());
                    // Because && binds tighter than ||, exec_scene_openhab reports its status text
                    // for every error code, while ReplaceDevice does so only for 404 or 503.
                    if (apiName.equals(API_EXECUTE_SCENE_OPENHAB) || (apiName.equals(API_REPLACE_DEVICE)) && (response.code() == 404 || response.code() == 503)) {
                        listener.error(apiName, response.code() + "");
                        return;
                    } else if (response.code() == 302 || response.code() == HTTP_ERROR_OPENHAB_DEVICE || response.code() == HTTP_ERROR_CODE_400) {
                        listener.error(apiName, response.code() + "");
                        return;
                    }
                    JSONObject responseErrorBody;
                    try {
                        // The message is the value under fieldError. A missing key, non-JSON body
                        // or read error falls back to the status text.
                        responseErrorBody = new JSONObject(Objects.requireNonNull(response.errorBody()).string());
                        listener.error(apiName, responseErrorBody.getString(fieldError));
                    } catch (JSONException | IOException e) {
                        listener.error(apiName, response.code() + "");
                    }
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                Log.e("ApiCallListener", "callApi fieldError Failure apiName  : " + t.toString());
                try {
                    // Every transport failure is reported as command_timeout. Any exception from
                    // the cast or lookup is swallowed, leaving the listener uncalled.
                    if (ob instanceof Activity) {
                        listener.failure(apiName, ((Activity) ob).getString(R.string.command_timeout));

                    } else {
                        listener.failure(apiName, ((Context) ob).getString(R.string.command_timeout));
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

}
