/*
 * Transport kinds an IJanusMessenger reports; websocket is the only one.
 */
package ralritix.janusclientapi;

public enum JanusMessengerType {
    websocket
}
