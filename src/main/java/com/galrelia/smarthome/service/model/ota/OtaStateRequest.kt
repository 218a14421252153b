/*
 * Requests states for several things through a non-null list of thing tokens.
 */
package com.galrelia.smarthome.service.model.ota

class OtaStateRequest(
    val thing_tokens: List<String>
)
