/*
 * Camera event carrying one isShowDisconect flag, fixed when it is created.
 */
package com.galrelia.smarthome.ui.device.camera.event

class ShowDisconectOrConnectCameraEvent(val isShowDisconect:Boolean) : IEvent
