package com.galrelia.smarthome.stubs.speech;

/**
 * Stand-in for the online speech-recognition server that vin.bigdata.speech.asr.OnlineASR streams
 * microphone audio to (VoiceSTTFragment names its host "speech-host.example"). That server can't be
 * had here, and this one recognises nothing: each session hands back the text given for the run,
 * through setTranscript or the system property speech.transcript, first as a partial transcript
 * once audio arrives, then as the final one on the next chunk.
 */
public final class RecognitionServer {
    private static volatile String transcript = System.getProperty("speech.transcript", "");

    private RecognitionServer() {
    }

    public static void setTranscript(String text) {
        transcript = text;
    }

    public static Session open(String host, String model, String token) {
        return new Session(transcript);
    }

    /** What the server answers to a chunk: a partial transcript, the final one, or neither. */
    public static final class Result {
        public final String partial;
        public final String text;

        Result(String partial, String text) {
            this.partial = partial;
            this.text = text;
        }
    }

    public static final class Session {
        private final String text;
        private int chunks;

        Session(String text) {
            this.text = text;
        }

        public Result send(byte[] audio, int length) {
            if (length <= 0) return new Result(null, null);
            return ++chunks == 1 ? new Result(text, null) : new Result(null, text);
        }
    }
}
