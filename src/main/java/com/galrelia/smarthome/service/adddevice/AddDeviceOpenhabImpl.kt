/*
 * Registers, updates and deletes "vindevice" things on an openHAB server over HTTPS, and writes
 * payloads to BLE devices. The server address is an IP read from shared preferences.
 * addThingToOpenHab picks a config class and a UID shape from the current thing type, caches the
 * built VinThingInfo for getThingInfo, then hands it to callCreateThing to post. Update and delete
 * build the same base URL and map API outcomes onto listener callbacks. The IP and thing type are
 * mutable state that default in init, so call setOpenHabIp after the preference changes and
 * setThingType before adding or deleting.
 */
package com.galrelia.smarthome.service.adddevice

import android.app.Activity
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.text.TextUtils
import com.clj.fastble.data.BleDevice
import com.clj.fastble.utils.HexUtil
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.api.ThingService
import com.galrelia.smarthome.service.ble.BleSystemManager
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.thing.VinThingInfo
import com.galrelia.smarthome.service.model.thing.openhab.ConfigIrRequest
import com.galrelia.smarthome.service.model.thing.openhab.ConfigStdRequest
import com.galrelia.smarthome.service.model.thing.openhab.ConfigSwitchRequest
import com.galrelia.smarthome.service.model.thing.openhab.UpdateThingRequest
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.logD

/**
 * Every API call casts mContext to Activity before calling ApiCallListener.callApi.
 */
class AddDeviceOpenhabImpl(val mContext: Context) : AddDeviceOpenhabService {

    /**
     * Always assigned in init, so lateinit never throws here; an empty value means no server, and
     * each network method checks for it first and reports failure.
     */
    private lateinit var mOpenHabIp: String
    /**
     * Null until addThingToOpenHab builds a request; after that it holds the last request built.
     */
    private var mVinThingRequest: VinThingInfo? = null

    /**
     * Selects the config class and the type segment of every UID built here; init sets it to
     * IrController2.
     */
    private var mThingType: ThingType? = null

    init {
        mOpenHabIp = PreferencesUtiles.getSpString(mContext, "openhab_ip", "")
        mThingType = ThingType.IrController2
    }

    /**
     * The IP is cached, so a changed preference takes effect only after this is called.
     */
    override fun setOpenHabIp() {
        mOpenHabIp = PreferencesUtiles.getSpString(mContext, "openhab_ip", "")
    }

    override fun setThingType(type: ThingType?) {
        mThingType = type
    }

    /**
     * config must match the type: ConfigSwitchRequest for VirtualDevice, ConfigIrRequest for
     * IrDevice, ConfigStdRequest otherwise. A wrong class or a null name or required mac throws
     * inside the try and ends in onDeviceAddOpenHabFailed.
     */
    override fun addThingToOpenHab(
        config: Any,
        mac: String?,
        nameDevice: String?,
        openhabListener: AddDeviceOpenhabListener?,
    ) {
        if (TextUtils.isEmpty(mOpenHabIp)) {
            openhabListener?.onDeviceAddOpenHabFailed()
            return
        }
        try {
            // A null mThingType falls to the else branch, where "vindevice:" + null yields the
            // thing type "vindevice:null".
            val vinThingInfo = when (mThingType?.type) {
                ThingType.VirtualDevice.type -> {
                    // The virtual switch keeps hardwareId unchanged as the thing id, ignores mac
                    // and binds to the local MQTT broker bridge.
                    val configSw = config as ConfigSwitchRequest
                    VinThingInfo(
                        "vindevice:" + ThingType.VirtualDevice.type, configSw.hardwareId,
                        "vindevice:broker:localhost_mqtt_broker", nameDevice!!,
                        "", configSw
                    )
                }
                ThingType.IrDevice.type -> {
                    val configIrRequest = config as ConfigIrRequest
                    // Both id fields are normalized; for example "AA:BB:CC:01" becomes "aabbcc01".
                    configIrRequest.hardwareId = configIrRequest.hardwareId.replace(":", "").lowercase()
                    configIrRequest.hardwareid = configIrRequest.hardwareid.replace(":", "").lowercase()
                    // IR things use the mac argument as their bridge UID, or "" when it is null,
                    // instead of the MQTT broker.
                    VinThingInfo(
                        "vindevice:" + mThingType?.type, configIrRequest.hardwareId, mac ?: "", nameDevice!!,
                        "", configIrRequest
                    )
                }
                else -> {
                    /** Model the other Vinhome iot devices **/
                    val requestStd = config as ConfigStdRequest
                    requestStd.hardwareId = requestStd.hardwareId.replace(":", "").lowercase()
                    requestStd.hardwareid = requestStd.hardwareid.replace(":", "").lowercase()
                    // Here the thing id comes from mac, not from the config's hardwareId, so mac
                    // is required; "AA:BB:CC" gives id "aabbcc".
                    VinThingInfo(
                        "vindevice:" + mThingType?.type, mac!!.replace(":", "").lowercase(),
                        "vindevice:broker:localhost_mqtt_broker", nameDevice!!, "", requestStd
                    )
                }
            }
            // Cached before the request is sent, so getThingInfo returns it even if creation then
            // fails.
            mVinThingRequest = vinThingInfo
            callCreateThing(vinThingInfo, openhabListener)
        } catch (e: Exception) {
            openhabListener?.onDeviceAddOpenHabFailed()
        }
    }

    private fun callCreateThing(info: VinThingInfo, openhabListener: AddDeviceOpenhabListener?) {
        if (TextUtils.isEmpty(mOpenHabIp)) {
            openhabListener?.onDeviceAddOpenHabFailed()
            return
        }
        val openHabApi = "https://" + mOpenHabIp + "/rest/"
        logD(this, "OpenHab Address: ${openHabApi}")
        val call = ApiUtils.getThingService(openHabApi).createDevice(info)
        ApiCallListener.callApi(mContext as Activity, call, ThingService::class.java.simpleName,
            object : ApiResponseListener<Void> {
                override fun success(strApiName: String, response: Void?) {
                    logD(AddDeviceOpenhabImpl::class.java, "Add device success")
                    openhabListener?.onDeviceAddOpenHabSuccess()
                }

                override fun error(strApiName: String, error: String?) {
                    logD(AddDeviceOpenhabImpl::class.java, "Add device error ${error}")
                    // Errors are classified by substring, so any error text containing "302" or
                    // "400" counts as an existing device and "417" as a bind failure, which
                    // receives the raw text.
                    if (error?.contains("302") == true || error?.contains("400") == true) {
                        openhabListener?.onDeviceExist()
                    } else if (error?.contains("417") == true) {
                        openhabListener?.onDeviceBindFail(error)
                    } else {
                        openhabListener?.onDeviceAddOpenHabFailed()
                    }
                }

                // Failures get the generic callback, with no existing-device or bind distinction.
                override fun failure(strApiName: String, message: String?) {
                    logD(AddDeviceOpenhabImpl::class.java, "Add device failure ${message}")
                    openhabListener?.onDeviceAddOpenHabFailed()
                }
            }, "error"
        )
    }

    /**
     * Reports through the same add callbacks. A null info, bridgeUid, label or configuration
     * throws at the !! below, outside any try, unlike addThingToOpenHab.
     */
    override fun updateThingToOpenHab(info: VinThingInfo?, openhabListener: AddDeviceOpenhabListener?) {
        if (TextUtils.isEmpty(mOpenHabIp)) {
            openhabListener?.onDeviceAddOpenHabFailed()
            return
        }
        val bridgeUid: String? = info?.bridgeUid
        val label: String? = info?.label
        val configuration: Any? = info?.configuration
        val thingUID: String? = info?.thingId

        val openHabApi = "https://" + mOpenHabIp + "/rest/"
        logD(this, "OpenHab Address: ${openHabApi}")
        // thingUID goes to the service as given, null included, and the request sends an empty
        // third field.
        val call = ApiUtils.getThingService(openHabApi).updateVinIotThing(thingUID,
            UpdateThingRequest(bridgeUid!!, label!!, "", configuration!!))
        ApiCallListener.callApi(mContext as Activity, call, ThingService::class.java.simpleName,
            object : ApiResponseListener<Void> {
                override fun success(strApiName: String, response: Void?) {
                    logD(AddDeviceOpenhabImpl::class.java, "Add device success")
                    openhabListener?.onDeviceAddOpenHabSuccess()
                }

                override fun error(strApiName: String, error: String?) {
                    logD(AddDeviceOpenhabImpl::class.java, "Add device error: ${error} ")
                    if (error?.contains("302") == true || error?.contains("400") == true) {
                        openhabListener?.onDeviceExist()
                    } else if (error?.contains("417") == true) {
                        openhabListener?.onDeviceBindFail(error)
                    } else {
                        openhabListener?.onDeviceAddOpenHabFailed()
                    }
                }

                override fun failure(strApiName: String, message: String?) {
                    logD(
                        AddDeviceOpenhabImpl::class.java,
                        "Add device failure  message: ${message} "
                    )
                    openhabListener?.onDeviceAddOpenHabFailed()
                }
            }, "error"
        )
    }

    /**
     * The UID is rebuilt from the current mThingType, so the type must match the one used at add
     * time. VirtualDevice things took their id from hardwareId, so they match only if the
     * normalized mac equals it.
     */
    override fun deleteThing(mac: String?, listener: AddDeviceOpenhabListener?) {
        if (TextUtils.isEmpty(mOpenHabIp)) {
            listener?.onDeviceDeleteFail()
            return
        }
        // The MAC gets the same colon stripping and lower-casing done on add. A null type
        // or MAC becomes the text "null" inside the UID.
        val uid = "vindevice:${mThingType?.type}:${mac?.replace(":", "")?.lowercase()}"
        val call = ApiUtils.getThingService("https://" + mOpenHabIp + "/rest/")
            .deleteVinIotThing(uid)
        // Any outcome other than success, including HTTP errors, reports onDeviceDeleteFail.
        ApiCallListener.callApi(mContext as Activity, call, "DeleteThing", object : ApiResponseListener<Void> {
            override fun success(strApiName: String, response: Void?) {
                listener?.onDeviceDeleteSuccess()
            }

            override fun error(strApiName: String, error: String?) {
                listener?.onDeviceDeleteFail()
            }

            override fun failure(strApiName: String, message: String?) {
                listener?.onDeviceDeleteFail()
            }
        }, "error")
    }

    /**
     * The UID is used exactly as given; null is sent as an empty string.
     */
    override fun deleteThingWithUid(uid: String?, listener: AddDeviceOpenhabListener?) {
        if (TextUtils.isEmpty(mOpenHabIp)) {
            listener?.onDeviceDeleteFail()
            return
        }
        val call = ApiUtils.getThingService("https://" + mOpenHabIp + "/rest/")
            .deleteVinIotThing(uid ?: "")
        ApiCallListener.callApi(mContext as Activity, call, "DeleteThing", object : ApiResponseListener<Void> {
            override fun success(strApiName: String, response: Void?) {
                listener?.onDeviceDeleteSuccess()
            }

            override fun error(strApiName: String, error: String?) {
                listener?.onDeviceDeleteFail()
            }

            override fun failure(strApiName: String, message: String?) {
                listener?.onDeviceDeleteFail()
            }
        }, "error")
    }

    /**
     * Returns the request cached by the last addThingToOpenHab, or null before any add.
     */
    override fun getThingInfo(): VinThingInfo? {
        return mVinThingRequest
    }

    override fun sendDataToBleDevice(
        sm: BleSystemManager?,
        device: BleDevice?,
        characteristic: BluetoothGattCharacteristic?
        , data: String?
    ) {
        // Null or empty data writes nothing and reports nothing.
        if (data == null || data.isEmpty()) return
        // The service UUID comes from the characteristic's service, but the write targets the
        // fixed characteristic UUID below rather than the characteristic's own. A null
        // characteristic turns into the text "null".
        val serviceUuidBle =
            characteristic?.service?.uuid.toString()
        val dataStd = stdDataBle(data)
        sm?.writeData(
            device!!, serviceUuidBle, "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
            dataStd
        )
    }

    /**
     * Unlike sendDataToBleDevice, this writes to the characteristic's own UUID and treats data as
     * a hex string rather than comma-separated text. It also has no empty-data check.
     */
    override fun sendDataToBleDeviceOld(
        sm: BleSystemManager?,
        device: BleDevice?,
        characteristic: BluetoothGattCharacteristic?,
        data: String?,
    ) {
        val serviceUuidBle =
            characteristic?.service?.uuid.toString()
        val charUuidBle = characteristic?.uuid.toString()
        val dataStd = HexUtil.hexStringToBytes(data)
        sm?.writeData(device!!, serviceUuidBle, charUuidBle, dataStd)
    }

    /**
     * Splits the payload on "," and joins the UTF-8 parts with a 0xFF separator byte.
     */
    private fun stdDataBle(data: String): ByteArray {
        // Example: "on,12" becomes the bytes of "on", then 0xFF, then the bytes of "12".
        val dataArray = data.split(",")
        var dataStd: ByteArray = byteArrayOf()
        dataArray.forEachIndexed { index, part ->
            val dataByteArray = if (index < dataArray.size - 1)
                part.toByteArray() + AppUtils.hexStringToByteArray("FF")
            else part.toByteArray()
            dataStd += dataByteArray
        }
        return dataStd
    }
}
