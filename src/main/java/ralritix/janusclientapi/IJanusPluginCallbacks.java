/*
 * Listener for one attached plugin: JanusServer calls success with the new handle after attach,
 * then the handle relays plugin events, remote streams, cleanup on hangup and detach notices;
 * getPlugin names the plugin that attach asks for.
 */
package ralritix.janusclientapi;

import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;

public interface IJanusPluginCallbacks extends IJanusCallbacks {
    void success(JanusPluginHandle handle);

    void onMessage(JSONObject msg, JSONObject jsep);

    void onLocalStream(MediaStream stream);

    void onRemoteStream(MediaStream stream);

    void onDataOpen(Object data);

    void onData(Object data);

    void onCleanup();

    void onDetached();

    JanusSupportedPluginPackages getPlugin();

    EglBase getEglBase();
}
