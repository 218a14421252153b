/*
 * Holds two string endpoints, both empty by default, plus a nullable payload of any type.
 */
package com.galrelia.smarthome.service.event.ui

data class EventUIEntity(
    val eventFrom : String = "",
    val eventTo : String = "",
    val data: Any? = null
)
