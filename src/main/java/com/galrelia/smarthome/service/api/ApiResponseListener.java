/*
 * Callback contract for ApiCallListener requests. The int-coded error, refresh-completed and
 * OpenHAB-reset hooks default to no-ops, so only the three abstract methods need implementing.
 */
package com.galrelia.smarthome.service.api;

public interface ApiResponseListener<T> {

    void success(String apiName, T response);

    void failure(String apiName, String dataErrorTryAgain);

    void error(String apiName, String cannotParseDataFromServer);

    default void error(String apiName, int code) {
    }

    default void refreshTokenCompleted(String apiName) {
    }

    default void openHabRequireReset() {
    }
}
