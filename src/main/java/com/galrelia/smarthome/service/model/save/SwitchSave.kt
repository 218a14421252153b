/*
 * Saved LED and vibration intensities for a switch, each defaulting to -1.
 */
package com.galrelia.smarthome.service.model.save

data class SwitchSave (var ledIntensity: Float = -1F, var vibrationIntensity: Float = -1F):GeneralSave()
