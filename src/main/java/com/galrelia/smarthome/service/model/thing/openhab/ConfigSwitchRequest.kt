/*
 * Switch settings in a plain class, so there is no generated equals, copy or toString.
 */
package com.galrelia.smarthome.service.model.thing.openhab

class ConfigSwitchRequest (
    val hardwareId: String,
    val hardwareid: String,
    val parent_uid: String,
    val item_name: String,
    val ir_type: String,
)
