/*
 * Lazily builds one process-wide PeerConnectionFactory. The first call to getPeerConnectionFactory
 * constructs the singleton, which initialises WebRTC's globals with the given context and then
 * builds a factory from a mono 16 kHz Java audio device module plus default video codecs sharing
 * the root EGL context. Every later call returns that same factory and ignores its arguments, so
 * the samples-ready callback passed on the first call is the only one ever wired into the audio
 * module.
 */
package ralritix.janusclientapi;

import android.content.Context;
import android.media.AudioFormat;
import android.util.Log;

import ralritix.janusclientapi.utils.EglUtils;

import java.lang.ref.WeakReference;

import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactoryUltis {
    /**
     * Static, so the factory is shared by every caller; the instance method below writes it
     * through this.factory.
     */
    private static PeerConnectionFactory factory;
    private static PeerConnectionFactoryUltis instance;

    private PeerConnectionFactoryUltis(Context context, JavaAudioDeviceModule.SamplesReadyCallback samplesReadyCallback) {
        initializePeerConnectionFactoryGlobals(context);
        factory = createPeerConnectionFactoryInternal(context, samplesReadyCallback);
    }

    /**
     * The context is taken from the weak reference once, on the first call; a cleared reference
     * passes null, which skips global initialisation.
     */
    public static PeerConnectionFactory getPeerConnectionFactory(WeakReference<Context> context, JavaAudioDeviceModule.SamplesReadyCallback samplesReadyCallback) {
        if (instance == null) {
            instance = new PeerConnectionFactoryUltis(context.get(), samplesReadyCallback);
        }
        return factory;
    }

    private void initializePeerConnectionFactoryGlobals(Context appContext) {
        if (appContext != null) {
            // Enables WebRTC's internal tracer; initialize must run before any
            // PeerConnectionFactory is built.
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(appContext)
                            .setFieldTrials("")
                            .setEnableInternalTracer(true)
                    .createInitializationOptions());
        }
    }

    private PeerConnectionFactory createPeerConnectionFactoryInternal(Context appContext, JavaAudioDeviceModule.SamplesReadyCallback samplesReadyCallback) {
        PeerConnectionFactory peerConnectionFactory = null;
        // Only builds when no factory exists yet; otherwise the existing one is returned
        // unchanged.
        if (this.factory == null) {
            final PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            AudioDeviceModule audioDeviceModule = this.createJavaAudioDevice(appContext, samplesReadyCallback);
            // The two flags leave the Intel VP8 hardware encoder off and turn H.264 High Profile
            // on; encoder and decoder both use the shared root EGL context for hardware surfaces.
            VideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(EglUtils.getRootEglBaseContext(), false, true);
            VideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(EglUtils.getRootEglBaseContext());
            VideoCodecInfo[] videoCodecInfo = encoderFactory.getSupportedCodecs();
            for (int i = 0; i < videoCodecInfo.length; i++) {
            }
            videoCodecInfo = decoderFactory.getSupportedCodecs();
            for (int i = 0; i < videoCodecInfo.length; i++) {
            }
            peerConnectionFactory = PeerConnectionFactory.builder()
                    .setOptions(options)
                    .setAudioDeviceModule(audioDeviceModule)
                    .setVideoEncoderFactory(encoderFactory)
                    .setVideoDecoderFactory(decoderFactory)
                    .createPeerConnectionFactory();
            // Stored in the static field, which getPeerConnectionFactory returns.
            this.factory = peerConnectionFactory;
        }
        return this.factory;
    }

    private AudioDeviceModule createJavaAudioDevice(Context appContext, JavaAudioDeviceModule.SamplesReadyCallback samplesReadyCallback) {
        // Record and playback errors are only logged at debug level; they do not stop the module
        // or reach any caller.
        final JavaAudioDeviceModule.AudioRecordErrorCallback audioRecordErrorCallback = new JavaAudioDeviceModule.AudioRecordErrorCallback() {
            @Override
            public void onWebRtcAudioRecordInitError(String errorMessage) {
                Log.d("TAG", "devtrace onWebRtcAudioRecordInitError: " + errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
                Log.d("TAG", "devtrace onWebRtcAudioRecordStartError: " + errorCode + ". " + errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordError(String errorMessage) {
                Log.d("TAG", "devtrace onWebRtcAudioRecordError: " + errorMessage);
            }
        };

        final JavaAudioDeviceModule.AudioTrackErrorCallback audioTrackErrorCallback = new JavaAudioDeviceModule.AudioTrackErrorCallback() {
            @Override
            public void onWebRtcAudioTrackInitError(String errorMessage) {
                Log.d("TAG", "devtrace onWebRtcAudioTrackInitError: " + errorMessage);
            }

            @Override
            public void onWebRtcAudioTrackStartError(JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String errorMessage) {
                Log.d("TAG", "devtrace onWebRtcAudioTrackStartError: " + errorCode + ". " + errorMessage);
            }

            @Override
            public void onWebRtcAudioTrackError(String errorMessage) {
                Log.d("TAG", "devtrace onWebRtcAudioTrackError: " + errorMessage);
            }
        };
        // Requests hardware echo cancellation and noise suppression, 16-bit PCM, mono input and
        // output, and 16000 Hz; at 2 bytes per mono sample that is 32,000 bytes of audio per
        // second in each direction.
        JavaAudioDeviceModule audioDeviceModule = JavaAudioDeviceModule.builder(appContext)
                .setSamplesReadyCallback(samplesReadyCallback)
                .setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .setAudioFormat(AudioFormat.ENCODING_PCM_16BIT)
                .setUseStereoOutput(false)
                .setUseStereoInput(false)
                .setSampleRate(16000)
                .setAudioRecordErrorCallback(audioRecordErrorCallback)
                .setAudioTrackErrorCallback(audioTrackErrorCallback)
                .createAudioDeviceModule();
        return audioDeviceModule;
    }
}
