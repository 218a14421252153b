/*
 * Registers devices with a backend device service over Retrofit calls and reports each outcome to
 * the caller's AddDeviceSiteWhereListener. Every add method builds a DeviceCreateInfo from the
 * stored home token and its own arguments, then sends it through ApiCallListener.callApi. After a
 * token refresh, the request is re-issued by calling the same method again with the same
 * arguments. The three addThingToSiteWhere overloads read mThingType, so setThingType must be
 * called before them when the SensorEnvironment default is not wanted. deleteDevice reports to the
 * listener set by setDeleteCallBack rather than to a per-call callback.
 */
package com.galrelia.smarthome.service.adddevice

import android.app.Activity
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceCreateInfo
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.ble.DeviceAddResponse
import com.galrelia.smarthome.service.model.others.MqttAccountServer
import com.galrelia.smarthome.service.model.thing.openhab.ConfigIrRequest
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.AppUtilsKotlin
import com.galrelia.smarthome.utils.VerifyUtils
import retrofit2.Call
import java.util.Locale

/**
 * The activity is used to read strings, show alerts, fetch tokens and run the API calls, and
 * getMessageFromErrorCode checks whether it is destroyed.
 */
class AddDeviceSiteWhereImpl(val mContext: Activity) :
    AddDeviceSiteWhereService {
    /**
     * Supplies the device type token for the three addThingToSiteWhere overloads. The first
     * overload needs it non-null because of type!!, while the other two send an empty string when
     * it is null.
     */
    private var mThingType: ThingType? = ThingType.SensorEnvironment
    /**
     * Receives the outcome of deleteDevice. While it is null, delete results are dropped without
     * notice.
     */
    private var deleteCallback: OnDeleteDeviceListener? = null

    /**
     * Gateway variant: mac, nameDevice and gatewayId must all be non-null because of the !!
     * operators, and no configuration object is sent.
     */
    override fun addThingToSiteWhere(
        mac: String?,
        nameDevice: String?,
        gatewayId: String?,
        callback: AddDeviceSiteWhereListener?
    ) {
        // A null name is tested as an empty string. On a mismatch the user sees an alert and the
        // method returns without calling the callback, so the caller gets no success or failure
        // event.
        if (!VerifyUtils.isMatchingNameRegex(nameDevice ?: "")) {
            AppUtils.showAlertMsg(
                mContext,
                mContext.getString(R.string.notification),
                mContext.getString(R.string.device_name_not_allow_contain_special_character)
            )
            return
        }
        val type = mThingType?.getType()
        val homeToken = AppTokenManager.getInstance().getHomeToken(mContext)
        // The unnamed positional null sits between hardwareId and keySet, so that argument order
        // must be kept if the constructor changes.
        val deviceCreateInfo = DeviceCreateInfo(
            comments = nameDevice!!,
            configurationGateway = null,
            deviceTypeToken = type!!,
            gatewayId = gatewayId!!,
            hardwareId = mac!!,
            null,
            keySet = "",
            homeToken = homeToken
        )
        val access_token = AppTokenManager.getInstance().getAccessToken(mContext)
        val call: Call<BaseResponse<Any>> =
            ApiUtils.getDeviceService().createDevice(
                access_token,
                deviceCreateInfo
            )
        // After ApiCallListener finishes a token refresh it calls refreshTokenCompleted. The name
        // check makes sure only this create request is re-issued.
        ApiCallListener.callApi(mContext, call, API_NAME_CREATE_DEVICE, object : ApiResponseListener<BaseResponse<Any>> {
            override fun refreshTokenCompleted(strApiName: String?) {
                if (API_NAME_CREATE_DEVICE == strApiName) {
                    this@AddDeviceSiteWhereImpl.addThingToSiteWhere(mac, nameDevice, gatewayId, callback)
                }
            }

            override fun success(strApiName: String?, response: BaseResponse<Any>?) {
                // A null response body is not handled here and throws at the !! operator.
                if (response!!.isSuccess()) {
                    // The created device's token goes to the caller too, so it can delete the device if a
                    // later step fails.
                    val createdToken = (response.getData() as? Map<*, *>)?.get("deviceToken") as? String
                    // The entity callback runs first and the plain success callback second, so the
                    // caller has the token before it moves on.
                    callback?.onDeviceWifiAddSuccess(DeviceEntity().apply { deviceToken = createdToken })
                    callback?.onDeviceAddSwSuccess()
                } else {
                    // The server's error code is turned into display text, which is empty when the
                    // activity is already destroyed.
                    callback?.onDeviceAddSwFailed(getMessageFromErrorCode(response.getError_code()))
                }
            }

            override fun failure(strApiName: String?, message: String?) {
                // Transport failures pass an empty message instead of the failure text.
                callback?.onDeviceAddSwFailed("")
            }

            override fun error(strApiName: String?, error: String?) {
                callback?.onDeviceAddSwFailed(error)
            }
        })
    }

    /**
     * Configuration variant: nulls become empty strings instead of throwing, gatewayId is always
     * null, and thingLabel repeats the name.
     */
    override fun addThingToSiteWhere(
        mac: String?,
        nameDevice: String?,
        config: Any?,
        callback: AddDeviceSiteWhereListener?
    ) {
        val type = mThingType?.getType()
        val homeToken = AppTokenManager.getInstance().getHomeToken(mContext)
        val deviceCreateInfo = DeviceCreateInfo(
            comments = nameDevice ?: "",
            configurationGateway = config,
            deviceTypeToken = type ?: "",
            gatewayId = null,
            hardwareId = mac ?: "",
            null,
            keySet = "",
            homeToken = homeToken,
            thingLabel = nameDevice ?: ""
        )
        val access_token = AppTokenManager.getInstance().getAccessToken(mContext)
        val call: Call<BaseResponse<Any>> =
            ApiUtils.getDeviceService().createDevice(
                access_token,
                deviceCreateInfo
            )
        ApiCallListener.callApi(mContext, call, API_NAME_CREATE_DEVICE, object : ApiResponseListener<BaseResponse<Any>> {
            override fun refreshTokenCompleted(strApiName: String?) {
                if (API_NAME_CREATE_DEVICE == strApiName) {
                    this@AddDeviceSiteWhereImpl.addThingToSiteWhere(mac, nameDevice, config, callback)
                }
            }

            override fun success(strApiName: String?, response: BaseResponse<Any>?) {
                if (response!!.isSuccess()) {
                    callback?.onDeviceAddSwSuccess()
                } else {
                    callback?.onDeviceAddSwFailed(getMessageFromErrorCode(response.getError_code()))
                }
            }

            override fun failure(strApiName: String?, message: String?) {
                callback?.onDeviceAddSwFailed("")
            }

            override fun error(strApiName: String?, error: String?) {
                callback?.onDeviceAddSwFailed(error)
            }
        })
    }

    /**
     * Same as the configuration variant, but it also sends parentThingToken, with thingTypeUid and
     * bridgeUid left null.
     */
    override fun addThingToSiteWhere(
        mac: String?,
        nameDevice: String?,
        parentThingToken: String?,
        config: Any?,
        callback: AddDeviceSiteWhereListener?
    ) {
        val type = mThingType?.getType()
        val homeToken = AppTokenManager.getInstance().getHomeToken(mContext)
        val deviceCreateInfo = DeviceCreateInfo(
            comments = nameDevice ?: "",
            configurationGateway = config,
            deviceTypeToken = type ?: "",
            gatewayId = null,
            hardwareId = mac ?: "",
            null,
            keySet = "",
            homeToken = homeToken,
            thingLabel = nameDevice ?: "",
            thingTypeUid = null,
            bridgeUid = null,
            parentThingToken = parentThingToken
        )
        val access_token = AppTokenManager.getInstance().getAccessToken(mContext)
        val call: Call<BaseResponse<Any>> =
            ApiUtils.getDeviceService().createDevice(
                access_token,
                deviceCreateInfo
            )
        ApiCallListener.callApi(mContext, call, API_NAME_CREATE_DEVICE, object : ApiResponseListener<BaseResponse<Any>> {
            override fun refreshTokenCompleted(strApiName: String?) {
                if (API_NAME_CREATE_DEVICE == strApiName) {
                    this@AddDeviceSiteWhereImpl.addThingToSiteWhere(mac, nameDevice, parentThingToken, config, callback)
                }
            }

            override fun success(strApiName: String?, response: BaseResponse<Any>?) {
                if (response!!.isSuccess()) {
                    callback?.onDeviceAddSwSuccess()
                } else {
                    callback?.onDeviceAddSwFailed(getMessageFromErrorCode(response.getError_code()))
                }
            }

            override fun failure(strApiName: String?, message: String?) {
                callback?.onDeviceAddSwFailed("")
            }

            override fun error(strApiName: String?, error: String?) {
                callback?.onDeviceAddSwFailed(error)
            }
        })
    }

    /**
     * deviceType is matched against ThingType constant names, not type tokens. It is mapped twice:
     * once to the type token in the body and once to the path segment passed to createDeviceWifi.
     */
    override fun addBleToSiteWhere(
        mac: String,
        deviceType: String,
        nameDevice: String,
        callback: AddDeviceSiteWhereListener?
    ) {
        val homeToken = AppTokenManager.getInstance().getHomeToken(mContext)
        // For example, "SmartPlug" gives ThingType.SmartPlug.getType(). A name not listed here
        // gives an empty token and the request is still sent.
        val thingType = if (deviceType == ThingType.SmartPlug.name) {
            ThingType.SmartPlug.getType()
        } else if (deviceType == ThingType.IrController2.name) {
            ThingType.IrController2.getType()
        } else if (deviceType == ThingType.SensorEnvironment.name) {
            ThingType.SensorEnvironment.getType()
        } else if (deviceType == ThingType.AirPurifier.name) {
            ThingType.AirPurifier.getType()
        } else if (deviceType == ThingType.AirPurifier_BA400.name) {
            ThingType.AirPurifier_BA400.getType()
        } else if (deviceType == ThingType.AirPurifier_PO600.name) {
            ThingType.AirPurifier_PO600.getType()
        } else if (deviceType == ThingType.AirPurifier_PO800.name) {
            ThingType.AirPurifier_PO800.getType()
        } else if (deviceType == ThingType.Camera.name) {
            ThingType.Camera.getType()
        }else if (deviceType == ThingType.VsmCamera.name) {
            ThingType.VsmCamera.getType()
        } else {
            ""
        }
        val deviceCreateInfo = DeviceCreateInfo(
            comments = nameDevice,
            configurationGateway = null,
            deviceTypeToken = thingType,
            gatewayId = null,
            hardwareId = mac,
            null,
            keySet = "",
            homeToken = homeToken,
            thingLabel = nameDevice
        )
        // This segment only partly matches the token mapping above: SmartPlug, SensorEnvironment
        // and IrController2 use fixed literals, Camera and VsmCamera share "camera", and the air
        // purifiers reuse their type tokens. Any other name sends an empty segment.
        val typeName = if (deviceType == ThingType.SmartPlug.name) {
            "smartplug"
        } else if (deviceType == ThingType.SensorEnvironment.name) {
            "environment2"
        } else if (deviceType == ThingType.IrController2.name) {
            "ir2"
        } else if (deviceType == ThingType.Camera.name || deviceType == ThingType.VsmCamera.name) {
            "camera"
        } else if (deviceType == ThingType.AirPurifier.name) {
            ThingType.AirPurifier.getType()
        } else if (deviceType == ThingType.AirPurifier_BA400.name) {
            ThingType.AirPurifier_BA400.getType()
        } else if (deviceType == ThingType.AirPurifier_PO600.name) {
            ThingType.AirPurifier_PO600.getType()
        } else if (deviceType == ThingType.AirPurifier_PO800.name) {
            ThingType.AirPurifier_PO800.getType()
        } else {
            ""
        }
        val access_token = AppTokenManager.getInstance().getAccessToken(mContext)
        val call: Call<DeviceAddResponse> =
            ApiUtils.getDeviceService().createDeviceWifi(
                access_token,
                typeName,
                deviceCreateInfo
            )
        // Uses the same API name as the other create calls, so the refresh check below re-runs
        // this BLE request with its original arguments.
        ApiCallListener.callApi(mContext, call, API_NAME_CREATE_DEVICE, object : ApiResponseListener<DeviceAddResponse> {
            override fun refreshTokenCompleted(strApiName: String?) {
                if (API_NAME_CREATE_DEVICE == strApiName) {
                    this@AddDeviceSiteWhereImpl.addBleToSiteWhere(mac, deviceType, nameDevice, callback)
                }
            }

            override fun success(strApiName: String?, response: DeviceAddResponse?) {
                // A null response is sent to the failure branch with an empty error code instead
                // of throwing.
                if (response != null && response.isSuccess()) {
                    callback?.onDeviceWifiAddSuccess(response.getData())
                    // Called after the caller's success callback with the MAC as its argument. Its
                    // result is not awaited or reported.
                    callGetCustomerMqtt(mac)
                } else {
                    callback?.onDeviceAddSwFailed(getMessageFromErrorCode(response?.getError_code() ?: ""))
                }
            }

            override fun failure(strApiName: String?, message: String?) {
                // Unlike the other create paths, this one forwards the failure message to the
                // caller.
                callback?.onDeviceAddSwFailed(message)
            }

            override fun error(strApiName: String?, error: String?) {
                callback?.onDeviceAddSwFailed(error)
            }
        })
    }

    /**
     * Requests the MQTT server record for the given token under the API name "MqttServer". None of
     * the handlers here reads or passes on the response.
     */
    private fun callGetCustomerMqtt(deviceToken: String) {
        val accessToken = AppTokenManager.getInstance().getAccessToken(mContext)
        val call: Call<BaseResponse<MqttAccountServer>> =
            ApiUtils.getDeviceService().getMqttServer(accessToken, deviceToken)

        ApiCallListener.callApi(mContext, call, "MqttServer", object : ApiResponseListener<BaseResponse<MqttAccountServer>> {
            override fun success(strApiName: String?, response: BaseResponse<MqttAccountServer>?) {

            }

            override fun failure(strApiName: String?, message: String?) {

            }

            override fun error(strApiName: String?, error: String?) {

            }
        })
    }

    /**
     * config must be a ConfigIrRequest, because the cast throws otherwise. It is changed in place,
     * and a refresh retry passes the same object back in.
     */
    override fun addIrDeviceToSiteWhere(
        config: Any,
        serial: String,
        nameDevice: String,
        irUid: String,
        parentDeviceToken: String,
        callback: AddDeviceSiteWhereListener?
    ) {
        // Hardware ids are sent without colons and in lower case
        (config as ConfigIrRequest).apply {
            // Both hardwareId and hardwareid are normalised and a null becomes an empty string.
            // For example, "AA:BB:CC" becomes "aabbcc", and running it again on a retry leaves the
            // value unchanged.
            hardwareId = hardwareId?.replace(":", "")?.lowercase(Locale.getDefault()) ?: ""
            hardwareid = hardwareid?.replace(":", "")?.lowercase(Locale.getDefault()) ?: ""
        }
        val homeToken = AppTokenManager.getInstance().getHomeToken(mContext)
        // The IrDevice type is sent as both the type token and thingTypeUid. irUid goes in as
        // bridgeUid, and the parent device token links the new device to its controller.
        val deviceCreateInfo = DeviceCreateInfo(
            comments = nameDevice,
            configurationGateway = config,
            deviceTypeToken = ThingType.IrDevice.getType(),
            gatewayId = null,
            hardwareId = serial,
            null,
            keySet = "",
            homeToken = homeToken,
            thingLabel = nameDevice,
            thingTypeUid = ThingType.IrDevice.getType(),
            bridgeUid = irUid,
            parentThingToken = parentDeviceToken
        )
        val access_token = AppTokenManager.getInstance().getAccessToken(mContext)
        // The path segment is always "ir2", whatever the configuration holds.
        val call: Call<DeviceAddResponse> =
            ApiUtils.getDeviceService().createDeviceWifi(
                access_token,
                "ir2",
                deviceCreateInfo
            )
        ApiCallListener.callApi(mContext, call, API_NAME_CREATE_DEVICE, object : ApiResponseListener<DeviceAddResponse> {
            override fun refreshTokenCompleted(strApiName: String?) {
                if (API_NAME_CREATE_DEVICE == strApiName) {
                    this@AddDeviceSiteWhereImpl.addIrDeviceToSiteWhere(config, serial, nameDevice, irUid, parentDeviceToken, callback)
                }
            }

            override fun success(strApiName: String?, response: DeviceAddResponse?) {
                if (response != null && response.isSuccess()) {
                    // Only the entity callback fires here. Unlike the BLE path, there is no plain
                    // success callback and no MQTT request.
                    callback?.onDeviceWifiAddSuccess(response.getData())
                } else {
                    callback?.onDeviceAddSwFailed(getMessageFromErrorCode(response?.getError_code() ?: ""))
                }
            }

            override fun failure(strApiName: String?, message: String?) {
                callback?.onDeviceAddSwFailed("")
            }

            override fun error(strApiName: String?, error: String?) {
                callback?.onDeviceAddSwFailed(error)
            }
        })
    }

    /**
     * A null device returns at once without notifying deleteCallback. A missing device token or
     * access token is sent as an empty string.
     */
    override fun deleteDevice(device: DeviceEntity?) {
        if(device == null) {
            return
        }else {
            val deviceToken = device.getDeviceToken() ?: ""
            val access_token = AppTokenManager.getInstance().getAccessToken(mContext) ?: ""
            val call: Call<BaseResponse<Any>> =
                ApiUtils.getDeviceService().deleteDevice(access_token, deviceToken, true)

            ApiCallListener.callApi(mContext, call, "DeleteDevice", object : ApiResponseListener<BaseResponse<Any>> {
                override fun success(
                    strApiName: String,
                    response: BaseResponse<Any>?
                ) {
                    // Reports failure when the body's success flag is false, otherwise success.
                    if (response != null && !response.isSuccess()) {
                        deleteCallback?.onDeleteFail()
                    } else {
                        // A null body also ends up here and is reported as success.
                        deleteCallback?.onDeleteSuccess()
                    }
                }

                override fun failure(strApiName: String, message: String) {
                    deleteCallback?.onDeleteFail()
                }

                override fun error(strApiName: String, error: String) {
                    deleteCallback?.onDeleteFail()
                }

                // Uses its own API name, "DeleteDevice", so a refresh only re-runs this delete
                // with the same device.
                override fun refreshTokenCompleted(strApiName: String?) {
                    if ("DeleteDevice" == strApiName) {
                        this@AddDeviceSiteWhereImpl.deleteDevice(device)
                    }
                }
            })
        }
    }

    override fun setThingType(type: ThingType?) {
        // A null type throws here instead of clearing the stored type.
        mThingType = type!!
    }

    /**
     * This setter is not an interface override, so callers need this concrete class to receive
     * delete results.
     */
    fun setDeleteCallBack(callback: OnDeleteDeviceListener?) {
        this.deleteCallback = callback
    }

    /**
     * Returns an empty string once the activity is destroyed, so a response that arrives late does
     * not read resources through a dead activity.
     */
    private fun getMessageFromErrorCode(error_code: String): String {
        if(mContext.isDestroyed) {
            return ""
        }
        return AppUtilsKotlin.getErrorMessage(mContext, error_code)
    }

    companion object {
        /**
         * Shared by all five create requests. Each refreshTokenCompleted handler compares the
         * refreshed API name against it before retrying.
         */
        private const val API_NAME_CREATE_DEVICE = "CreateDevice"
    }

    /**
     * For each deleteDevice request that reaches the network, one of these two methods is called
     * on the listener.
     */
    interface OnDeleteDeviceListener {
        fun onDeleteSuccess()

        fun onDeleteFail()
    }
}
