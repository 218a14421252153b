/*
 * Camera event that carries no data and signals a successful resolution change.
 */
package com.galrelia.smarthome.ui.device.camera.event

class ChangeResolutionCameraSuccessEvent : IEvent
