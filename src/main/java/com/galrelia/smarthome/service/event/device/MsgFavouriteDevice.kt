/*
 * Pairs optional favourite data with an add flag, and both have defaults, so MsgFavouriteDevice()
 * is valid.
 */
package com.galrelia.smarthome.service.event.device

import com.galrelia.smarthome.service.model.mode.FavoriteData

data class MsgFavouriteDevice(
    val data: FavoriteData? = null,
    val isAdd : Boolean = false,
)
