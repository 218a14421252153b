package ralritix.janusclientapi.record;

import java.util.HashMap;

import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Class to manage audio samples callbacks from JavaAudioDeviceModule.
 */
public class AudioSamplesInterceptor implements JavaAudioDeviceModule.SamplesReadyCallback {
    /**
     * A map of callbacks that could be attached to the audioDeviceModule.
     */
    protected final HashMap<Integer, JavaAudioDeviceModule.SamplesReadyCallback> callbacks = new HashMap<>();

    @Override
    public void onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples audioSamples) {
        for (JavaAudioDeviceModule.SamplesReadyCallback callback : callbacks.values()) {
            callback.onWebRtcAudioRecordSamplesReady(audioSamples);
        }
    }

    public void attachCallback(Integer id, JavaAudioDeviceModule.SamplesReadyCallback callback) throws Exception {
        callbacks.put(id, callback);
    }

    public void detachCallback(Integer id) {
        callbacks.remove(id);
    }
}
