/*
 * Holds the gateway's service, write-characteristic and notify UUIDs as strings, read through
 * getValue().
 */
package com.galrelia.smarthome.service.model

enum class GatewayInfo(@get:JvmName("value") val value: String) {
    UuidService("ab6713e4-c808-11e6-99fc-cfe271467702"),
    UuidCharWrite("acfaab08-c808-11e6-a857-f3160a6da92f"),
    UuidNotify("f34a9988-8ca2-11e7-9c28-6337f2a10f2d");
    fun getValue() = value
}
