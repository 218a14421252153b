/*
 * Turns a tapped playback item into a one-element list and hands it to the fragment's
 * selectVideoPlayBack; an item with a null name is only logged.
 */
package com.galrelia.smarthome.ui.device.camera

import android.util.Log
import timber.log.Timber

class PlaybackItemClickListener(private val provider: PlaybackAdapterProvider) : (PlaybackFileModel) -> Unit {
    override fun invoke(item: PlaybackFileModel) {
        Timber.d("click to " + item.name + " ")
        Log.d("DEVUSER9", "click to " + item.name + " ")
        item.name?.let { name ->
            val list = mutableListOf<String>(name)
            provider.fragment.selectVideoPlayBack(list)
        }
    }
}
