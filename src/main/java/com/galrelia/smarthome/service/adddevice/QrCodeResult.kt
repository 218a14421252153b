/*
 * Immutable holder for type, serial and MAC, each nullable and defaulting to empty.
 */
package com.galrelia.smarthome.service.adddevice

data class QrCodeResult(
    val type: String? = "",
    val serial: String? = "",
    val mac: String? = "")
