/*
 * Success carries a value and Failure an optional message; because Failure extends ResultOf of
 * Nothing, it fits any ResultOf of T.
 */
package com.galrelia.smarthome.service.api

sealed class ResultOf<out T> {
    data class Success<out R>(val value: R): ResultOf<R>()
    data class Failure(val message: String?): ResultOf<Nothing>()
}
