/*
 * When a QR code result is held, QrCodeAddDeviceService matches it against the scanned Zigbee
 * list, and a match closes the scan dialog and is handled once.
 */
package com.galrelia.smarthome.ui.device.vinswitch

import com.galrelia.smarthome.service.adddevice.QrCodeAddDeviceService
import com.galrelia.smarthome.service.model.thing.openhab.ZigbeeDevice

// CLASS: SwitchZigbeeScanFragment
internal suspend fun SwitchZigbeeScanFragment.checkFromQrCode(list: MutableList<ZigbeeDevice>) {
    mQrCodeResult?.also { qrCode ->
        QrCodeAddDeviceService.checkHasQrCodeDataZigbee(qrCode, list, {
            if (mScanDialog?.isShowing == true) {
                mScanDialog?.dismiss()
            }
            // isMatchFound stops a later match from being handled again.
            if (isMatchFound) return@checkHasQrCodeDataZigbee
            isMatchFound = true
            handleWhenDeviceMatch(it)
        }, {
        })
    }
}
