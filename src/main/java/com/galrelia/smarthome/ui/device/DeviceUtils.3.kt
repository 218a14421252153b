package com.galrelia.smarthome.ui.device

import android.text.TextUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType
import com.galrelia.smarthome.service.model.device.type.IconDeviceType
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.setColorFilterSrcTop

class DeviceUtils {


    private fun getRealIconUrl3D(
        device: DeviceEntity,
        listDeviceType:  List<InfraredDeviceType>?,
        iconDeviceTypes: List<IconDeviceType>?
    ): String? {
        // Any exception is logged, and the method then returns "".
        try {
            val deviceTypeToken = device.deviceTypeToken

            val irType = device.configurationGatewayClass?.ir_type
            // Infrared and virtual devices take their icon from the matching infrared type
            if (!TextUtils.isEmpty(irType) && !listDeviceType.isNullOrEmpty() && (deviceTypeToken == ThingType.IrDevice.type || deviceTypeToken == ThingType.VirtualDevice.type)) {
                // When no infrared type matches by name or code, this returns null rather than
                // falling back to the device type lookup.
                return listDeviceType.firstOrNull { irType == it.typeName || irType == it.typeCode }?.icon3DOn
            } else {
                if (device.deviceType == null) {
                    if (iconDeviceTypes.isNullOrEmpty()) return ""

                    // The elvis return exits with "" when no icon type shares the device's token,
                    // so no match and an empty list give the same result.
                    return (iconDeviceTypes.firstOrNull {  deviceTypeToken == it.deviceTypeToken } ?: return "").icon3DOn
                } else {
                    // This can be null when the type has no 3D icon, while a missing match or a
                    // caught exception gives "".
                    return device.deviceType?.icon3DOn
                }
            }

        } catch (e: Exception) {
            LogUtils.e(e.message)
        }
        return ""
    }

    /**
     * Unlike the 2D and 3D variants, this has no try/catch, so exceptions from the lookups or
     * image calls reach the caller.
     */
    private fun displayDeviceIcon1D(
        device: DeviceEntity,
        listDeviceType: List<InfraredDeviceType>?,
        iconDeviceTypes: List<IconDeviceType>?,
        deviceAva: SimpleDraweeView?
    ) {
        val deviceTypeToken = device.deviceTypeToken
        // A null status becomes "", so a device without a status gets the "on" default drawable
        // and the gray tint.
        val deviceTypeStatus = device.status ?: ""
        var typeIconUrl = ""
        val irType = device.configurationGatewayClass?.ir_type
        // The infrared list is used only when ir_type is non-empty, the list is non-empty and the
        // token is an IR or virtual device. Otherwise IR devices also fall through to the
        // device-type lookup.
        if (!TextUtils.isEmpty(irType) && !listDeviceType.isNullOrEmpty() && (deviceTypeToken == ThingType.IrDevice.type || deviceTypeToken == ThingType.VirtualDevice.type)) {
            typeIconUrl = listDeviceType.firstOrNull { irType == it.typeName || irType == it.typeCode }?.icon1D ?: ""
        } else {
            if (device.deviceType == null) {
                if (!iconDeviceTypes.isNullOrEmpty()) {
                    if (iconDeviceTypes.firstOrNull {
                        deviceTypeToken == it.deviceTypeToken
                    } != null) {
                        typeIconUrl = iconDeviceTypes.firstOrNull {  deviceTypeToken == it.deviceTypeToken }?.icon1D ?: ""
                    }
                }
            } else {
                val deviceType = device.deviceType
                // Falls back to the type's imageUrl when icon1D is null or empty.
                typeIconUrl = if (!TextUtils.isEmpty(device.deviceType?.icon1D)) deviceType?.icon1D ?: "" else deviceType?.imageUrl ?: ""
            }
        }

        if (TextUtils.isEmpty(typeIconUrl)) {
            deviceAva?.setActualImageResource(
                if (deviceTypeStatus == "off")
                    R.drawable.default_device_off
                else
                    R.drawable.default_device
            )
        } else {
            val isValidUrl = isValidImage(typeIconUrl)
            deviceAva?.setImageURI(typeIconUrl)
            // The tint is applied only when isValidImage rejects the URL. Any status other than
            // "active" gets gray.
            if (!isValidUrl) {
                deviceAva?.setColorFilterSrcTop(
                    if (deviceTypeStatus == "active") R.color.colorPrimary
                    else R.color.icon_device_gray
                )
            }
        }
    }

    private fun displayDeviceIcon2D(
        device: DeviceEntity,
        listDeviceType: List<InfraredDeviceType>?,
        iconDeviceTypes: List<IconDeviceType>?,
        deviceAva: SimpleDraweeView?,
        isActive: Boolean = true,
        w: Int = 120,
        h: Int = 120
    ) {
        try {
            var typeIconUrl = ""
            val deviceTypeToken = device.deviceTypeToken
            val irType = device.configurationGatewayClass?.ir_type
            if (!TextUtils.isEmpty(irType) && !listDeviceType.isNullOrEmpty() && (deviceTypeToken == ThingType.IrDevice.type || deviceTypeToken == ThingType.VirtualDevice.type)) {
                val item = listDeviceType.firstOrNull { irType == it.typeName || irType == it.typeCode }
                // isActive picks the on or off icon. An unmatched infrared type leaves the URL
                // empty, so the default drawable is shown.
                typeIconUrl = (if (isActive) item?.icon2DOn else item?.icon2DOff) ?: ""
            } else {
                if (device.deviceType == null) {
                    if (!iconDeviceTypes.isNullOrEmpty()) {
                        if (iconDeviceTypes.firstOrNull {
                            deviceTypeToken == it.deviceTypeToken
                        } != null) {
                            typeIconUrl = (if (isActive) iconDeviceTypes.firstOrNull {  deviceTypeToken == it.deviceTypeToken }?.icon2DOn else iconDeviceTypes.firstOrNull {  deviceTypeToken == it.deviceTypeToken }?.icon2DOff) ?: ""
                        }
                    }

                } else {
                    typeIconUrl = (if (isActive) device.deviceType?.icon2DOn else device.deviceType?.icon2DOff) ?: ""

                }
            }
            // An empty URL means no match or no icon was set. The bundled default is then chosen
            // by isActive instead of loading a remote image.
            if (TextUtils.isEmpty(typeIconUrl)) {
                if (isActive) {
                    deviceAva?.setActualImageResource(R.drawable.default_device)
                } else {
                    deviceAva?.setActualImageResource(R.drawable.default_device_off)
                }
            } else {
                val isValidUrl = isValidImage(typeIconUrl)
                deviceAva?.setImageURI(typeIconUrl)
                deviceAva?.setColorFilterSrcTop(
                    if (isActive) R.color.colorPrimary else R.color.icon_device_gray
                )
            }
        }catch (e: Exception){
            LogUtils.e(e.message)
        }
    }

    private fun displayDeviceIcon3D(
        device: DeviceEntity,
        listDeviceType: List<InfraredDeviceType>?,
        iconDeviceTypes: List<IconDeviceType>?,
        deviceAva: SimpleDraweeView?,
        isActive: Boolean = true,
        w: Int = 120,
        h: Int = 120
    ) {
        try {
            var typeIconUrl = ""
            val deviceTypeToken = device.deviceTypeToken
            val irType = device.configurationGatewayClass?.ir_type
            if (!TextUtils.isEmpty(irType) && !listDeviceType.isNullOrEmpty() && (deviceTypeToken == ThingType.IrDevice.type || deviceTypeToken == ThingType.VirtualDevice.type)) {
                val item = listDeviceType.firstOrNull { irType == it.typeName || irType == it.typeCode }
                typeIconUrl = (if (isActive) item?.icon3DOn else item?.icon3DOff) ?: ""
            } else {
                if (device.deviceType == null) {
                    if (!iconDeviceTypes.isNullOrEmpty()) {
                        if (iconDeviceTypes.firstOrNull {
                            deviceTypeToken == it.deviceTypeToken
                        } != null) {
                            typeIconUrl = (if (isActive) iconDeviceTypes.firstOrNull {  deviceTypeToken == it.deviceTypeToken }?.icon3DOn else iconDeviceTypes.firstOrNull {  deviceTypeToken == it.deviceTypeToken }?.icon3DOff) ?: ""
                        }
                    }

                } else {
                    typeIconUrl = if (isActive) device.deviceType?.icon3DOn ?: "" else device.deviceType?.icon3DOff ?: ""

                }
            }
            if (TextUtils.isEmpty(typeIconUrl)) {
                if (isActive) {
                    deviceAva?.setActualImageResource(R.drawable.default_device)
                } else {
                    deviceAva?.setActualImageResource(R.drawable.default_device_off)
                }
            } else {
                val isValidUrl = isValidImage(typeIconUrl)
                deviceAva?.setImageURI(typeIconUrl)
                // As in the 1D variant, the tint is applied only when isValidImage returns false.
                if (!isValidUrl) {
                    deviceAva?.setColorFilterSrcTop(
                        if (isActive) R.color.colorPrimary
                        else R.color.icon_device_gray
                    )
                }
            }
        }catch (e: Exception){
            LogUtils.e(e.message)
        }
    }

}
