package com.galrelia.smarthome.ui.setting.favmode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RemoveFavItemTask(
    private val fragment: FavouriteModeFragment,
    private val refId: String
) {
    suspend fun run() {
        withContext(Dispatchers.Default) {
            removeFavItemInBackground(fragment, refId)
        }
        // Runs only after the background removal returns; if that step throws, this one is
        // skipped.
        withContext(Dispatchers.Main) {
            removeFavItemOnMain(fragment, refId)
        }
    }
}
