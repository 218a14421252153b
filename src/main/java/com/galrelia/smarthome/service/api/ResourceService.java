/*
 * Declares read-only resource lookups: localized error messages, device-type icons, infrared
 * catalogues and image icons. Infrared data is fetched step by step. A type code yields brands,
 * and a type code with a brand code yields code sets. The customer variants go from type to brands
 * and from brand id to code sets.
 */
package com.galrelia.smarthome.service.api;

import com.galrelia.smarthome.service.model.area.ImageIconResponse;
import com.galrelia.smarthome.service.model.device.infrared.InfraredBrandResponse;
import com.galrelia.smarthome.service.model.device.infrared.InfraredCodeSetResponse;
import com.galrelia.smarthome.service.model.device.infrared.InfraredTypeResponse;
import com.galrelia.smarthome.service.model.device.type.IconDeviceTypeResponse;
import com.galrelia.smarthome.service.model.error.ErrorMessageResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

public interface ResourceService {

    /**
     * Fetches the message-code list from the multilingual v2 service.
     */
    @GET("smh/multilingual/v2/message-code")
    Call<ErrorMessageResponse> getListErrorMessage(@Header("Authorization") String authHeader);

    /**
     * The page and size are fixed in the path, so one call returns at most the first 500 device
     * types.
     */
    @GET("smh/device-services/v1/devicetypes?page=0&pageSize=500")
    Call<IconDeviceTypeResponse> getListIconDeviceType(@Header("Authorization") String authHeader);

    /**
     * Gives the infrared device types whose codes are used by getListBrand and getListCodeSet.
     */
    @GET("smh/device-services/v1/ir/device/deviceTypes")
    Call<InfraredTypeResponse> getListType(@Header("Authorization") String authHeader);

    /**
     * Takes a type code from getListType and returns that type's brands.
     */
    @GET("smh/device-services/v1/ir/device/deviceTypeBrandNames/typeCode/{typeCode}")
    Call<InfraredBrandResponse> getListBrand(@Header("Authorization") String authHeader,
                                             @Path("typeCode") String type);
    /**
     * Returns customer brands for a type, using the customer path instead of the device catalogue.
     */
    @GET("smh/device-services/v1/ir/customer/brand/{type}")
    Call<InfraredBrandResponse> getListBrandCustomer(@Header("Authorization") String authHeader,
                                                   @Path("type") String type);
    /**
     * Needs both the type code and the brand code, filled in that order into the two path
     * segments.
     */
    @GET("smh/device-services/v1/ir/device/deviceCodeSetNames/{typeCode}/{brandCode}")
    Call<InfraredCodeSetResponse> getListCodeSet(@Header("Authorization") String authHeader,
                                                            @Path("typeCode") String type,
                                                            @Path("brandCode") String brand);
    /**
     * Selects customer code sets by brand id alone, with no type code.
     */
    @GET("smh/device-services/v1/ir/customer/codeset/{brandId}")
    Call<InfraredCodeSetResponse> getListCodeSetCustomer(@Header("Authorization") String authHeader,
                                                       @Path("brandId") String brandId);

    /**
     * Fetches the full image icon list with no paging parameters.
     */
    @GET("smh/device-services/v1/images")
    Call<ImageIconResponse> getListResourceImageIcon(@Header("Authorization") String authHeader);

}
