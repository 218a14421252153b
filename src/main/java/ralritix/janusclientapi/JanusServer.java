/*
 * Manages one Janus session over a websocket messenger, together with the plugin handles attached
 * to it. Connect builds the messenger, whose onOpen sends "create"; the reply's id becomes
 * sessionId, starts the keepalive timer and fires gatewayCallbacks.onSuccess, after which Attach
 * may be called. Each request carries a random transaction id: callbacks registered under that id
 * in the transactions map run when a matching success arrives, while events are routed by their
 * "sender" to the handles map. Destroy and a closed socket both stop the timer and clear the
 * session id; only Destroy also clears handles and pending transactions. ProxyVideoSink is a
 * separate helper for showing remote video.
 */
package ralritix.janusclientapi;

import android.content.Context;
import android.util.Log;

import com.galrelia.smarthome.ui.device.camera.janus.PeerConnectionParameters;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * A session on a Janus gateway over its WebSocket API: "create" on open, "attach" per plugin,
 * plugin messages and trickle candidates per handle, "keepalive" every 25 s, "destroy" at the end.
 */
public class JanusServer implements IJanusMessageObserver {
    private static final String TAG = "JanusServer";
    /**
     * Period of the keepalive timer, which first fires 25 s after the session is created.
     */
    private static final long KEEP_ALIVE_MS = 25000;

    /**
     * Continuation for a reply; a JSONException it throws is reported by receivedNewMessage
     * through gatewayCallbacks.onCallbackError.
     */
    interface TransactionCallbacks {
        void onSuccess(JSONObject response) throws JSONException;
    }

    private final IJanusGatewayCallbacks gatewayCallbacks;
    /**
     * Pending replies by transaction id. An entry is removed by the first incoming message
     * carrying its id and runs only if that message is a success.
     */
    private final Map<String, TransactionCallbacks> transactions = new ConcurrentHashMap<>();
    /**
     * Attached handles by id; receivedNewMessage looks up an event's "sender" here.
     */
    private final Map<BigInteger, JanusPluginHandle> handles = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private IJanusMessenger messenger;
    private BigInteger sessionId;
    private Timer keepAlive;
    private Context context;

    public JanusServer(IJanusGatewayCallbacks gatewayCallbacks) {
        this.gatewayCallbacks = gatewayCallbacks;
    }

    /**
     * Stores the context that getPeerConnectionFactory later passes on; call this before any
     * handle negotiates.
     */
    public boolean initializeMediaContext(PeerConnectionParameters peerConnectionParameters,
                                          Context context, int width, int height, int fps) {
        this.context = context;
        return true;
    }

    /**
     * Opens the transport only; the session itself is created later in onOpen.
     */
    public void Connect() {
        messenger = new JanusWebsocketMessenger(gatewayCallbacks.getServerUri(), this);
        messenger.connect();
    }

    /**
     * True only between the create reply and Destroy or a socket close.
     */
    public boolean isConnected() {
        return sessionId != null;
    }

    /**
     * Needs a session, because sessionId is sent with the request, so call it after onSuccess. A
     * reply {"janus":"success","data":{"id":123}} gives handle 123, which is put in the map before
     * callbacks.success sees it, so its later events can be routed.
     */
    public void Attach(IJanusPluginCallbacks callbacks) {
        JSONObject request = newRequest("attach", response -> {
            // Read through toString, so whatever number type the JSON parser produced, the id ends
            // up as a BigInteger.
            BigInteger id = new BigInteger(response.getJSONObject("data").get("id").toString());
            JanusPluginHandle handle = new JanusPluginHandle(this, callbacks, id);
            handles.put(id, handle);
            callbacks.success(handle);
        });
        try {
            request.put("plugin", callbacks.getPlugin().toString());
            messenger.sendMessage(request.toString(), sessionId);
        } catch (JSONException e) {
            callbacks.onCallbackError(e.getMessage());
        }
    }

    /**
     * Stops the keepalive before the transport closes, sends "destroy" only if a session exists,
     * then disconnects. Handles and pending transactions are dropped without their callbacks being
     * told.
     */
    public void Destroy() {
        if (keepAlive != null) {
            keepAlive.cancel();
            keepAlive = null;
        }
        if (messenger != null) {
            if (sessionId != null) {
                // The request is built before sessionId is cleared below, so it still carries the
                // session id.
                messenger.sendMessage(newRequest("destroy", null).toString(), sessionId);
            }
            messenger.disconnect();
            messenger = null;
        }
        sessionId = null;
        handles.clear();
        transactions.clear();
    }

    PeerConnectionFactory getPeerConnectionFactory() {
        // Uses the context stored by initializeMediaContext, which is null if that was never
        // called.
        return PeerConnectionFactoryUltis.getPeerConnectionFactory(new WeakReference<>(context), null);
    }

    List<PeerConnection.IceServer> getIceServers() {
        return gatewayCallbacks.getIceServers();
    }

    /**
     * Builds a request on this handle: janus names the verb and key names where body goes. It
     * returns without sending once the messenger is gone, for example after Destroy.
     */
    void sendToHandle(JanusPluginHandle handle, String janus, String key, Object body) {
        if (messenger == null) {
            return;
        }
        JSONObject request = newRequest(janus, null);
        try {
            request.put("handle_id", handle.id);
            // A "message" body is the wrapper from PluginHandleSendMessageCallbacks: its "message"
            // becomes the Janus body and its optional "jsep" is copied alongside. For example,
            // {"message":{"request":"join"}} gives body {"request":"join"} and no jsep.
            if (body instanceof JSONObject && "message".equals(janus)) {
                JSONObject message = (JSONObject) body;
                request.put("body", message.optJSONObject("message"));
                request.putOpt("jsep", message.optJSONObject("jsep"));
            } else {
                // putOpt skips a null key or body, so detach sends no body, and a trickle puts its
                // object under "candidate".
                request.putOpt(key, body);
            }
        } catch (JSONException e) {
            Log.e(TAG, "sendToHandle: " + e.getMessage());
        }
        messenger.sendMessage(request.toString(), sessionId, handle.id);
    }

    /**
     * Sends "detach" and forgets the handle at once, without waiting for the gateway's reply.
     */
    void detach(JanusPluginHandle handle) {
        sendToHandle(handle, "detach", null, null);
        handles.remove(handle.id);
    }

    private JSONObject newRequest(String janus, TransactionCallbacks callbacks) {
        // Each request gets a fresh transaction id: 60 random bits written in base 32, so at most
        // 12 characters, since 32^12 = 2^60.
        String transaction = new BigInteger(60, random).toString(32);
        if (callbacks != null) {
            transactions.put(transaction, callbacks);
        }
        JSONObject request = new JSONObject();
        try {
            request.put("janus", janus);
            request.put("transaction", transaction);
            // putOpt skips a null value, so "create", sent before any session exists, goes out
            // without session_id.
            request.putOpt("session_id", sessionId);
        } catch (JSONException e) {
            Log.e(TAG, "newRequest: " + e.getMessage());
        }
        return request;
    }

    @Override
    public void onOpen() {
        // The create reply's data.id becomes the session; only then is the keepalive started and
        // the owner told, so an Attach before onSuccess has no session to name.
        messenger.sendMessage(newRequest("create", response -> {
            sessionId = new BigInteger(response.getJSONObject("data").get("id").toString());
            // A daemon timer, so it does not keep the process alive; onClose and Destroy cancel
            // it.
            keepAlive = new Timer("janus-keepalive", true);
            keepAlive.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Reads the field once, so the null check and the send use the same messenger
                    // even if Destroy clears the field in between.
                    IJanusMessenger current = messenger;
                    if (current != null) {
                        current.sendMessage(newRequest("keepalive", null).toString(), sessionId);
                    }
                }
            }, KEEP_ALIVE_MS, KEEP_ALIVE_MS);
            gatewayCallbacks.onSuccess();
        }).toString());
    }

    @Override
    public void onClose() {
        // the gateway drops the session with the socket
        if (keepAlive != null) {
            keepAlive.cancel();
            keepAlive = null;
        }
        // Clearing the id turns isConnected false; the handles stay in the map.
        sessionId = null;
        gatewayCallbacks.onDestroy();
    }

    @Override
    public void onError(Exception e) {
        gatewayCallbacks.onCallbackError(e.getMessage());
    }

    @Override
    public void receivedNewMessage(JSONObject obj) {
        try {
            String janus = obj.getString("janus");
            // The transaction is removed whatever the message type, so its callback can fire for
            // the first reply only, and only if that reply is a success.
            TransactionCallbacks callbacks = transactions.remove(obj.optString("transaction"));
            // Events name their handle in "sender"; an unknown sender yields null, and the event
            // is then ignored below.
            JanusPluginHandle handle = obj.has("sender") ? handles.get(new BigInteger(obj.get("sender").toString())) : null;
            switch (janus) {
                case "success":
                    // The break sits inside the if, so any other success continues into the event
                    // case.
                    if (callbacks != null) {
                        callbacks.onSuccess(obj);
                        break;
                    }
                    // a plugin's synchronous answer
                case "event":
                    // Delivers plugindata.data with the optional jsep, for example a plugin answer
                    // whose SDP the listener can pass to handleRemoteJsep.
                    if (handle != null && obj.has("plugindata")) {
                        handle.onMessage(obj.getJSONObject("plugindata").getJSONObject("data"), obj.optJSONObject("jsep"));
                    }
                    break;
                case "error":
                    // Errors go to the gateway listener, not to a handle; the matching transaction
                    // callback has already been dropped above.
                    gatewayCallbacks.onCallbackError(obj.getJSONObject("error").optString("reason"));
                    break;
                case "hangup":
                    if (handle != null) {
                        // Gateway hangup: media is closed and the handle stays attached.
                        handle.hangUp();
                    }
                    break;
                case "detached":
                    if (handle != null) {
                        // Gateway-side detach: the same cleanup as JanusPluginHandle.onDetached,
                        // but without sending a detach back.
                        handles.remove(handle.id);
                        handle.hangUp();
                        handle.callbacks.onDetached();
                    }
                    break;
                default:
                    // ack, keepalive, webrtcup, media, slowlink: nothing to do
                    break;
            }
        } catch (JSONException e) {
            gatewayCallbacks.onCallbackError(e.getMessage());
        }
    }

    /**
     * Sits between a remote video track and the view that shows it, so that the view can be
     * swapped or dropped while the stream runs; counts the frames per second that pass.
     */
    public static class ProxyVideoSink implements VideoSink {
        private final OnCallbackProxyVideoSink callback;
        private VideoSink target;
        /**
         * False until the first frame arrives; setFirstFrame(false) makes the next frame report
         * again.
         */
        private boolean firstFrame;
        private int framesThisSecond;
        /**
         * Starts at 0, so the very first frame closes a window and sets the rate to 1.
         */
        private long secondStartMs;
        private int currentFrameRate;

        public ProxyVideoSink(OnCallbackProxyVideoSink callback) {
            this.callback = callback;
        }

        @Override
        public synchronized void onFrame(VideoFrame frame) {
            if (!firstFrame) {
                firstFrame = true;
                callback.onFirstFrame(frame);
            }
            long now = System.currentTimeMillis();
            framesThisSecond++;
            // The frame that closes a window is counted in it. With frames every 100 ms, the tenth
            // frame after a window opens arrives at 1000 ms, closes it and sets the rate to 10,
            // then onRefresh fires.
            if (now - secondStartMs >= 1000) {
                currentFrameRate = framesThisSecond;
                framesThisSecond = 0;
                secondStartMs = now;
                callback.onRefresh();
            }
            if (target != null) {
                target.onFrame(frame);
            }
        }

        public synchronized void setTarget(VideoSink target) {
            this.target = target;
        }

        public synchronized VideoSink getTarget() {
            return target;
        }

        /** false: the next frame is reported as a first frame again. */
        public synchronized void setFirstFrame(boolean firstFrame) {
            this.firstFrame = firstFrame;
        }

        /**
         * Rate of the last closed window; 0 before any frame.
         */
        public int getCurrentFrameRate() {
            return currentFrameRate;
        }
    }
}
