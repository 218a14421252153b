/*
 * Fans a single samples-ready callback out to any number of callbacks keyed by an Integer id, so
 * several consumers can receive the same audio buffers. The map is guarded by its own monitor.
 */
package ralritix.janusclientapi.record;

import java.util.ArrayList;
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
        ArrayList<JavaAudioDeviceModule.SamplesReadyCallback> snapshot;
        synchronized (callbacks) {
            // Copied under the lock so callbacks run outside it; attaching or detaching during
            // delivery neither blocks nor disturbs this loop.
            snapshot = new ArrayList<>(callbacks.values());
        }
        for (JavaAudioDeviceModule.SamplesReadyCallback callback : snapshot) {
            callback.onWebRtcAudioRecordSamplesReady(audioSamples);
        }
    }

    public void attachCallback(Integer id, JavaAudioDeviceModule.SamplesReadyCallback callback) throws Exception {
        synchronized (callbacks) {
            // Attaching with an id already in use replaces the earlier callback.
            callbacks.put(id, callback);
        }
    }

    public void detachCallback(Integer id) {
        synchronized (callbacks) {
            callbacks.remove(id);
        }
    }
}
