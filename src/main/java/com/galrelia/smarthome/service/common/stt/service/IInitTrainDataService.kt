/*
 * Module-internal contract with a single call that loads all training data and returns nothing.
 */
package com.galrelia.smarthome.service.common.stt.service

internal interface IInitTrainDataService {
    fun getAllTrainData()
}
