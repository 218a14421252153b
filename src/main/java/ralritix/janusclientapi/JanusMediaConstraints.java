/*
 * Plain holder of media flags read by JanusPluginHandle.negotiate: sendAudio adds a local audio
 * track, and recvAudio and recvVideo become the OfferToReceive constraints.
 */
package ralritix.janusclientapi;

/** What a peer connection sends and receives. */
public class JanusMediaConstraints {
    private Object video;
    /**
     * All three flags default to true, so a fresh instance sends audio and asks to receive both
     * audio and video.
     */
    private boolean recvAudio = true;
    private boolean recvVideo = true;
    private boolean sendAudio = true;

    public void setVideo(Object video) {
        this.video = video;
    }

    public void setRecvAudio(boolean recvAudio) {
        this.recvAudio = recvAudio;
    }

    public void setRecvVideo(boolean recvVideo) {
        this.recvVideo = recvVideo;
    }

    public void setSendAudio(boolean sendAudio) {
        this.sendAudio = sendAudio;
    }

    public boolean getRecvAudio() {
        return recvAudio;
    }

    public boolean getRecvVideo() {
        return recvVideo;
    }

    public boolean getSendAudio() {
        return sendAudio;
    }
}
