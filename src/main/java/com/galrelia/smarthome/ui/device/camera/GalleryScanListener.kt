/*
 * Logs the file path and content URI reported when a media scan finishes, under the playback
 * fragment's log tag.
 */
package com.galrelia.smarthome.ui.device.camera

import android.media.MediaScannerConnection
import android.net.Uri
import android.util.Log

internal object GalleryScanListener : MediaScannerConnection.OnScanCompletedListener {

    override fun onScanCompleted(path: String?, uri: Uri?) {
        Log.i("FragmentPlaybackCamera", "Scanned $path:")
        Log.i("FragmentPlaybackCamera", "-> uri=$uri")
    }

}
