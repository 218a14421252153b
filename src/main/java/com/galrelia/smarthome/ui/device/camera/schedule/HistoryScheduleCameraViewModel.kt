/*
 * Declares an empty ViewModel subclass with no state or methods of its own.
 */
package com.galrelia.smarthome.ui.device.camera.schedule

import androidx.lifecycle.ViewModel

class HistoryScheduleCameraViewModel : ViewModel() {
}
