/*
 * An immutable holder for a peer connection's video and audio settings. Every field is public and
 * final. The single constructor sets all twenty-one fields in declaration order, so callers must
 * pass them positionally in that same order.
 */
package com.galrelia.smarthome.ui.device.camera.janus;

/** The media settings a camera screen hands to VideoRoomTest.initializeMediaContext. */
public class PeerConnectionParameters {
    public final boolean videoCallEnabled;
    public final int videoWidth;
    public final int videoHeight;
    public final int videoFps;
    public final int videoMaxBitrate;
    public final String videoCodec;
    public final boolean videoCodecHwAcceleration;
    public final boolean videoFlexfecEnabled;
    public final int audioStartBitrate;
    public final String audioCodec;
    public final boolean noAudioProcessing;
    public final boolean aecDump;
    public final boolean saveInputAudioToFile;
    public final boolean useOpenSLES;
    public final boolean disableBuiltInAEC;
    public final boolean disableBuiltInAGC;
    public final boolean disableBuiltInNS;
    public final boolean disableWebRtcAGCAndHPF;
    public final boolean enableRtcEventLog;
    public final boolean useLegacyAudioDevice;
    /**
     * Typed as Object, so any value or null fits; NewCameraFragment passes null.
     */
    public final Object dataChannelParameters;

    /**
     * The arguments run: video switch, size and rate, video codec settings, audio bitrate and
     * codec, then eleven audio and logging switches, ending with dataChannelParameters. Adjacent
     * booleans swap without a compile error, so check each call against this order.
     * NewCameraFragment's call, for example, turns on only the video call and hardware codec
     * acceleration and leaves the other switches off.
     */
    public PeerConnectionParameters(boolean videoCallEnabled, int videoWidth, int videoHeight, int videoFps,
                                    int videoMaxBitrate, String videoCodec, boolean videoCodecHwAcceleration,
                                    boolean videoFlexfecEnabled, int audioStartBitrate, String audioCodec,
                                    boolean noAudioProcessing, boolean aecDump, boolean saveInputAudioToFile,
                                    boolean useOpenSLES, boolean disableBuiltInAEC, boolean disableBuiltInAGC,
                                    boolean disableBuiltInNS, boolean disableWebRtcAGCAndHPF,
                                    boolean enableRtcEventLog, boolean useLegacyAudioDevice,
                                    Object dataChannelParameters) {
        this.videoCallEnabled = videoCallEnabled;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoFps = videoFps;
        this.videoMaxBitrate = videoMaxBitrate;
        this.videoCodec = videoCodec;
        this.videoCodecHwAcceleration = videoCodecHwAcceleration;
        this.videoFlexfecEnabled = videoFlexfecEnabled;
        this.audioStartBitrate = audioStartBitrate;
        this.audioCodec = audioCodec;
        this.noAudioProcessing = noAudioProcessing;
        this.aecDump = aecDump;
        this.saveInputAudioToFile = saveInputAudioToFile;
        this.useOpenSLES = useOpenSLES;
        this.disableBuiltInAEC = disableBuiltInAEC;
        this.disableBuiltInAGC = disableBuiltInAGC;
        this.disableBuiltInNS = disableBuiltInNS;
        this.disableWebRtcAGCAndHPF = disableWebRtcAGCAndHPF;
        this.enableRtcEventLog = enableRtcEventLog;
        this.useLegacyAudioDevice = useLegacyAudioDevice;
        this.dataChannelParameters = dataChannelParameters;
    }
}
