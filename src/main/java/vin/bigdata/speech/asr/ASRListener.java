package vin.bigdata.speech.asr;

/** Callbacks of a recogniser; all of them arrive on the main thread. */
public interface ASRListener {
    void onModelReady();

    void onTranscript(String transText);

    void onFinalTranscript(String finalText);

    void onRecordingError(Throwable throwable, String msg);

    void onRecordingStop();
}
