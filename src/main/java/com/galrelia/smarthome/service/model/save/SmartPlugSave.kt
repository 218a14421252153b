/*
 * Saved plug power reading, which defaults to -1 when no value is given.
 */
package com.galrelia.smarthome.service.model.save

data class SmartPlugSave (var power:Float = -1F):GeneralSave()
