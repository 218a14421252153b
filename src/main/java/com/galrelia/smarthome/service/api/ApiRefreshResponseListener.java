/*
 * Callback contract for ApiCallListener.callApiRefreshToken: the refresh response body, transport
 * failures, and rejected refreshes.
 */
package com.galrelia.smarthome.service.api;

public interface ApiRefreshResponseListener<T> {

    void success(String apiName, T response);

    void failure(String apiName, String dataErrorTryAgain);

    void error(String apiName, String cannotParseDataFromServer);
}
