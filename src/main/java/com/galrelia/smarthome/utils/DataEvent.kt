/*
 * Holds up to three untyped values for an event; each defaults to null.
 */
package com.galrelia.smarthome.utils

data class DataEvent(
    val value1: Any?=null,
    val value2: Any? =null,
    val value3: Any? = null,
)
