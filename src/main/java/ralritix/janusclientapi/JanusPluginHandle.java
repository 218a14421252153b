/*
 * Represents one plugin handle on a Janus session and owns the WebRTC peer connection negotiated
 * through it. JanusServer creates it after an attach reply, routes plugin events to onMessage and
 * hangup or detach to hangUp; outgoing plugin messages and ICE candidates go back through
 * JanusServer.sendToHandle with this handle's id. createOffer and createAnswer both run negotiate,
 * which rebuilds the peer connection each time and reports the local jsep or an error through the
 * caller's IPluginHandleWebRTCCallbacks. handleRemoteJsep applies a description to an existing
 * connection and does nothing before negotiation.
 */
package ralritix.janusclientapi;

import android.util.Log;

import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/** A plugin attached to a Janus session, and the peer connection negotiated through it. */
public class JanusPluginHandle {
    private static final String TAG = "JanusPluginHandle";
    /**
     * Handle id from the attach reply; it is also the key in JanusServer's handle map and the
     * handle_id of every request sent for this handle.
     */
    final BigInteger id;
    private final JanusServer server;
    final IJanusPluginCallbacks callbacks;
    /**
     * Null until negotiate runs, and null again after hangUp.
     */
    private PeerConnection peerConnection;

    /**
     * Built by JanusServer.Attach once the attach reply arrives.
     */
    JanusPluginHandle(JanusServer server, IJanusPluginCallbacks callbacks, BigInteger id) {
        this.server = server;
        this.callbacks = callbacks;
        this.id = id;
    }

    public void createOffer(IPluginHandleWebRTCCallbacks webRTCCallbacks) {
        negotiate(webRTCCallbacks, true);
    }

    public void createAnswer(IPluginHandleWebRTCCallbacks webRTCCallbacks) {
        negotiate(webRTCCallbacks, false);
    }

    /**
     * Sent as a "message" request; sendToHandle splits the wrapped object into the Janus body (its
     * "message" key) and an optional jsep.
     */
    public void sendMessage(PluginHandleSendMessageCallbacks message) {
        server.sendToHandle(this, "message", null, message.getMessage());
    }

    /**
     * Applies a remote description, such as the plugin's answer after createOffer, and is skipped
     * when no peer connection exists. Jsep parsing errors and native set failures go to the given
     * callbacks' onCallbackError.
     */
    public void handleRemoteJsep(PluginHandleWebRTCCallbacks webRTCCallbacks) {
        if (peerConnection != null) {
            try {
                peerConnection.setRemoteDescription(new SdpCallbacks(webRTCCallbacks), sessionDescription(webRTCCallbacks.getJsep()));
            } catch (JSONException e) {
                webRTCCallbacks.onCallbackError(e.getMessage());
            }
        }
    }

    /**
     * Local detach: tells the gateway, drops the handle from the server's map, closes media, then
     * notifies the listener. The gateway's own "detached" event takes a separate path in
     * JanusServer.receivedNewMessage.
     */
    public void onDetached() {
        server.detach(this);
        hangUp();
        callbacks.onDetached();
    }

    /**
     * Called by JanusServer for "event" messages and for "success" replies that match no pending
     * transaction.
     */
    void onMessage(JSONObject data, JSONObject jsep) {
        callbacks.onMessage(data, jsep);
    }

    /**
     * Disposes and nulls the connection so that handleRemoteJsep becomes a no-op; onCleanup fires
     * even if there was no connection.
     */
    void hangUp() {
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        callbacks.onCleanup();
    }

    /**
     * Builds the peer connection (the WebRTC native library starts here), then makes the offer, or
     * takes the remote offer and makes the answer; the local description goes to onSuccess as a jsep.
     */
    private void negotiate(IPluginHandleWebRTCCallbacks webRTCCallbacks, boolean offer) {
        try {
            PeerConnectionFactory factory = server.getPeerConnectionFactory();
            // Each negotiation starts from a fresh connection, and the old one is disposed first
            // so its native resources are freed.
            if (peerConnection != null) {
                peerConnection.dispose();
            }
            peerConnection = factory.createPeerConnection(
                    new PeerConnection.RTCConfiguration(server.getIceServers()), new Observer());
            JanusMediaConstraints media = webRTCCallbacks.getMedia();
            // Only an audio track is ever added locally, under the id audio0, from a source built
            // with empty constraints.
            if (media.getSendAudio()) {
                peerConnection.addTrack(factory.createAudioTrack("audio0", factory.createAudioSource(new MediaConstraints())));
            }
            MediaConstraints constraints = new MediaConstraints();
            // The booleans become "true" or "false" strings; for example, recvVideo=false gives
            // OfferToReceiveVideo=false, so the SDP does not ask for video.
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", String.valueOf(media.getRecvAudio())));
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", String.valueOf(media.getRecvVideo())));
            // Shared by both branches: a created offer or answer is first set as the local
            // description, and only after that succeeds is it passed to onSuccess as a jsep with
            // "type" ("offer" or "answer") and "sdp".
            SdpObserver created = new SdpCallbacks(webRTCCallbacks) {
                @Override
                public void onCreateSuccess(SessionDescription description) {
                    peerConnection.setLocalDescription(new SdpCallbacks(webRTCCallbacks) {
                        @Override
                        public void onSetSuccess() {
                            try {
                                webRTCCallbacks.onSuccess(new JSONObject()
                                        .put("type", description.type.canonicalForm())
                                        .put("sdp", description.description));
                            } catch (JSONException e) {
                                webRTCCallbacks.onCallbackError(e.getMessage());
                            }
                        }
                    }, description);
                }
            };
            if (offer) {
                // Offer path: the offer is created straight from the constraints.
                peerConnection.createOffer(created, constraints);
            } else {
                // Answer path: the remote offer from getJsep must be applied before an answer can
                // be created, so createAnswer runs in this set-success callback.
                peerConnection.setRemoteDescription(new SdpCallbacks(webRTCCallbacks) {
                    @Override
                    public void onSetSuccess() {
                        peerConnection.createAnswer(created, constraints);
                    }
                }, sessionDescription(webRTCCallbacks.getJsep()));
            }
        } catch (Throwable e) {
            // UnsatisfiedLinkError where the native library can't load (the JVM)
            Log.e(TAG, "WebRTC negotiation failed: " + e);
            // Also reached when the remote jsep lacks "type" or "sdp"; the caller gets the
            // exception's toString, class name included.
            webRTCCallbacks.onCallbackError(e.toString());
        }
    }

    /**
     * Converts a jsep object into a SessionDescription; getString throws JSONException if either
     * key is missing.
     */
    private static SessionDescription sessionDescription(JSONObject jsep) throws JSONException {
        return new SessionDescription(SessionDescription.Type.fromCanonicalForm(jsep.getString("type")), jsep.getString("sdp"));
    }

    /**
     * SdpObserver base that routes create and set failures to onCallbackError; its success methods
     * are empty, so each use overrides only the step it continues with.
     */
    private static class SdpCallbacks implements SdpObserver {
        private final IJanusCallbacks callbacks;

        SdpCallbacks(IJanusCallbacks callbacks) {
            this.callbacks = callbacks;
        }

        @Override
        public void onCreateSuccess(SessionDescription description) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            callbacks.onCallbackError(error);
        }

        @Override
        public void onSetFailure(String error) {
            callbacks.onCallbackError(error);
        }
    }

    /**
     * Watches this handle's peer connection: it trickles ICE candidates to the gateway and reports
     * remote streams as tracks arrive.
     */
    private class Observer implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            try {
                // Each local candidate goes out at once as a "trickle" request whose "candidate"
                // object holds candidate, sdpMid and sdpMLineIndex.
                server.sendToHandle(JanusPluginHandle.this, "trickle", "candidate", new JSONObject()
                        .put("candidate", candidate.sdp)
                        .put("sdpMid", candidate.sdpMid)
                        .put("sdpMLineIndex", candidate.sdpMLineIndex));
            } catch (JSONException e) {
                callbacks.onCallbackError(e.getMessage());
            }
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
            // When gathering finishes, a trickle carrying {"completed": true} tells the gateway
            // that no more candidates follow.
            if (state == PeerConnection.IceGatheringState.COMPLETE) {
                try {
                    server.sendToHandle(JanusPluginHandle.this, "trickle", "candidate", new JSONObject().put("completed", true));
                } catch (JSONException e) {
                    callbacks.onCallbackError(e.getMessage());
                }
            }
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
            // Called once per track, so a stream carrying audio and video is reported twice. A
            // track with no stream is not reported, and with several streams only the first is
            // passed on.
            if (streams.length > 0) {
                callbacks.onRemoteStream(streams[0]);
            }
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState state) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        @Override
        public void onAddStream(MediaStream stream) {
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        @Override
        public void onDataChannel(DataChannel channel) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }
    }
}
