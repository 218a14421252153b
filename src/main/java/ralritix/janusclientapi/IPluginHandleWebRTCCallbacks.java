/*
 * Input and result of a WebRTC negotiation: media settings and remote jsep go in, and the local
 * jsep comes out through onSuccess.
 */
package ralritix.janusclientapi;

import org.json.JSONObject;

public interface IPluginHandleWebRTCCallbacks extends IJanusCallbacks {
    void onSuccess(JSONObject jsep);

    JSONObject getJsep();

    JanusMediaConstraints getMedia();

    Boolean getTrickle();
}
