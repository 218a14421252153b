/*
 * Empty ViewModel used only as ScanDeviceCameraFragment's type argument.
 */
package com.galrelia.smarthome.ui.device.addsmart.camera

import androidx.lifecycle.ViewModel

class ScanDeviceCameraViewModel : ViewModel() {

}
