/*
 * Holds whether OTA is available and a count of forced OTAs, which defaults to zero.
 */
package com.galrelia.smarthome.service.vm.ota

data class OtaNotification(val isHaveOta: Boolean, val numberOtaForced: Int = 0)
