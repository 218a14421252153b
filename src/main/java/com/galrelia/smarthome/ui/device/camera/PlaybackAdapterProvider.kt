/*
 * Builds a new PlaybackItemAdapter on each call, and its item clicks reach this provider's
 * fragment.
 */
package com.galrelia.smarthome.ui.device.camera

class PlaybackAdapterProvider(val fragment: CameraPlaybackFragment) : () -> PlaybackItemAdapter {
    override fun invoke(): PlaybackItemAdapter {
        return PlaybackItemAdapter(PlaybackItemClickListener(this))
    }
}
