package com.galrelia.smarthome.ui.device.camera.event

/**
 * Marker interface for camera events.
 */
interface IEvent
