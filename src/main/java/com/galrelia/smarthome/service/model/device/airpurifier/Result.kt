package com.galrelia.smarthome.service.model.device.airpurifier

/**
 * The outcome of reading air purifier data: the data, or the error that stopped it.
 */
sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()
    data class Error(val exception: Exception) : Result<Nothing>()
}
