/*
 * Uploads one area image to the cloud as a multipart POST, with the customer id in the path and
 * the caller's Authorization value sent as the header. The part carries its own name, so @Part
 * takes none.
 */
package com.galrelia.smarthome.service.api;

import com.galrelia.smarthome.service.model.area.ImageUploadResponse;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface AreaImageService {

    @Multipart
    @POST("smh/cms-services/v1/images/{customerId}")
    Call<ImageUploadResponse> uploadAreaImage(@Header("Authorization") String authHeader,
                                              @Path("customerId") String customerId,
                                              @Part MultipartBody.Part file);
}
