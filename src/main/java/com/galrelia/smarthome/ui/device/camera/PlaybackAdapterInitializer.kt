/*
 * Builds the playback list adapter, whose click handler logs the item and, while holding the
 * fragment's mLock, hands items with a non-null name to handleSelectedItem.
 */
package com.galrelia.smarthome.ui.device.camera

import timber.log.Timber

internal class PlaybackAdapterInitializer(
    private val fragment: FragmentPlaybackCamera
) : () -> PlaybackItemAdapter {

    override fun invoke(): PlaybackItemAdapter {
        return PlaybackItemAdapter { item ->
            Timber.d("click to ${item.name} ")
            synchronized(fragment.mLock) {
                if (item.name != null) fragment.handleSelectedItem(item)
            }
        }
    }
}
