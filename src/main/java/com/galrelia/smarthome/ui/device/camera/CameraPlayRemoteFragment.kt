/*
 * Shows a remote-playback screen with a title, a back button and a VideoView. The VideoView plays
 * one fixed web video as soon as the view is created; no device or arguments are read.
 */
package com.galrelia.smarthome.ui.device.camera

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.appcompat.widget.AppCompatImageButton
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment

class CameraPlayRemoteFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_play_remote, container, false)
        // Consume touches so they don't reach the views underneath
        view.setOnTouchListener { _, _ -> true }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        val title = getString(R.string.camera_remote_playback)
        setTitle(view, title)

        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener {
            backFragment(1)
        }

        // The address is fixed, so every camera shows the same video. Calling start right after
        // setting the URI works because VideoView begins playback once the stream is prepared.
        requireView().findViewById<VideoView>(R.id.videoView)?.setVideoURI(Uri.parse("https://www.ebookfrenzy.com/android_book/movie.mp4"))
        requireView().findViewById<VideoView>(R.id.videoView).start()
    }

    override fun getDarkMode(): Boolean {
        return false
    }

}
