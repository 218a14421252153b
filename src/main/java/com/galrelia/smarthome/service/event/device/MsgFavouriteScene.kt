/*
 * Pairs a scene id with an add flag, and both have defaults, so no-argument construction compiles.
 */
package com.galrelia.smarthome.service.event.device

data class MsgFavouriteScene(
    val sceneId : String = "",
    val isAdd : Boolean = false,
)
