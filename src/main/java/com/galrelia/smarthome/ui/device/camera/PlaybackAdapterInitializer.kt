package com.galrelia.smarthome.ui.device.camera

import timber.log.Timber

internal class PlaybackAdapterInitializer(
    private val viewModel: FragmentPlaybackCamera
) : () -> PlaybackItemAdapter {

    override fun invoke(): PlaybackItemAdapter {
        // Clicks are serialized on mLock; items with a null name are ignored.
        return PlaybackItemAdapter { item ->
            Timber.d("click to ${item.name} ")
            synchronized(viewModel.mLock) {
                if (item.name != null) viewModel.handleSelectedItem(item)
            }
        }
    }
}
