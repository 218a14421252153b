package com.galrelia.smarthome.ui.setting.favdevc

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

// Updates the chosen state off the main thread, then refreshes the matching row on the main thread.
internal suspend inline fun FavouriteDeviceFragment.applyFavChange(refId: String, isAdd: Boolean) =
    coroutineScope {
        withContext(Dispatchers.Default) {
            mDeviceEntities?.forEach {
                val secondRefId = it.deviceToken ?: ""
                // Exact match: every entity whose token equals refId gets the new state.
                if (secondRefId == refId) it.isChoose = isAdd
            }
            val pos = mAdapter?.data?.indexOfFirst { deviceEntity ->
                val secondRefId = deviceEntity.deviceToken ?: ""
                refId == secondRefId
            } ?: return@withContext
            // -1 means no row's token equals refId exactly.
            if (pos >= 0) {
                withContext(Dispatchers.Main) {
                    mAdapter?.notifyItemChanged(pos)
                    updateNumDeviceChoose(isAdd)
                }
            }
        }
    }
