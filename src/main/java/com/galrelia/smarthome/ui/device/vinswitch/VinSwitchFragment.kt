/*
 * This is a switch-picking screen built on BaseAddSwitchFragment. It supplies the title and fills
 * the inherited sensor-type list with eight fixed entries, then hands that list to the adapter. It
 * also decides which scanned QR-code types belong to this screen. When a matching type is
 * reported, it resolves add-device info for that type and passes it to checkOpenhabAvailable, or
 * shows an invalid-data alert if no info is found.
 */
package com.galrelia.smarthome.ui.device.vinswitch

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.adddevice.QrCodeAddDeviceService
import com.galrelia.smarthome.service.model.SensorTypeInfo
import com.galrelia.smarthome.service.model.SwitchType
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.utils.AppUtils

class VinSwitchFragment : BaseAddSwitchFragment() {
    override fun getTitle(): String {
        return getString(R.string.list_switch)
    }

    /**
     * Entries are appended to mListSensorInfo, not swapped in, so each call adds eight more. If
     * the list is null, nothing is added and the adapter is left untouched.
     */
    override fun getListSensors() {
        // The first argument across the eight entries runs 1, 2, 2, 2, 3, 4, 5, 6. The one-wire
        // single switch shares 2 with both two-switch entries.
        mListSensorInfo?.add(
            SensorTypeInfo(
                1,
                SensorTypeInfo.SensorType.Vinsmart,
                SwitchType.VINSMART_SW1.type,
                getString(R.string.vsm_switch_1),
                R.drawable.ic_vinsmart_sensor,
                R.color.vinsmart_red
            )
        )
        mListSensorInfo?.add(
            SensorTypeInfo(
                2,
                SensorTypeInfo.SensorType.Vinsmart,
                SwitchType.VINSMART_SW1WIRE.type,
                getString(R.string.vsm_switch_1_wire_1),
                R.drawable.ic_vinsmart_sensor,
                R.color.vinsmart_red
            )
        )
        mListSensorInfo?.add(
            SensorTypeInfo(
                2,
                SensorTypeInfo.SensorType.Vinsmart,
                SwitchType.VINSMART_SW2.type,
                getString(R.string.vsm_switch_2),
                R.drawable.ic_vinsmart_sensor,
                R.color.vinsmart_red
            )
        )
        mListSensorInfo?.add(
            SensorTypeInfo(
                2,
                SensorTypeInfo.SensorType.Vinsmart,
                SwitchType.VINSMART_SW2WIRE.type,
                getString(R.string.vsm_switch_2_wire_1),
                R.drawable.ic_vinsmart_sensor,
                R.color.vinsmart_red
            )
        )
        mListSensorInfo?.add(
            SensorTypeInfo(
                3,
                SensorTypeInfo.SensorType.Vinsmart,
                SwitchType.VINSMART_SW3.type,
                getString(R.string.vsm_switch_3),
                R.drawable.ic_vinsmart_sensor,
                R.color.vinsmart_red
            )
        )
        mListSensorInfo?.add(
            SensorTypeInfo(
                4,
                SensorTypeInfo.SensorType.Vinsmart,
                SwitchType.VINSMART_SW4.type,
                getString(R.string.vsm_switch_4),
                R.drawable.ic_vinsmart_sensor,
                R.color.vinsmart_red
            )
        )
        mListSensorInfo?.add(
            SensorTypeInfo(
                5,
                SensorTypeInfo.SensorType.Vinsmart,
                SwitchType.VIN_2SWITCH_SCENE.type,
                getString(R.string.vsm_switch_2_scene),
                R.drawable.ic_vinsmart_sensor,
                R.color.vinsmart_red
            )
        )
        mListSensorInfo?.add(
            SensorTypeInfo(
                6,
                SensorTypeInfo.SensorType.Vinsmart,
                SwitchType.VIN_4SWITCH_SCENE.type,
                getString(R.string.vsm_switch_4_scene),
                R.drawable.ic_vinsmart_sensor,
                R.color.vinsmart_red
            )
        )
        // The adapter gets the whole list only after all additions, never one entry at a time.
        mListSensorInfo?.let { mSensorTypeAdapter?.setDatas(it) }
    }

    /**
     * This returns true only for an exact match with one of eleven ThingType strings.
     */
    override fun isRightFromQrCode(type: String): Boolean {
        return type == ThingType.VinsmartSwitch1.type ||
                type == ThingType.VinsmartSwitch2.type ||
                type == ThingType.VinsmartSwitch1OneWire.type ||
                type == ThingType.VinsmartSwitch2OneWire.type ||
                type == ThingType.VinsmartSwitch3.type ||
                type == ThingType.VinsmartSwitch4.type ||
                type == ThingType.VinsmartScene4.type ||
                type == ThingType.VinsmartScene2.type ||
                type == ThingType.VinsmartScene3.type ||
                type == ThingType.VinsmartScene1.type ||
                type == ThingType.VinsmartScene4Old.type
    }

    override fun onMatchType(type: String) {
        // The info comes from QrCodeAddDeviceService using only the type string and the current
        // context.
        val info = QrCodeAddDeviceService.getInfoFromType(context, type)
        // A type the service cannot resolve stops here after a notification alert, and
        // checkOpenhabAvailable is not reached.
        if (info == null) {
            AppUtils.showAlertMsg(context, getString(R.string.notification), getString(R.string.data_invalid))
            return
        }
        checkOpenhabAvailable(info)
    }
}
