/*
 * Declares two calls to absolute URLs given through @Url: posting a plain-text body and reading a
 * response as a String.
 */
package com.galrelia.smarthome.service.api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface SmartConfigService {

    @Headers("Content-Type: text/plain")
    @POST
    Call<Void> postData(
            @Url String url,
            @Body String body
    );

    @GET
    Call<String> getData(
            @Url String url
    );

}
