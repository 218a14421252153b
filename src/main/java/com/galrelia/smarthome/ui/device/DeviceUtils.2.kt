package com.galrelia.smarthome.ui.device

import android.text.TextUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType
import com.galrelia.smarthome.service.model.device.type.IconDeviceType
import com.galrelia.smarthome.utils.LogUtils

class DeviceUtils {

    fun displayDeviceIconOnOff(
        device: DeviceEntity,
        listDeviceType: List<InfraredDeviceType>?,
        iconDeviceTypes: List<IconDeviceType>?,
        deviceAva: SimpleDraweeView?
    ) {
        var iconResult: String?
        val deviceType = device?.deviceTypeToken
        val deviceStatus = device?.status ?: ""
        val irType = device?.configurationGatewayClass?.ir_type
        // The infrared catalogue is used only for IrDevice or VirtualDevice tokens that have a
        // non-empty ir_type and a non-empty list. All other devices go to the device-type branch.
        if (!irType.isNullOrEmpty() && !listDeviceType.isNullOrEmpty() && (deviceType == ThingType.IrDevice.type || deviceType == ThingType.VirtualDevice.type)) {
            // ir_type may equal either typeName or typeCode. The first match wins. No match gives
            // null, which falls through to the default drawable.
            iconResult = listDeviceType.firstOrNull { irType == it.typeName || irType == it.typeCode }?.imageUrl
        } else {
            // Without an embedded deviceType, the icon is looked up by token in iconDeviceTypes.
            // An empty or missing list gives "".
            if (device.deviceType == null) {
                // get from list IconDeviceType
                iconResult = if (iconDeviceTypes.isNullOrEmpty()) {
                    ""
                } else {
                    iconDeviceTypes.firstOrNull { deviceType == it.deviceTypeToken }?.iconOnOff
                }
            } else {
                // get from list DeviceType
                iconResult = device.deviceType?.let {
                    // An empty iconOnOff falls back to imageUrl, so a type with only a normal
                    // image still shows something.
                    if (!TextUtils.isEmpty(it.iconOnOff)) {
                        device.deviceType?.iconOnOff
                    } else {
                        // nếu iconOnOff k có dữ liệu thì lấy ảnh thường
                        device.deviceType?.imageUrl
                    }
                }
            }
        }
        // Both null and "" mean no icon was found. Exactly "off" picks the off drawable. Any other
        // status, including a missing one (read as ""), picks the normal drawable.
        if (TextUtils.isEmpty(iconResult)) {
            // default image
            if (deviceStatus == "off") {
                deviceAva?.setActualImageResource(R.drawable.default_device_off)
            } else {
                deviceAva?.setActualImageResource(R.drawable.default_device)
            }
        } else {
            deviceAva?.setImageURI(iconResult)
        }
    }

    @JvmOverloads
    fun displayDeviceImage(
        device: DeviceEntity,
        listDeviceType: List<InfraredDeviceType>?,
        iconDeviceTypes: List<IconDeviceType>? = null,
        deviceAva: SimpleDraweeView?,
        w: Int = DIMENS_IMAGE,
        h: Int = DIMENS_IMAGE
    ) {
        var iconResult: String?
        val deviceType = device?.deviceTypeToken
        val irType = device?.configurationGatewayClass?.ir_type
        // This follows the same IR rule as displayDeviceIconOnOff, but it always takes imageUrl
        // whatever the status.
        if (!irType.isNullOrEmpty() && !listDeviceType.isNullOrEmpty() && (deviceType == ThingType.IrDevice.type || deviceType == ThingType.VirtualDevice.type)) {
            iconResult = listDeviceType.firstOrNull { irType == it.typeName || irType == it.typeCode }?.imageUrl
        } else {
            if (device?.deviceType == null) {
                val iconDeviceType = if (iconDeviceTypes.isNullOrEmpty()) null else iconDeviceTypes.firstOrNull { deviceType == it.deviceTypeToken }
                iconResult = iconDeviceType?.imageUrl ?: ""
            } else {
                // get from list DeviceType
                iconResult = device.deviceType?.imageUrl
            }
        }
        if (TextUtils.isEmpty(iconResult)) {
            // default image
            deviceAva?.setActualImageResource(R.drawable.default_device)
        } else {
            deviceAva?.setImageURI(iconResult)
        }
    }

    @JvmOverloads
    fun displayDeviceImageOnOff(
            device: DeviceEntity,
            listDeviceType: List<InfraredDeviceType>?,
            iconDeviceTypes: List<IconDeviceType>? = null,
            deviceAva: SimpleDraweeView?,
            w: Int = DIMENS_IMAGE,
            h: Int = DIMENS_IMAGE
    ) {
        var iconResult: String?
        val deviceType = device?.deviceTypeToken
        // A missing ir_type becomes "", so it fails the same non-empty check as an empty one.
        val irType = device?.configurationGatewayClass?.ir_type ?: ""
        // Only the exact status "off" counts as off. A null status counts as on.
        val isDeviceOff = device?.status == "off"
        if (!irType.isNullOrEmpty() && !listDeviceType.isNullOrEmpty() && (deviceType == ThingType.IrDevice.type || deviceType == ThingType.VirtualDevice.type)) {
            val irDeviceType = listDeviceType.firstOrNull { irType == it.typeName || irType == it.typeCode }
            iconResult = if(irDeviceType == null) {
                null
            } else {
                // In the infrared branch an empty iconOnOff is not replaced by imageUrl. It ends
                // in default_device_off.
                if (isDeviceOff) {
                    irDeviceType?.iconOnOff
                } else {
                    irDeviceType?.imageUrl

                }
            }
        } else {
            if (device?.deviceType == null) {
                val iconDeviceType = if (iconDeviceTypes.isNullOrEmpty()){
                    null
                } else {
                    iconDeviceTypes.firstOrNull { deviceType == it.deviceTypeToken }
                }
                iconResult = if (iconDeviceType == null){
                    ""
                } else {
                    // The same applies here: an off device with no iconOnOff gets the off
                    // drawable, not imageUrl.
                    if (isDeviceOff) {
                        iconDeviceType?.iconOnOff
                    } else {
                        iconDeviceType?.imageUrl
                    }
                }
            } else {
                // get from list DeviceType
                val deviceTypeReal = device.deviceType
                iconResult =
                    if (isDeviceOff) deviceTypeReal?.iconOnOff else deviceTypeReal?.imageUrl
                // Only an embedded deviceType falls back to imageUrl when the status-specific icon
                // is empty, for both off and on.
                if (TextUtils.isEmpty(iconResult)) {
                    iconResult = deviceTypeReal?.imageUrl
                }
            }
        }
        if (TextUtils.isEmpty(iconResult)) {
            // default image
            if (isDeviceOff) {
                deviceAva?.setActualImageResource(R.drawable.default_device_off)
            } else {
                deviceAva?.setActualImageResource(R.drawable.default_device)
            }
        } else {
            deviceAva?.setImageURI(iconResult)
        }
    }

    private fun getRealIconUrl1D(
        device: DeviceEntity?,
        listDeviceType: List<InfraredDeviceType>?,
        iconDeviceTypes: List<IconDeviceType>?
    ): String? {
        var mainImageUrl: String?
        val deviceType = device?.deviceTypeToken
        val irType = device!!.configurationGatewayClass?.ir_type
        if (!irType.isNullOrEmpty() && !listDeviceType.isNullOrEmpty() && (deviceType == ThingType.IrDevice.type || deviceType == ThingType.VirtualDevice.type)) {
            val irDeviceType =
                listDeviceType.firstOrNull { irType == it.typeName || irType == it.typeCode }
            mainImageUrl = irDeviceType?.icon1D
        } else {
            // With no match in iconDeviceTypes this yields "", never null.
            if (device?.deviceType == null) {
                // get from list IconDeviceType
                mainImageUrl =
                    if (iconDeviceTypes.isNullOrEmpty()) "" else iconDeviceTypes.firstOrNull { deviceType == it.deviceTypeToken }.let { if (it == null) "" else it.icon1D }
            } else {
                // get from list DeviceType
                mainImageUrl = device.deviceType?.let {
                    // An empty icon1D falls back to imageUrl, in the same way as iconOnOff above.
                    if (!TextUtils.isEmpty(it.icon1D)) {
                        device.deviceType?.icon1D
                    } else {
                        // nếu icon1D k có dữ liệu thì lấy ảnh thường
                        device.deviceType?.imageUrl
                    }
                }

            }
        }
        return mainImageUrl
    }

    private fun getRealIconUrl2D(
        device: DeviceEntity?,
        listDeviceType: List<InfraredDeviceType>?,
        iconDeviceTypes: List<IconDeviceType>?
    ): String? {
        // This starts as "", so an exception thrown before any assignment still returns "".
        var mainImageUrl: String? = ""
        try {
            val deviceType = device?.deviceTypeToken
            val irType = device!!.configurationGatewayClass?.ir_type
            if (!irType.isNullOrEmpty() && !listDeviceType.isNullOrEmpty() && (deviceType == ThingType.IrDevice.type || deviceType == ThingType.VirtualDevice.type)) {
                val irDeviceType =
                    listDeviceType.firstOrNull { irType == it.typeName || irType == it.typeCode }
                mainImageUrl = irDeviceType?.icon2DOn
            } else {
                if (device?.deviceType == null) {
                    // get from list IconDeviceType
                    if (iconDeviceTypes.isNullOrEmpty())
                        // An empty list and a missing token match both return "" at once, skipping
                        // the catch.
                        return ""
                    mainImageUrl =
                        (iconDeviceTypes.firstOrNull { deviceType == it.deviceTypeToken }
                            ?: return "").icon2DOn
                } else {
                    // get from list DeviceType
                    mainImageUrl = device.deviceType?.icon2DOn
                }
            }
        } catch (e: Exception) {
            // Only the message is logged. The caller gets whatever value was set before the
            // failure.
            LogUtils.e(e.message)
        }
        return mainImageUrl
    }

    companion object {
        const val DIMENS_IMAGE = 120
    }
}
