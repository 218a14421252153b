/*
 * Immutable holder of media settings, a remote jsep and a trickle flag; onSuccess and
 * onCallbackError are no-ops.
 */
package ralritix.janusclientapi;

import org.json.JSONObject;

/** Carries a remote jsep to JanusPluginHandle.handleRemoteJsep. */
public class PluginHandleWebRTCCallbacks implements IPluginHandleWebRTCCallbacks {
    private final JanusMediaConstraints media;
    private final JSONObject jsep;
    private final boolean trickle;

    public PluginHandleWebRTCCallbacks(JanusMediaConstraints media, JSONObject jsep, boolean trickle) {
        this.media = media;
        this.jsep = jsep;
        this.trickle = trickle;
    }

    /**
     * handleRemoteJsep only ever calls onCallbackError on this object, never onSuccess.
     */
    @Override
    public void onSuccess(JSONObject jsep) {
    }

    @Override
    public JSONObject getJsep() {
        return jsep;
    }

    @Override
    public JanusMediaConstraints getMedia() {
        return media;
    }

    @Override
    public Boolean getTrickle() {
        return trickle;
    }

    @Override
    public void onCallbackError(String error) {
    }
}
