/*
 * Common parent of the device saves, passing false for both BaseSave flags at construction.
 */
package com.galrelia.smarthome.service.model.save

open class GeneralSave : BaseSave(
    isActive = false,
    isDisconnect = false
) {}
