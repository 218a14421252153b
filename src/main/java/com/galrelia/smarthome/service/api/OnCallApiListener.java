package com.galrelia.smarthome.service.api;

import com.galrelia.smarthome.service.model.ErrorModel;

/**
 * An ApiResponseListener in the form DashboardFragment hands to ApiCallListener.callApi: the
 * answer's body comes to onResponse, a failed or refused call to onError.
 */
public interface OnCallApiListener<T> extends ApiResponseListener<T> {

    void onResponse(T response);

    void onError(ErrorModel errorModel);

    void onExpiredToken(String username, String password);

    @Override
    default void success(String apiName, T response) {
        onResponse(response);
    }

    @Override
    default void failure(String apiName, String message) {
        onError(new ErrorModel());
    }

    @Override
    default void error(String apiName, String message) {
        onError(new ErrorModel());
    }
}
