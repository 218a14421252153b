/*
 * Calls the fragment's getListType inside withContext(Dispatchers.Unconfined), so it starts on the
 * caller's thread.
 */
package com.galrelia.smarthome.ui.setting.favdevc

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class InitDeviceTypeWork(private val fragment: FavouriteDeviceFragment) {
    suspend fun initDeviceType() = withContext(Dispatchers.Unconfined) {
        fragment.getListType()
    }
}
