/*
 * Reloads playback for a chosen hour and minute. It shows a progress dialog with a 5000 ms
 * timeout, replaces mListPlayback with the files for that time, and passes them to
 * selectVideoPlayBack.
 */
package com.galrelia.smarthome.ui.device.camera

import com.galrelia.smarthome.utils.LogUtils

class PlaybackTimeChangeRunnable(
    private val fragment: CameraPlaybackFragment,
    private val hour: Int,
    private val minute: Int
) : Runnable {
    override fun run() {
        LogUtils.d(fragment.getName(), "onValueChange of selectVideoPlayBack")
        fragment.showProcessDialog(timeout = 5000L)
        fragment.mListPlayback.clear()
        fragment.mListPlayback = fragment.getListVideoPlayBackByTimeRequire(hour, minute)
        fragment.selectVideoPlayBack(fragment.mListPlayback)
    }
}
