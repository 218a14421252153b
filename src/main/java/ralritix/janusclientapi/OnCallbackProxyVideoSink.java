/*
 * Declares callbacks taking the first video frame and a no-argument refresh notice.
 */
package ralritix.janusclientapi;

import org.webrtc.VideoFrame;

public interface OnCallbackProxyVideoSink {
    void onFirstFrame(VideoFrame frame);
    void onRefresh();
}
