/*
 * Declares an empty ViewModel with no fields, state or methods.
 */
package com.galrelia.smarthome.ui.device.camera.view

import androidx.lifecycle.ViewModel

class CameraConfigCameraDeviceViewModel : ViewModel()
