/*
 * Treats any event whose type is not exactly "cloud", including null, as stored on the SD card.
 */
@file:JvmName("CameraEventDataKt")

package com.galrelia.smarthome.service.device.camera

val CameraEventData.isSdcard:Boolean get() = type != "cloud"
