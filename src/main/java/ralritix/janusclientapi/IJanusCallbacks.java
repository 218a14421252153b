/*
 * Base error callback; the gateway, plugin and WebRTC callback interfaces all extend it.
 */
package ralritix.janusclientapi;

public interface IJanusCallbacks {
    void onCallbackError(String error);
}
