/*
 * Empty ViewModel that holds no state and defines no behavior.
 */
package com.galrelia.smarthome.ui.device.addsmart.camera

import androidx.lifecycle.ViewModel

class CameraListWifiViewModel : ViewModel() {
}
