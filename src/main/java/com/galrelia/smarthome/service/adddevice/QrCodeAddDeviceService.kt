/*
 * Turns scanned QR text into a device type, serial and MAC. It opens the setup screen that fits a
 * type, and it finds the scanned device by MAC in BLE, Wi-Fi scan or Zigbee lists. handleResult
 * splits the text, checks the serial, classifies it by prefix with identifyData and reports a
 * QrCodeResult to the listener. Callers then pass that result's type to startProperlyFragment and
 * its MAC to the check methods. The object holds one shared application context, which is used
 * lazily to build the QR type service behind getInfoFromType.
 */
package com.galrelia.smarthome.service.adddevice

import android.app.Activity
import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.clj.fastble.data.BleDevice
import com.rtk.btconfigbluetooth.ScanResults.ScanObj
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.adddevice.data.IQrTypeService
import com.galrelia.smarthome.service.adddevice.data.QrTypeImpl
import com.galrelia.smarthome.service.model.SensorTypeInfo
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.thing.openhab.ZigbeeDevice
import com.galrelia.smarthome.ui.device.addble.SensorTypeFragment
import com.galrelia.smarthome.ui.device.addsmart.ControllerListFragment
import com.galrelia.smarthome.ui.device.addsmart.SmartPlugListFragment
import com.galrelia.smarthome.ui.device.addsmart.camera.AddCameraFragment
import com.galrelia.smarthome.ui.device.vinswitch.CurtainConfigFragment
import com.galrelia.smarthome.ui.device.vinswitch.LightSwitchFragment
import com.galrelia.smarthome.ui.device.vinswitch.SecuritySwitchFragment
import com.galrelia.smarthome.ui.device.vinswitch.VinSwitchFragment
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object QrCodeAddDeviceService {

    /**
     * Serial prefixes, which identifyData compares case-insensitively against the start of the
     * serial. The purifier entries below are full model codes rather than short prefixes.
     */
    private const val TYPE_SWITCH1 = "SW1"
    private const val TYPE_SWITCH2 = "SW2"
    private const val TYPE_SWITCH3 = "SW3"
    private const val TYPE_SWITCH4 = "SW4"
    private const val TYPE_SWITCH1_L1 = "SW6"
    private const val TYPE_SWITCH2_L1 = "SW7"
    private const val TYPE_CSC1 = "SW5"

    private const val TYPE_CURTAIN_2_LAYER = "CC"
    private const val TYPE_CURTAIN_SWITCH_SCENE_2 = "SC2"
    private const val TYPE_CURTAIN_SWITCH_SCENE_4 = "SC4"

    private const val TYPE_DOOR_SENSOR = "DS"
    private const val TYPE_MOTION_SENSOR = "MS"

    private const val TYPE_DIMMER_SWITCH = "SD"

    private const val TYPE_CAMERA = "CA"

    private const val TYPE_RGB_SWITCH = "RC"

    private const val TYPE_SWITCH_SCENE_1 = "SA1"
    private const val TYPE_SWITCH_SCENE_2 = "SA2"
    private const val TYPE_SWITCH_SCENE_3 = "SA3"
    private const val TYPE_SWITCH_SCENE_4 = "SA4"

    private const val TYPE_IR_CONTROLLER = "IR"

    private const val TYPE_SMART_PLUG = "PW"

    private const val TYPE_VSM_CAMERA = "CA"

    private const val TYPE_GW = "GW"

    private const val TYPE_CBMT = "ES"

    private const val TYPE_PURIFIER_BA400 = "35LA5400"
    private const val TYPE_PURIFIER_PO600 = "45LD6600"
    private const val TYPE_PURIFIER_PO800 = "55LD8800"



    /**
     * Built once, on first access, from whatever mContext holds at that moment. Later changes to
     * mContext do not reach the service once it exists.
     */
    private val mQrTypeService: IQrTypeService? by lazy {
        QrTypeImpl(mContext)
    }

    /**
     * Only the application context is kept, so the object never holds an Activity. Each
     * handleResult or getInfoFromType call overwrites it.
     */
    private var mContext: Context? = null

    /**
     * Failures go to onHandleFailed with a localized message, or an empty one when context is
     * null. Success always carries a type string, even for unknown serials.
     */
    fun handleResult(context: Context?, data: String?, listener: IQrCodeResult?) {
        mContext = context?.applicationContext
        if (data.isNullOrEmpty()) {
            listener?.onHandleFailed(context?.getString(R.string.data_not_found) ?: "")
            return
        }

        // The serial and MAC are expected as two tokens. For example, "SW1A2B aabbccddeeff" gives
        // serial "SW1A2B" and MAC "aabbccddeeff".
        var list = data.split(" ")
        
        // No space separator found: fall back to newline-separated data
        if (list.size < 2) {
            // The newline split is tried only when the space split gives a single piece. Text
            // containing both a space and a newline keeps the space split, so the newline stays
            // inside a token.
            list = data.split("\n")
        }

        if (list.isEmpty()) {
            listener?.onHandleFailed(context?.getString(R.string.data_invalid) ?: "")
            return
        }

        val serial = list[0]
        // With no second token the MAC is empty, and every later MAC lookup then reports no match.
        val mac = list.getOrNull(1) ?: ""

        // A serial shorter than three characters is rejected before classification. For example,
        // "SW" fails and "SW1" passes.
        if (!validData(serial)) {
            listener?.onHandleFailed(context?.getString(R.string.data_invalid) ?: "")
            return
        }

        LogUtils.d("QrCode Info: $serial, $mac")

        // An unrecognised prefix still counts as success, carrying ThingType.Unknown's type
        // string.
        val type = identifyData(serial)

        listener?.onHandleSuccess(QrCodeResult(type.type, serial, mac))
    }

    /**
     * Load Fragment để config device
     */
    fun startProperlyFragment(type: String, fm: FragmentManager, context: Activity?) {
        startProperlyFragment(type, fm, context, null, false)
    }

    fun startProperlyFragment(type: String, fm: FragmentManager, context: Activity?, serial: String?) {
        startProperlyFragment(type, fm, context, serial, false)
    }

    /**
     * The shorter overloads forward here with a false replace flag. A null flag is also treated as
     * false.
     */
    fun startProperlyFragment(type: String, fm: FragmentManager, context: Activity?, serial: String? = null, openFromRepaceDevice: Boolean? = false) {
        // The screen is chosen by exact equality with each ThingType's type string. A type listed
        // in no branch yields no fragment.
        val fragment: Fragment? = if (type == ThingType.VinsmartSwitch1.type || type == ThingType.VinsmartSwitch2.type || type == ThingType.VinsmartSwitch2OneWire.type
                || type == ThingType.VinsmartSwitch1OneWire.type || type == ThingType.VinsmartSwitch3.type || type == ThingType.VinsmartSwitch4.type
                || type == ThingType.VinsmartScene4.type || type == ThingType.VinsmartScene2.type || type == ThingType.VinsmartScene1.type
                || type == ThingType.VinsmartScene3.type || type == ThingType.VinsmartScene4Old.type) {
            VinSwitchFragment().apply { setIsReplace(openFromRepaceDevice ?: false) }
        } else if (type == ThingType.VinsmartRgbController.type || type == ThingType.VinSmartDimmer.type) {
            LightSwitchFragment().apply { setIsReplace(openFromRepaceDevice ?: false) }
        } else if (type == ThingType.VinsmartSiren.type || type == ThingType.Irobot.type || type == ThingType.AirPurifier_BA400.type
                || type == ThingType.AirPurifier_PO600.type || type == ThingType.AirPurifier_PO800.type) {
            SecuritySwitchFragment().apply { setIsReplace(openFromRepaceDevice ?: false) }
        } else if (type == ThingType.SensorEnvironment.type || type == ThingType.VinWaterLeak.type || type == ThingType.VinDoorSensor.type
            || type == ThingType.MotionSensor.type || type == ThingType.SmokeSensor.type || type == ThingType.XiaomiLock.type) {
            SensorTypeFragment().apply {
                setIsReplace(openFromRepaceDevice ?: false)
            }
        } else if (type == ThingType.IrController2.type) {
            // This screen takes no replace flag.
            ControllerListFragment()
        } else if (type == ThingType.Curtain1.type || type == ThingType.Curtain1New.type || type == ThingType.Curtain2Layer.type
                || type == ThingType.Curtain2LayerNew.type || type == ThingType.CurtainSwitch2.type || type == ThingType.CurtainSwitch1New.type ||
                type == ThingType.CurtainSwitch2New.type) {
            CurtainConfigFragment().apply { setIsReplace(openFromRepaceDevice ?: false) }
        } else if (type == ThingType.SmartPlug.type || type == ThingType.XiaomiPlug.type || type == ThingType.VsmartPlug.type) {
            // The same replace flag is passed here through a differently named setter.
            SmartPlugListFragment().apply { setOpenFromReplaceDevice(openFromRepaceDevice ?: false) }
        } else if (type == ThingType.VsmCamera.type) {
            // A camera screen is built from the serial. Without a serial the result is null, and
            // the invalid-data alert is shown instead.
            if (!serial.isNullOrEmpty()) {
                AddCameraFragment.newInstance(serial)
            } else {
                null
            }
        } else if (type == ThingType.Environmentsensor.type) {
            // identifyData returns Environmentsensor for "ES" serials, but no screen is built for
            // it. Like any unlisted type, it ends at the alert below.
            null
        } else {
            null
        }

        // Without an Activity neither the screen nor the alert can be shown, so a fragment built
        // above is dropped.
        if (context == null) return

        if (fragment == null) {
            AppUtils.showAlertMsg(context, context.getString(R.string.notification), context.getString(R.string.data_invalid))
        } else {
            // Adds the chosen fragment into the content container through FragmentUtils.
            FragmentUtils.addFragment(fm, fragment, com.mukesh.R.id.content, true)
        }
    }

    /**
     * mContext is set before mQrTypeService is touched, so the lazy service receives a context on
     * first use.
     */
    fun getInfoFromType(context: Context?, thingType: String): SensorTypeInfo? {
        mContext = context?.applicationContext
        return mQrTypeService?.getSensorType(thingType)
    }

    /**
     * Kiểm tra xem có tồn tại QR Code data trong danh sách dữ liệu scan wifi BLE hay không
     */
    suspend fun checkHasQrCodeData(
        data: QrCodeResult?,
        list: ArrayList<BleDevice>,
        onItemMatch: (BleDevice) -> Unit,
        onItemNotMatch: () -> Unit
    ) = withContext(Dispatchers.IO) {
        // Null data returns without calling either callback.
        if (data == null) return@withContext

        // Matching runs on the IO dispatcher and the callbacks on Main, so the callbacks may
        // update UI. A null MAC becomes empty, which leads to onItemNotMatch.
        val item = getItemMatchMacScanObj(data.mac ?: "", list)

        if (item != null) {
            withContext(Dispatchers.Main) { onItemMatch(item) }
        } else {
            withContext(Dispatchers.Main) { onItemNotMatch() }
        }
    }

    /*Xac dinh item tim dc*/
    suspend fun checkHasQrCodeDataZigbee(
        data: QrCodeResult?,
        list: List<ZigbeeDevice>,
        onItemMatch: (ZigbeeDevice) -> Unit,
        onItemNotMatch: () -> Unit
    ) = withContext(Dispatchers.IO) {
        if (data == null) return@withContext

        // Same flow as checkHasQrCodeData, but the match is on each device's Zigbee MAC property.
        val item = getItemMatchMacZigbee(data.mac ?: "", list)

        if (item != null) {
            withContext(Dispatchers.Main) { onItemMatch(item) }
        } else {
            withContext(Dispatchers.Main) { onItemNotMatch() }
        }
    }


    /**
     * Works like the suspend variants but runs synchronously, calling the callbacks on the
     * caller's thread. Null data calls neither callback.
     */
    fun checkHasQrDataScanObj(
        data: QrCodeResult?,
        list: List<ScanObj>,
        onItemMatch: (ScanObj) -> Void?,
        onItemNotMatch: () -> Void?
    ) {
        if (data == null) return

        val item = getItemMatchMacScanObj(data.mac ?: "", list)

        if (item != null) {
            onItemMatch(item)
        } else {
            onItemNotMatch()
        }
    }

    /**
     * Kiểm tra xem có tồn tại QR Code data trong danh sách dữ liệu scan wifi BLE hay không
     */
    private fun getItemMatchMacScanObj(mac: String?, list: ArrayList<BleDevice>): BleDevice? {
        if (mac.isNullOrEmpty()) return null
        if (list.isNullOrEmpty()) return null

        // The scanned MAC has its colons removed and is lowercased before comparison, so
        // "AA:BB:CC:DD:EE:FF" matches a QR MAC of "aabbccddeeff". The QR MAC is only lowercased,
        // so it matches only without colons. The first match wins.
        return list.filter {
            val macFromList = it.mac?.replace(":", "")?.lowercase() ?: ""
            macFromList == mac.lowercase()
        }.firstOrNull()
    }

    /**
     * Kiểm tra xem có tồn tại QR Code data trong danh sách dữ liệu ZigBee hay không
     */
    internal fun getItemMatchMacZigbee(mac: String?, list: List<ZigbeeDevice>?): ZigbeeDevice? {
        if (mac.isNullOrEmpty()) return null
        if (list.isNullOrEmpty()) return null

        return list.filter {
            // The Zigbee MAC property gets the same normalisation. A device without that property
            // compares as empty and never matches a non-empty MAC.
            val macFromList = it.properties?.zigbee_macaddress?.replace(":", "")?.lowercase() ?: ""
            macFromList == mac.lowercase()
        }.firstOrNull()
    }

    /**
     * Kiểm tra xem có tồn tại QR Code data trong danh sách dữ liệu scan wifi BLE hay không
     */
    private fun getItemMatchMacScanObj(mac: String?, list: List<ScanObj>?): ScanObj? {
        if (mac.isNullOrEmpty()) return null
        if (list.isNullOrEmpty()) return null

        for (item in list) {
            // The MAC is read from the third underscore-separated part of the SSID. For example,
            // SSID "a_b_AABBCC" matches MAC "aabbcc". SSIDs with fewer than three parts are
            // skipped.
            val macFromList = item.ssid.split("_")
            if (macFromList.size < 3) continue

            if (macFromList[2].lowercase() == mac.lowercase()) return item
        }

        return null
    }

    /**
     * Returns on the first prefix that matches, so the order of checks decides the type whenever
     * prefixes could overlap. Matching ignores case. "SW5" serials map to the same type as "SW1".
     */
    private fun identifyData(serial: String): ThingType {
        if (serial.isEmpty()) return ThingType.Unknown

        if (serial.startsWith(TYPE_GW, true)) return ThingType.Gateway

        if (serial.startsWith(TYPE_VSM_CAMERA, true)) return ThingType.VsmCamera

        if (serial.startsWith(TYPE_SWITCH1, true)) return ThingType.VinsmartSwitch1
        if (serial.startsWith(TYPE_SWITCH2, true)) return ThingType.VinsmartSwitch2
        if (serial.startsWith(TYPE_SWITCH3, true)) return ThingType.VinsmartSwitch3
        if (serial.startsWith(TYPE_SWITCH4, true)) return ThingType.VinsmartSwitch4
        if (serial.startsWith(TYPE_SWITCH1_L1, true)) return ThingType.VinsmartSwitch1OneWire
        if (serial.startsWith(TYPE_SWITCH2_L1, true)) return ThingType.VinsmartSwitch2OneWire
        if (serial.startsWith(TYPE_CSC1, true)) return ThingType.VinsmartSwitch1

        if (serial.startsWith(TYPE_SWITCH_SCENE_2, true)) return ThingType.VinsmartScene2
        if (serial.startsWith(TYPE_SWITCH_SCENE_4, true)) return ThingType.VinsmartScene4
        if (serial.startsWith(TYPE_SWITCH_SCENE_3, true)) return ThingType.VinsmartScene3
        if (serial.startsWith(TYPE_SWITCH_SCENE_1, true)) return ThingType.VinsmartScene1

        if (serial.startsWith(TYPE_DIMMER_SWITCH, true)) return ThingType.VinSmartDimmer

        if (serial.startsWith(TYPE_RGB_SWITCH, true)) return ThingType.VinsmartRgbController

        if (serial.startsWith(TYPE_DOOR_SENSOR, true)) return ThingType.VinDoorSensor

        if (serial.startsWith(TYPE_MOTION_SENSOR, true)) return ThingType.MotionSensor

        if (serial.startsWith(TYPE_CURTAIN_2_LAYER, true)) return ThingType.Curtain2LayerNew

        if (serial.startsWith(TYPE_CURTAIN_SWITCH_SCENE_2, true)) return ThingType.CurtainSwitch1New
        if (serial.startsWith(TYPE_CURTAIN_SWITCH_SCENE_4, true)) return ThingType.CurtainSwitch2New

        if (serial.startsWith(TYPE_IR_CONTROLLER, true)) return ThingType.IrController2

        if (serial.startsWith(TYPE_SMART_PLUG, true)) return ThingType.SmartPlug

        if (serial.startsWith(TYPE_CBMT, true)) return ThingType.Environmentsensor

        if (serial.startsWith(TYPE_CAMERA, true)) return ThingType.VsmCamera

        // Each purifier code must appear in full at the start of the serial.
        if (serial.startsWith(TYPE_PURIFIER_BA400, true)) return ThingType.AirPurifier_BA400

        if (serial.startsWith(TYPE_PURIFIER_PO600, true)) return ThingType.AirPurifier_PO600

        if (serial.startsWith(TYPE_PURIFIER_PO800, true)) return ThingType.AirPurifier_PO800

        return ThingType.Unknown
    }

    private fun validData(serial: String): Boolean {
        // Only the length is checked. Any serial of three or more characters passes, even one that
        // identifyData then classifies as Unknown.
        return serial.isNotEmpty() && serial.length >= 3
    }

}
