/*
 * Camera event carrying one hasPlayback flag, fixed when it is created.
 */
package com.galrelia.smarthome.ui.device.camera.event

class ChangeScrollPlaybackEvent(val hasPlayback: Boolean) : IEvent
