/*
 * Transport events; JanusServer implements this to drive the session protocol.
 */
package ralritix.janusclientapi;

import org.json.JSONObject;

public interface IJanusMessageObserver {
    void onOpen();

    void onClose();

    void onError(Exception e);

    void receivedNewMessage(JSONObject obj);
}
