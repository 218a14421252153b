package com.galrelia.smarthome.ui.setting.favmode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RemoveFavItemTask(
    private val fragment: FavouriteModeFragment,
    private val refId: String
) {
    suspend fun run() {
        withContext(Dispatchers.Main) {
            fragment.removeFavItemData(refId)
        }
        // Runs only after the data removal returns; if that step throws, this one is
        // skipped.
        withContext(Dispatchers.Main) {
            fragment.removeFavItem(refId)
        }
    }
}
