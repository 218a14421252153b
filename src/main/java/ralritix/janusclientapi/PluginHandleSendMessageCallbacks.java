package ralritix.janusclientapi;

import org.json.JSONObject;

/** A plugin request: its "message" body and, when WebRTC is negotiated, its "jsep". */
public class PluginHandleSendMessageCallbacks {
    private final JSONObject message;

    public PluginHandleSendMessageCallbacks(JSONObject message) {
        this.message = message;
    }

    public JSONObject getMessage() {
        return message;
    }
}
