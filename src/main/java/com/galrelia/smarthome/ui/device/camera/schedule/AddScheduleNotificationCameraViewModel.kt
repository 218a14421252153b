/*
 * ViewModel subclass with no members, so it holds no screen state.
 */
package com.galrelia.smarthome.ui.device.camera.schedule

import androidx.lifecycle.ViewModel

class AddScheduleNotificationCameraViewModel : ViewModel() {
}
