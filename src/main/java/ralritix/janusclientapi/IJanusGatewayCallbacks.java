/*
 * Callbacks and settings a JanusServer draws from its owner: the server URI and ICE servers it
 * reads, plus the session success, teardown and error notices it sends back.
 */
package ralritix.janusclientapi;

import java.util.List;

import org.webrtc.EglBase;
import org.webrtc.PeerConnection;

public interface IJanusGatewayCallbacks extends IJanusCallbacks {
    void onSuccess();

    void onDestroy();

    String getServerUri();

    List<PeerConnection.IceServer> getIceServers();

    Boolean getIpv6Support();

    Integer getMaxPollEvents();

    EglBase getEglBase();
}
