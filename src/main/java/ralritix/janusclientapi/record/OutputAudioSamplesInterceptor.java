/*
 * Keeps this interceptor hooked into the module's output audio only while it holds at least one
 * callback. The first attach registers it before adding the callback, and a detach that empties
 * the map unregisters it.
 */
package ralritix.janusclientapi.record;

import ralritix.janusclientapi.utils.WebRtcAudioTrackUtils;

import org.webrtc.audio.JavaAudioDeviceModule;

public class OutputAudioSamplesInterceptor extends AudioSamplesInterceptor {

    private final JavaAudioDeviceModule audioDeviceModule;

    public OutputAudioSamplesInterceptor(JavaAudioDeviceModule audioDeviceModule) {
        this.audioDeviceModule = audioDeviceModule;
    }

    @Override
    public void attachCallback(Integer id, JavaAudioDeviceModule.SamplesReadyCallback callback) throws Exception {
        if (callbacks.isEmpty()) {
            WebRtcAudioTrackUtils.attachOutputCallback(this, audioDeviceModule);
        }
        super.attachCallback(id, callback);
    }

    @Override
    public void detachCallback(Integer id) {
        super.detachCallback(id);
        if (callbacks.isEmpty()) {
            WebRtcAudioTrackUtils.detachOutputCallback(audioDeviceModule);
        }
    }
}
