/*
 * Reacts to the first decoded video frame by switching the fragment's UI from loading to live on
 * the activity's UI thread. It sets audio routing, hides the progress bar, enables two-way talk,
 * shows the control views, starts the heartbeat and dismisses dialogs.
 */
package com.galrelia.smarthome.ui.device.camera.janus.stream

import android.content.res.Configuration
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import ralritix.janusclientapi.OnCallbackProxyVideoSink
import com.galrelia.smarthome.R
import java.lang.ref.WeakReference
import org.webrtc.VideoFrame

/**
 * CallbackProxyVideoSink :
 * this class will be called when the first frame of video is read.
 */
internal class CallbackProxyVideoSink(frag: NewCameraFragment) : OnCallbackProxyVideoSink {
    /**
     * Held weakly so the sink does not keep the fragment alive; once it is collected, onFirstFrame
     * does nothing.
     */
    private var weakRef:WeakReference<NewCameraFragment>? = null

    init{
        weakRef = WeakReference(frag)
    }

    override fun onFirstFrame(frame: VideoFrame?) {
        Log.i(TAG, "onFirstFrame #2600: ")
        weakRef?.get()?.let { frag ->
            try {
                // If the fragment has no activity, nothing is run; view work is posted to the UI
                // thread.
                frag.activity?.runOnUiThread(object : Runnable {
                    override fun run() {
                        Log.i(TAG, "onFirstFrame isPauseSound: "+frag.isPlayRemoteSound+" && mAudioCall: "+frag.mAudioCall+" ")
                        frag.shouldTryReconnect = true

                        val orientation = frag.activity?.resources?.configuration?.orientation
                        frag.videoRoomTest?.setAudioRemote(frag.isPlayRemoteSound)
                        // Local audio is on only when remote sound, the audio call and live
                        // playback are all true; with live playback off it stays off.
                        frag.videoRoomTest?.setAudioLocal(frag.isPlayRemoteSound && frag.mAudioCall && frag.isPlayLive)

                        frag.view?.findViewById<ProgressBar?>(R.id.camera_view_frag_progressBar)?.visibility = View.GONE

                        frag.enableTalk2Way()

                        frag.view?.findViewById<View?>(R.id.include6)?.visibility = View.VISIBLE

                        // Orientation is null when the activity or its resources are gone; the
                        // landscape view is then left unchanged.
                        if(orientation != null){
                            if(orientation == Configuration.ORIENTATION_LANDSCAPE) {//landscape
                                frag.view?.findViewById<View?>(R.id.landscapeExtraView)?.visibility = View.VISIBLE
                            }
                        }

                        frag.pingHeartBeat()

                        frag.removeAllDialog()
                    }
                })
            }catch (e:IllegalStateException){
                e.printStackTrace()
            }
        }
    }

    /**
     * Refresh events are only logged.
     */
    override fun onRefresh() {
        Log.i(TAG, "onRefresh - ")
    }

    companion object{
        private const val TAG = "NewCameraFragment"
    }
}
