/*
 * Pairs a reference and a type; both are private, yet equals, hashCode and toString still use
 * them.
 */
package com.galrelia.smarthome.service.model.mode

import androidx.annotation.Keep

@Keep
data class FavSceneCreate(private val reference: String, private val type: String)
