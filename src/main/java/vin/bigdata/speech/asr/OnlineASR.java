/*
 * Records from the microphone on a worker thread and sends each read to a RecognitionServer
 * session, posting partial and final transcripts to the listener on the main looper. start opens
 * and starts the AudioRecord on the calling thread, then spawns the worker. The worker ends after
 * the first final transcript, on an error, or once stop clears the worker field, and in its
 * finally block it stops and releases the recorder and posts onRecordingStop.
 */
package vin.bigdata.speech.asr;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.galrelia.smarthome.stubs.speech.RecognitionServer;

/**
 * Streams 16 kHz mono 16-bit microphone audio to the recognition server at host and hands its
 * transcripts to the listener; one utterance per start.
 */
public class OnlineASR extends ASR {
    private static final int SAMPLE_RATE = 16000;

    private final String host;
    private final String model;
    private final String token;
    private final ASRListener listener;
    /**
     * Listener calls are posted here so that they run on the main thread whatever thread raised
     * them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The thread of the current recording; null when stopped. */
    private volatile Thread worker;

    public OnlineASR(Context context, String host, String model, String token, ASRListener listener) {
        this.host = host;
        this.model = model;
        this.token = token;
        this.listener = listener;
    }

    @Override
    public synchronized void start() {
        // A second start while a recording runs is ignored.
        if (worker != null) return;
        // The buffer is the larger of bufferSize and the device minimum; for example, 4096 bytes
        // against a 1280-byte minimum gives 4096.
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, minSize));
            try {
                record.startRecording();
            } catch (RuntimeException e) {
                // Releases the recorder if it cannot start, so the microphone is not held.
                record.release();
                throw e;
            }
        } catch (RuntimeException e) {
            // A failure to build or start the recorder is reported and no worker is created, so
            // start may be called again.
            mainHandler.post(() -> listener.onRecordingError(e, e.getMessage()));
            return;
        }
        worker = new Thread(() -> stream(record), "OnlineASR");
        worker.start();
    }

    private void stream(AudioRecord record) {
        // Each read is at most bufferSize bytes, taking the value the field has when the worker
        // starts.
        byte[] buffer = new byte[bufferSize];
        try {
            RecognitionServer.Session session = RecognitionServer.open(host, model, token);
            mainHandler.post(listener::onModelReady);
            // Loops while this thread is still the current worker; stop, or a later start
            // replacing the field, ends the loop at the next check, after the blocking read and
            // send return.
            while (worker == Thread.currentThread()) {
                int read = record.read(buffer, 0, buffer.length);
                // A negative read is an AudioRecord error code and ends the recording through the
                // catch.
                if (read < 0) throw new IllegalStateException("AudioRecord.read: " + read);
                RecognitionServer.Result result = session.send(buffer, read);
                if (result.partial != null) mainHandler.post(() -> listener.onTranscript(result.partial));
                if (result.text != null) {
                    mainHandler.post(() -> listener.onFinalTranscript(result.text));
                    // One utterance per start: the first final transcript ends the loop.
                    break;
                }
            }
        } catch (Exception e) {
            mainHandler.post(() -> listener.onRecordingError(e, e.getMessage()));
        } finally {
            synchronized (this) {
                // The field is cleared only if no newer worker has taken over, so a restart after
                // stop is not undone.
                if (worker == Thread.currentThread()) worker = null;
            }
            record.stop();
            record.release();
            mainHandler.post(listener::onRecordingStop);
        }
    }

    @Override
    public synchronized void stop() {
        // Only signals the worker; the worker's finally block releases the microphone once its
        // current read and send return.
        worker = null;
    }

    /** The recording thread frees the microphone when it ends. */
    @Override
    public void release() {
        stop();
    }
}
