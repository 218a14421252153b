/*
 * Runs a Janus VideoRoom session as an audio-only publisher that subscribes to video from another
 * publisher. The constructor builds a JanusServer whose JanusGlobalCallbacks supply the gateway
 * address, one TURN server and the shared EglBase. Start connects, and on gateway success a
 * publisher handle is attached; it creates a room when no room id was given, joins as publisher
 * and publishes an audio offer. The first publisher listed in a joined or event answer gets its
 * own subscriber handle, which answers the gateway's offer and sends start. The remote stream
 * lands in mRemoteStream for the sink and for recording; Destroy clears the gateway, recorder
 * state, room fields and delegate.
 */
package com.galrelia.smarthome.ui.device.camera.janus.test;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.galrelia.smarthome.service.device.camera.TurnServer;
import com.galrelia.smarthome.ui.device.camera.janus.PeerConnectionParameters;
import ralritix.janusclientapi.record.AudioChannel;
import ralritix.janusclientapi.record.AudioSamplesInterceptor;
import ralritix.janusclientapi.record.MediaRecorderImpl;
import ralritix.janusclientapi.record.OutputAudioSamplesInterceptor;
import ralritix.janusclientapi.IJanusGatewayCallbacks;
import ralritix.janusclientapi.IJanusPluginCallbacks;
import ralritix.janusclientapi.IPluginHandleWebRTCCallbacks;
import ralritix.janusclientapi.JanusMediaConstraints;
import ralritix.janusclientapi.JanusPluginHandle;
import ralritix.janusclientapi.JanusServer;
import ralritix.janusclientapi.JanusSupportedPluginPackages;
import ralritix.janusclientapi.PluginHandleSendMessageCallbacks;
import ralritix.janusclientapi.PluginHandleWebRTCCallbacks;
import com.galrelia.smarthome.utils.LogUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

public class VideoRoomTest {
    public static final String MESSAGE = "message";
    /**
     * Key of the publisher array in joined and event answers; only the first entry of that array
     * is subscribed to.
     */
    public static final String PUBLISHERS = "publishers";
    public static final String REQUEST = "request";
    /**
     * Folder under external storage that holds capture and recording files.
     */
    private final String FOLDER_NAME = "SmartHome";
    private String TAG = VideoRoomTest.class.getSimpleName();
    /**
     * The gateway address used for connecting is the janusUri field, returned by getServerUri, not
     * this copy.
     */
    private final String JANUS_URI = Constant.JANUS_URI;
    /**
     * Room credentials sent in every join, create and start request; roomid is replaced by the
     * gateway's id after a create, and Destroy nulls all four.
     */
    private String roomid,
            pin,
            token,
            user_name;

    /**
     * Held weakly so this object does not keep the sink alive; each subscriber captures the
     * reference current at its creation, so setRemoteRender only affects subscribers made
     * afterwards.
     */
    private WeakReference<VideoSink> remoteRender;
    /**
     * Weak, and nulled by Destroy, so every forwarding site checks both the reference and its
     * target for null.
     */
    private WeakReference<Callback> delegate;
    /**
     * Publisher plugin handle, set in JanusPublisherPluginCallbacks.success and used by its
     * request helpers and onMessage.
     */
    private JanusPluginHandle handle = null;

    /**
     * Null until setEglBase; the gateway and both kinds of plugin callbacks read this field
     * through getEglBase.
     */
    private EglBase eglBase;

    private JanusServer janusServer;

    /**
     * Only the first entry is used by getIceServers; null or empty selects the built-in fallback.
     */
    private List<TurnServer> janusTurnServers;

    private String janusUri;

    MediaStream localStream;
    /**
     * Set by a subscriber's onRemoteStream to the latest stream that has a video track; the
     * recording methods read its first video track.
     */
    MediaStream mRemoteStream;

    public boolean isRecording = false;
    /** This publisher's id in the room, from the "joined" answer. */
    public String myId;
    /**
     * Replaced on each recording start; stopRecording stops it but keeps the reference.
     */
    MediaRecorderImpl mediaRecorder;

    final AudioSamplesInterceptor inputSamplesInterceptor = new AudioSamplesInterceptor();
    private OutputAudioSamplesInterceptor outputSamplesInterceptor = null;

    /**
     * Only stores the arguments and builds the JanusServer; nothing connects until Start, and
     * localRender is not kept.
     */
    public VideoRoomTest(String janusUri,
                         List<TurnServer> janusTurnServers,
                         String room_id,
                         String room_pin,
                         String room_token,
                         String user_name,
                         VideoSink localRender,
                         VideoSink remotRender,
                         Callback delegate) {
        this.janusTurnServers = janusTurnServers;
        this.janusUri = janusUri;
        this.roomid = room_id;
        this.pin = room_pin;
        this.token = room_token;
        this.user_name = user_name;
        this.remoteRender = new WeakReference<>(remotRender);
        this.delegate = new WeakReference<>(delegate);
        // The inner callbacks read this instance's janusUri, turn servers and eglBase whenever the
        // gateway asks for them.
        janusServer = new JanusServer(new JanusGlobalCallbacks());
    }

    public void setRemoteRender(VideoSink videoSink) {
        this.remoteRender = new WeakReference<>(videoSink);
    }

    public EglBase getEglBase() {
        return this.eglBase;
    }

    public void setEglBase(EglBase eglBase) {
        this.eglBase = eglBase;
    }

    /**
     * Names a .png file after the current time, using a 12-hour hour field, inside the SmartHome
     * folder.
     */
    private File getNewCaptureFile() {
        File dir = new File(Environment.getExternalStorageDirectory(), FOLDER_NAME);
        if (!dir.exists()) {
            // mkdir creates only the last level, under the external storage root.
            dir.mkdir();
        }

        return new File(dir, new SimpleDateFormat("yyMMddhhmmss").format(new Date(System.currentTimeMillis())) + ".png");

    }

    /**
     * Names a .mp4 file as two-digit year, month, day, 24-hour hour, minutes and seconds, so
     * 14:03:09 gives a name ending in 140309.mp4.
     */
    private File getNewRecordFile() {
        File dir = new File(Environment.getExternalStorageDirectory(), FOLDER_NAME);
        if (!dir.exists()) {
            dir.mkdir();
        }

        return new File(dir, new SimpleDateFormat("yyMMddHHmmss").format(new Date(System.currentTimeMillis())) + ".mp4");

    }

    /**
     * Returns false once Destroy has nulled the gateway; otherwise it returns the library's
     * result.
     */
    public boolean initializeMediaContext(PeerConnectionParameters peerConnectionParameters,
                                          Context context, int width, int height, int fps) {
        if (janusServer == null) return false;
        return janusServer.initializeMediaContext(peerConnectionParameters, context, width, height, fps);
    }

    /**
     * Does nothing after Destroy; connection results arrive later through JanusGlobalCallbacks.
     */
    public void Start() {
        if (janusServer == null) return;
        janusServer.Connect();
    }

    /**
     * Destroys the gateway first, then stops any recorder, then clears the room fields, sink and
     * delegate, so callbacks arriving later find a null delegate and forward nothing.
     */
    public void Destroy() {

        if (janusServer != null) {
            janusServer.Destroy();
            janusServer = null;
        }
        stopRecording();
        this.roomid = null;
        this.pin = null;
        this.token = null;
        this.user_name = null;
        this.remoteRender = null;
        this.delegate = null;
    }

    /**
     * True only while the gateway object exists and reports itself connected.
     */
    public boolean isJanusConnect() {
        return janusServer != null && janusServer.isConnected();
    }

    public void captureRemoteCameraFrame() {
    }

    public void setAudioLocal(boolean isEnable) {
    }

    public void setAudioRemote(boolean isEnable) {
    }

    /**
     * Requires a subscriber stream: if mRemoteStream is null, the exception reaches the caller.
     * Unlike startRecordingVideo, it does not stop an earlier recorder first.
     */
    public void startRecordingToFile(AudioChannel audioChannel) throws Exception {
        mediaRecorder = new MediaRecorderImpl(1,
                mRemoteStream.videoTracks.get(0),
                null);

        File file = getNewRecordFile();
        // Writes to a new time-named .mp4 file from getNewRecordFile.
        mediaRecorder.startRecording(file);
    }

    /**
     * Records the remote video to filePath, as startRecordingToFile does to a new file; false when
     * no remote video has arrived yet.
     */
    public boolean startRecordingVideo(String filePath) {
        // False before any subscriber has delivered a stream with video.
        if (mRemoteStream == null) return false;
        try {
            // Stops a running recorder before replacing it, so the previous file is finished.
            stopRecording();
            mediaRecorder = new MediaRecorderImpl(1, mRemoteStream.videoTracks.get(0), null);
            mediaRecorder.startRecording(new File(filePath));
            return true;
        } catch (Exception e) {
            LogUtils.e(TAG, "startRecordingVideo: " + e);
            return false;
        }
    }

    /**
     * Does nothing when no recorder was ever started; a stopped recorder stays referenced, so a
     * second call stops it again.
     */
    public void stopRecording() {
        if (mediaRecorder != null) {
            mediaRecorder.stopRecording();
            File file = mediaRecorder.getRecordFile();
            if (file != null)
                LogUtils.d(TAG, "jdoe mediaRecorder: " + file.getAbsolutePath());
        }
    }

    /**
     * Gateway-level callbacks that supply connection settings and react to connect and close.
     */
    public class JanusGlobalCallbacks implements IJanusGatewayCallbacks {
        @Override
        public void onSuccess() {
            // Each gateway success attaches a new publisher handle, which starts the create or
            // join sequence.
            janusServer.Attach(new JanusPublisherPluginCallbacks());
        }

        @Override
        public String getServerUri() {
            return janusUri;
        }

        /**
         * Builds exactly one ICE server with TCP transport forced: a TURN url "turn:host:3478"
         * becomes "turn:host:3478?transport=tcp", with the matching user name and password.
         */
        @Override
        public List<PeerConnection.IceServer> getIceServers() {
            List<PeerConnection.IceServer> iceServers = new ArrayList<>();
            String url;
            String userName;
            String password;
            // A null or empty list falls back to the built-in address and credentials.
            if (janusTurnServers == null || janusTurnServers.isEmpty()) {
                url = "turn:turn.example:3478";
                userName = password = "test";
            } else {
                // Entries after the first are ignored.
                TurnServer turnServer = janusTurnServers.get(0);
                url = turnServer.getUrl();
                userName = turnServer.getUsername();
                password = turnServer.getPassword();
            }
            iceServers.add(new PeerConnection.IceServer(url + "?transport=tcp", userName, password));
            return iceServers;
        }

        @Override
        public Boolean getIpv6Support() {
            return false;
        }

        @Override
        public Integer getMaxPollEvents() {
            return 0;
        }

        @Override
        public EglBase getEglBase() {
            return eglBase;
        }

        @Override
        public void onDestroy() {
            // Forwards the close as onWsClose only while a delegate is still set and reachable;
            // after Destroy it is null.
            Callback callback = delegate != null ? delegate.get() : null;
            if (callback != null) {
                callback.onWsClose();
            }
        }

        @Override
        public void onCallbackError(String error) {

        }
    }

    /**
     * Publisher-side handle logic: decides between creating and joining, publishes audio and
     * reacts to room events.
     */
    public class JanusPublisherPluginCallbacks implements IJanusPluginCallbacks {

        public JanusPublisherPluginCallbacks() {
        }

        /**
         * Stores the handle in the outer field so the helpers below can use it; a null or empty
         * roomid creates a room first, and the "created" answer then leads to the join.
         */
        @Override
        public void success(JanusPluginHandle handle) {
            VideoRoomTest.this.handle = handle;
            if (roomid != null && !roomid.equals("")) {
                registerUsername();
            } else
                createRoom();
        }

        /**
         * Makes a local audio offer; when it succeeds, it sends a configure request carrying that
         * offer and asking the gateway to record under a fixed file name and id.
         */
        private void publishOwnFeed() {
            Log.d("JANUSCLIENT", "jdoe publishOwnFeed");
            if (handle != null) {
                handle.createOffer(new IPluginHandleWebRTCCallbacks() {
                    @Override
                    public void onSuccess(JSONObject jsep) {
                        try {

                            JSONObject publish = new JSONObject();
                            JSONObject message = new JSONObject();
                            message.put("request", "configure");
                            message.put("audio", true);
                            // Video is off, so this publisher sends audio only.
                            message.put("video", false);
                            message.putOpt("record", true);
                            message.putOpt("filename", "demo_record");
                            message.putOpt("record_id", "112233");

                            publish.put("message", message);
                            publish.put("jsep", jsep);

                            handle.sendMessage(new PluginHandleSendMessageCallbacks(publish));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public JanusMediaConstraints getMedia() {
                        // The publisher receives nothing; remote media arrives only through
                        // subscriber handles.
                        JanusMediaConstraints constraints = new JanusMediaConstraints();
                        constraints.setRecvAudio(false);
                        constraints.setRecvVideo(false);
                        constraints.setSendAudio(true);
                        return constraints;
                    }

                    @Override
                    public Boolean getTrickle() {
                        return true;
                    }

                    @Override
                    public JSONObject getJsep() {
                        // No remote jsep is given because this side makes the offer.
                        return null;
                    }

                    @Override
                    public void onCallbackError(String error) {

                    }
                });
            }
        }

        /**
         * Joins roomid as publisher; the display name is user_name followed by the device model,
         * so "user" on "ModelX" gives "userModelX" and a null user_name gives "null" followed by
         * the model.
         */
        private void registerUsername() {
            if (handle != null) {
                JSONObject message = new JSONObject();
                JSONObject request = new JSONObject();
                try {
                    message.put("request", "join");
                    message.put("room", roomid);
                    message.put("ptype", "publisher");
                    message.put("display", user_name + Build.MODEL);
                    // With org.json, putting a null value removes the key, so a null token or pin
                    // is simply left out of the request.
                    message.put("token", token);
                    message.put("pin", pin);
                    request.put("message", message);
                    handle.sendMessage(new PluginHandleSendMessageCallbacks(request));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Dispatches on the "videoroom" field. joined starts publishing and subscribes to the
         * first listed publisher, event subscribes to a newly listed publisher, unpublished calls
         * onDetached on the handle, and created stores the room and joins it. The delegate gets
         * every message, even after a parse failure.
         */
        @Override
        public void onMessage(JSONObject message, JSONObject jsep) {
            try {
                Log.d("JANUSCLIENT", "jdoe VideoRoomTest JanusPublisherPluginCallbacks onMessage: " + message.toString());
                // A missing "videoroom" key throws, which skips the jsep step below but not the
                // delegate call.
                String response = message.getString("videoroom");
                if (response.equals("joined")) {
                    Log.d("", "videoroom joined");
                    // optString yields an empty string when the answer carries no id.
                    myId = message.optString("id");
                    // Publisher/manager created, negotiate WebRTC and attach to existing feeds, if
                    // any
                    publishOwnFeed();
                    // Any new feed to attach to?
                    if (message.has(PUBLISHERS)) {
                        JSONArray list = message.getJSONArray(PUBLISHERS);
                        // Only the first publisher is subscribed; the rest of the list is ignored.
                        if (list != null && list.length() > 0) {
                            JSONObject pub = list.getJSONObject(0);
                            String id = pub.getString("id");
                            newRemoteFeed(id);
                        }
                    }
                } else if (response.equals("destroyed")) {
                    Log.d("", "onMessage destroyed");
                } else if (response.equals("event")) {
                    if (message.has(PUBLISHERS)) {
                        JSONArray list = message.getJSONArray(PUBLISHERS);
                        Log.d("", "videoroom event");
                        if (list != null && list.length() > 0) {
                            JSONObject pub = list.getJSONObject(0);
                            String id = pub.getString("id");
                            newRemoteFeed(id);
                        }
                    } else if (message.has("leaving")) {
                        Log.d("", "leaving");
                    } else if (message.has("unpublished")) {
                        Log.d("", "unpublished");
                        handle.onDetached();
                    } else {
                        Log.d("", "onMessage error");
                    }
                } else if (response.equals("created")) {
                    // Replaces roomid, so the join below and later subscriber joins use the
                    // created room.
                    String room_id = message.getString("room");
                    roomid = room_id;
                    // Adds pin and token to the received message, so the delegate sees them too.
                    message.put("pin", pin);
                    message.put("token", token);
                    registerUsername();
                }
                // Applies any remote jsep, such as the answer to the configure offer, whatever the
                // response type was.
                if (jsep != null)
                    handle.handleRemoteJsep(new PluginHandleWebRTCCallbacks(null, jsep, false));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs after the try block, so the delegate is told even when handling failed.
            Callback callback = delegate != null ? delegate.get() : null;
            if (callback != null) {
                callback.onMessage(message);
            }
        }

        /**
         * Creates a non-permanent, non-private room guarded by pin, allowing only this token, with
         * VP8 or H.264 video and Opus audio.
         */
        private void createRoom() {
            Log.d("JANUSCLIENT", "jdoe createRoom");
            if (handle != null) {
                JSONObject message = new JSONObject();
                JSONObject request = new JSONObject();
                JSONArray allow = new JSONArray();
                allow.put(token);
                try {
                    message.put("request", "create");
                    message.put("permanent", false);
                    message.put("description", "jdoe created");
                    message.put("pin", pin);
                    message.put("is_private", false);
                    message.put("allowed", allow);
                    message.put("videocodec", "vp8,h264");
                    message.put("audiocodec", "opus");
                    request.put("message", message);
                    handle.sendMessage(new PluginHandleSendMessageCallbacks(request));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Attaches a separate plugin handle for the feed, passing the current sink reference.
         */
        private void newRemoteFeed(final String id) {
            WeakReference<VideoSink> videoSinkWeakReference = remoteRender;
            janusServer.Attach(new ListenerAttachCallbacks(id, videoSinkWeakReference));
        }

        @Override
        public JanusSupportedPluginPackages getPlugin() {
            // Publisher and subscriber handles both use the VideoRoom plugin.
            return JanusSupportedPluginPackages.JANUS_VIDEO_ROOM;
        }

        @Override
        public void onLocalStream(MediaStream stream) {
        }

        @Override
        public void onCallbackError(String error) {

        }

        @Override
        public void onRemoteStream(MediaStream stream) {

        }

        @Override
        public void onDataOpen(Object data) {

        }

        @Override
        public void onData(Object data) {

        }

        @Override
        public void onCleanup() {

        }

        @Override
        public EglBase getEglBase() {
            return eglBase;
        }

        @Override
        public void onDetached() {
            LogUtils.d("TAG", "jdoe JanusPublisherPluginCallbacks onDetached");
        }
    }

    /**
     * Subscriber for one feed: joins, answers the gateway's offer, starts media and feeds the
     * video to the sink.
     */
    class ListenerAttachCallbacks implements IJanusPluginCallbacks {
        private JanusPluginHandle listener_handle = null;
        private final String feedid;
        private final WeakReference<VideoSink> renderer;
        private MediaStream remoteStream;

        public ListenerAttachCallbacks(String feedid, WeakReference<VideoSink> videoSinkWeakReference) {
            this.renderer = videoSinkWeakReference;
            this.feedid = feedid;
        }

        /**
         * Joins as subscriber to feedid using the roomid, token and pin current at this moment.
         */
        @Override
        public void success(JanusPluginHandle handle) {
            listener_handle = handle;
            try {
                JSONObject message = new JSONObject();
                JSONObject request = new JSONObject();
                message.put("request", "join");
                message.put("room", roomid);
                message.put("ptype", "subscriber");
                message.put("feed", feedid);
                message.put("token", token);
                message.put("pin", pin);
                request.put("message", message);

                handle.sendMessage(new PluginHandleSendMessageCallbacks(request));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onMessage(JSONObject message, final JSONObject jsep) {

            Log.d("JANUSCLIENT", "jdoe VideoRoomTest ListenerAttachCallbacks onMessage: " + message.toString());
            try {
                String reg = message.getString("videoroom");
                // Only an attached answer that carries a jsep leads to an answer; other responses
                // are only logged.
                if (reg.equals("attached")) {
                    if (jsep != null) {
                        JSONObject finalJsep = jsep;
                        listener_handle.createAnswer(new IPluginHandleWebRTCCallbacks() {
                            @Override
                            public JSONObject getJsep() {
                                return finalJsep;
                            }

                            @Override
                            public JanusMediaConstraints getMedia() {
                                // Receive-only: audio and video come in, nothing is sent.
                                JanusMediaConstraints media = new JanusMediaConstraints();
                                media.setRecvAudio(true);
                                media.setRecvVideo(true);
                                media.setSendAudio(false);
                                media.setVideo(null);
                                return media;
                            }

                            @Override
                            public Boolean getTrickle() {
                                return true;
                            }

                            @Override
                            public void onSuccess(JSONObject jsep) {
                                try {
                                    JSONObject message = new JSONObject();
                                    JSONObject request = new JSONObject();
                                    message.put("request", "start");
                                    message.put("room", roomid);
                                    message.put("token", token);
                                    message.put("pin", pin);

                                    request.put("message", message);
                                    request.put("jsep", jsep);
                                    listener_handle.sendMessage(new PluginHandleSendMessageCallbacks(request));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onCallbackError(String error) {

                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLocalStream(MediaStream stream) {

        }

        /**
         * Streams without video are ignored; otherwise the stream becomes both this subscriber's
         * stream and the one used for recording.
         */
        @Override
        public void onRemoteStream(MediaStream stream) {
            if (stream.videoTracks.isEmpty()) {
                return;
            }
            remoteStream = stream;
            mRemoteStream = stream;
            Log.d("JANUSCLIENT", "jdoe onRemoteStream1: " + stream.videoTracks.get(0).enabled());
            // If the sink has been collected, no sink is attached, but the stream is still kept
            // for recording.
            VideoSink sink = renderer.get();
            if (sink != null) {
                stream.videoTracks.get(0).addSink(sink);
            }
        }

        @Override
        public void onCleanup() {
        }

        @Override
        public void onCallbackError(String error) {
        }

        @Override
        public void onDataOpen(Object data) {
        }

        @Override
        public void onData(Object data) {
        }

        @Override
        public EglBase getEglBase() {
            return eglBase;
        }

        @Override
        public JanusSupportedPluginPackages getPlugin() {
            return JanusSupportedPluginPackages.JANUS_VIDEO_ROOM;
        }

        @Override
        public void onDetached() {
            Log.d("TAG", "jdoe JanusPublisherPluginCallbacks onDetached");
            if (remoteStream != null && !remoteStream.videoTracks.isEmpty()) {
                VideoTrack track = remoteStream.videoTracks.get(0);
            }
        }
    }

}
