package vin.bigdata.speech.asr;

/** A recogniser: records from the microphone in chunks of bufferSize bytes between start and stop. */
public abstract class ASR {
    protected int bufferSize = 4096;

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public abstract void start();

    public abstract void stop();

    public abstract void release();
}
