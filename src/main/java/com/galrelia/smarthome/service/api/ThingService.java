/*
 * Declares the Retrofit endpoints for device management on the home server: the discovery inbox
 * and scanning, creating, approving, updating, replacing and deleting things, infrared code
 * learning and saving, state refresh, item commands and MQTT account requests. Each method only
 * builds a Call, and nothing is sent until the caller executes or enqueues it. Relative paths
 * resolve against the base URL of the Retrofit instance that creates this interface. Several
 * endpoints are shared by two methods that differ only in body or response type, so the caller
 * must pick the method that matches the data it holds.
 */
package com.galrelia.smarthome.service.api;

import com.galrelia.smarthome.service.model.device.BrandNameData;
import com.galrelia.smarthome.service.model.device.BrandNameResponse;
import com.galrelia.smarthome.service.model.device.CodeSetData;
import com.galrelia.smarthome.service.model.device.IrDeviceAirDataOH;
import com.galrelia.smarthome.service.model.device.IrDeviceTvData;
import com.galrelia.smarthome.service.model.device.IrDeviceTvDataServer;
import com.galrelia.smarthome.service.model.device.gw.GateWayRequest;
import com.galrelia.smarthome.service.model.device.gw.ReplaceGateway;
import com.galrelia.smarthome.service.model.device.learn.TestCommandOH;
import com.galrelia.smarthome.service.model.thing.ThingInfo;
import com.galrelia.smarthome.service.model.thing.VinThingInfo;
import com.galrelia.smarthome.service.model.thing.openhab.MqttAccountOH;
import com.galrelia.smarthome.service.model.thing.openhab.ReplaceDeviceInfo;
import com.galrelia.smarthome.service.model.thing.openhab.UpdateThingRequest;
import com.galrelia.smarthome.service.model.thing.openhab.ZigbeeDevice;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ThingService {
    @Headers("Accept: application/json")
    @GET("inbox")
    Call<List<ZigbeeDevice>> getZigbeeDevices();

    @Headers({"Accept: text/plain", "Content-Type: application/json"})
    @POST("discovery/bindings/{bindingId}/scan")
    Call<String> scanZigbee(@Path("bindingId") String bindingId);

    @Headers("Accept: application/json")
    @POST("viniot/inbox/{thingUID}/approve")
    Call<Void> approveDevice(@Path("thingUID") String thingUID, @Body String label);

    @Headers("Accept: application/json")
    @POST("viniot/create")
    Call<Void> createDevice(@Body VinThingInfo vinThingInfo);

    @DELETE("things/{thingUID}")
    @Headers("Accept: application/json")
    Call<Void> deleteThing(@Path("thingUID") String thingUID,
                           @Query("force") Boolean force);

    @DELETE("viniot/delete/{thingUID}")
    @Headers("Accept: application/json")
    Call<Void> deleteVinIotThing(@Path("thingUID") String thingUID);

    @PUT("viniot/update/{thingUID}")
    @Headers("Accept: application/json")
    Call<Void> updateVinIotThing(@Path("thingUID") String thingUID, @Body UpdateThingRequest updateThingRequest);

    @Headers("Accept: application/json")
    @POST("things")
    Call<Object> addThing(@Body ThingInfo thingInfo);

    @Headers("Accept: application/json")
    @PUT("things/{thingUID}")
    Call<Object> updateThing(@Path("thingUID") String thingUID, @Body ThingInfo thingInfo);

    @Headers("Accept: application/json")
    @POST("viniot/initialize")
    Call<Void> createThingSw(@Body GateWayRequest gateWayRequest);

    @Headers("Accept: application/json")
    @POST("ir2/device_type_brand")
    Call<BrandNameResponse> createBrandName(@Body BrandNameData brandNameData);

    @Headers("Accept: application/json")
    @POST("ir2/codeset")
    Call<Void> createCodeSet(@Body CodeSetData codeSetData);

    @Headers("Accept: application/json")
    @POST("ir2/irtest")
    Call<Void> sendTestCmdOH(@Body TestCommandOH testCmd);

    @GET("ir2/coderaw/{typeCode}/{brandCode}/{codesetname}")
    @Headers("Accept: application/json")
    Call<List<IrDeviceAirDataOH>> getCommandAirLearned(@Path("typeCode") String typeCode, @Path("brandCode") String brandCode, @Path("codesetname") String ID);

    @GET("ir2/coderaw/{typeCode}/{brandCode}/{codesetname}")
    @Headers("Accept: application/json")
    Call<List<IrDeviceTvDataServer>> getCommandTvLearned(@Path("typeCode") String typeCode, @Path("brandCode") String brandCode, @Path("codesetname") String ID);

    @Headers("Accept: application/json")
    @POST("ir2/irconfig")
    Call<Void> sendCmdLearnAirOH(@Body IrDeviceAirDataOH irDeviceData);

    @Headers("Accept: application/json")
    @POST("ir2/irconfig")
    Call<Void> sendCmdLearnOH(@Body IrDeviceTvData irDeviceData);

    @Headers("Accept: application/json")
    @POST("ir2/irsave")
    Call<Void> saveCommandOH(@Body CodeSetData codeSetData);

    @Headers("Accept: application/json")
    @POST("ir2/irsave")
    Call<Void> saveCommandAirOH(@Body IrDeviceAirDataOH irDeviceData);

    @GET("viniot/refresh")
    @Headers("Accept: application/json")
    Call<Void> getAllStateDevice();

    @GET("viniot/refresh/{thingId}")
    @Headers("Accept: application/json")
    Call<Void> getStateDevice(@Path("thingId") String thingId);

    @Headers({"Accept: application/json", "Content-Type: text/plain"})
    @POST("items/{itemname}")
    Call<Void> sendCmd(@Path("itemname") String itemname, @Body String command);

    @Headers("Accept: application/json")
    @POST("viniot/replaceGateway")
    Call<Void> replaceGateway(@Body ReplaceGateway replaceGateway);

    @Headers("Accept: application/json")
    @POST("viniot/replaceThing")
    Call<Void> replaceDevice(@Body ReplaceDeviceInfo replaceDeviceInfo);

    @GET("inbox")
    Call<Void> getDefault();

    @POST("security/mqtt/account")
    @Headers("Accept: application/json")
    Call<String> getAccMqttForDevice(@Body MqttAccountOH mqttAccountOH);
}
