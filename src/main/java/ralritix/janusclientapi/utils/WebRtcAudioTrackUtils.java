/*
 * Both entry points go through setPlaybackCallback, which reads the module's audioOutput field and
 * writes the private audioSamplesReadyCallback field of that object. Attaching adapts the
 * record-style callback, and detaching writes null.
 */
package ralritix.janusclientapi.utils;

import java.lang.reflect.Field;

import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Hooks a samples callback onto the playback side (WebRtcAudioTrack) of a JavaAudioDeviceModule,
 * which offers no setter for it once built.
 */
public class WebRtcAudioTrackUtils {
    public static void attachOutputCallback(JavaAudioDeviceModule.SamplesReadyCallback callback,
                                            JavaAudioDeviceModule audioDeviceModule) throws Exception {
        // The method reference adapts the record callback to the playback callback type. This
        // throws if either field is absent in the WebRTC build in use.
        setPlaybackCallback(audioDeviceModule, callback::onWebRtcAudioRecordSamplesReady);
    }

    /**
     * Failures are only printed, so detaching never throws.
     */
    public static void detachOutputCallback(JavaAudioDeviceModule audioDeviceModule) {
        try {
            setPlaybackCallback(audioDeviceModule, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setPlaybackCallback(JavaAudioDeviceModule audioDeviceModule,
                                            JavaAudioDeviceModule.PlaybackSamplesReadyCallback callback) throws Exception {
        // audioOutput's class, WebRtcAudioTrack, is package-private
        Object audioOutput = JavaAudioDeviceModule.class.getField("audioOutput").get(audioDeviceModule);
        Field field = audioOutput.getClass().getDeclaredField("audioSamplesReadyCallback");
        field.setAccessible(true);
        field.set(audioOutput, callback);
    }
}
