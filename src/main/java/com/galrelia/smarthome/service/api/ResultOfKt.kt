/*
 * Each extension runs its callback only for the matching ResultOf case and does nothing for the
 * other, and Java calls them as static methods of ResultOfKt.
 */
@file:JvmName("ResultOfKt")

package com.galrelia.smarthome.service.api

fun <T> ResultOf<T>.doIfSuccess(callback: (T) -> Unit) {
    @Suppress("UNCHECKED_CAST")
    if (this is ResultOf.Success<*>) {
        callback(this.value as T)
    }
}

fun <T> ResultOf<T>.doIfFailure(callback: (String?) -> Unit) {
    if (this is ResultOf.Failure) {
        callback(this.message)
    }
}
