package com.galrelia.smarthome.ui.device.camera.storage.data

/**
 * The outcome of a camera storage call: the data, or the error message and cause.
 */
sealed class Result<out T> {
    class Success<out T>(val data: T) : Result<T>()
    class Error(val msg: String? = null, val exception: Throwable? = null) : Result<Nothing>() {
        val message: String?
            get() = msg
    }
}
