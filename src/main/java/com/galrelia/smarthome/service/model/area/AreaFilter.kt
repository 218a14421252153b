/*
 * A value holder for an area's name and its token.
 */
package com.galrelia.smarthome.service.model.area

data class AreaFilter(val name: String, val token: String)
