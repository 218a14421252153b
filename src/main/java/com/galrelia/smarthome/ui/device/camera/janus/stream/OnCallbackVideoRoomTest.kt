/*
 * Rebuilds the fragment's remote video rendering when the video-room websocket closes, and ignores
 * the plugin-attach and message callbacks. The fragment is held weakly, so a callback that arrives
 * after the fragment is collected does nothing.
 */
package com.galrelia.smarthome.ui.device.camera.janus.stream

import android.util.Log
import com.galrelia.smarthome.utils.AppUtils
import java.lang.ref.WeakReference
import com.galrelia.smarthome.ui.device.camera.janus.test.Callback
import org.json.JSONObject
import org.webrtc.VideoSink

internal class OnCallbackVideoRoomTest(
    frag: NewCameraFragment
) : Callback {

    /**
     * get() returns null once the fragment is collected, and onWsClose then stops at the safe
     * call.
     */
    private var weakRef: WeakReference<NewCameraFragment>? = WeakReference(frag)

    override fun attachPluginSuccess() {

    }

    override fun onMessage(msg: JSONObject) {

    }

    override fun onWsClose() {
        Log.i("NewCameraFragment", "onWsClose #2651: ")
        weakRef?.get()?.run {
            if (isValidFragment()) {
                // requireContext throws IllegalStateException when the fragment is detached, and
                // the catch turns that into a printed stack trace.
                try {
                    if (AppUtils.isNetworkAvailable(requireContext())) {
                        // On the UI thread, the old room is destroyed and cleared before the proxy
                        // sink's first-frame flag is reset and it is pointed back at remoteRender,
                        // and initRender runs last.
                        activity?.runOnUiThread {
                            videoRoomTest?.Destroy()
                            videoRoomTest = null
                            remoteProxyVideoSink.setFirstFrame(false)
                            remoteProxyVideoSink?.setTarget(remoteRender as VideoSink)
                            initRender()
                        }
                    }
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }

            }

        }
    }

}
