/*
 * Carries three required token strings; as a plain class, instances compare by identity.
 */
package com.galrelia.smarthome.service.model.device

class UpdateAssignRequest(
    val areaToken: String,
    val deviceToken: String,
    val token: String
)
