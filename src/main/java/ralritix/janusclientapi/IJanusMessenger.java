/*
 * Transport for Janus JSON requests; the sendMessage overloads also take the session id, or the
 * session and handle ids, of the request being sent.
 */
package ralritix.janusclientapi;

import java.math.BigInteger;

public interface IJanusMessenger {
    JanusMessengerType getMessengerType();

    void connect();

    void disconnect();

    void sendMessage(String message);

    void sendMessage(String message, BigInteger session_id);

    void sendMessage(String message, BigInteger session_id, BigInteger handle_id);

    void receivedMessage(String message);
}
