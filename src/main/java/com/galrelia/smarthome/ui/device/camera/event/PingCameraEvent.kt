/*
 * Camera event carrying one isPingCamera flag, fixed when it is created.
 */
package com.galrelia.smarthome.ui.device.camera.event

class PingCameraEvent(val isPingCamera: Boolean) : IEvent
