/*
 * Records a WebRTC video track as H.264 into an MP4. startRecording opens a MediaMuxer and
 * registers this object as a sink on the track; the first frame fixes the size and creates and
 * starts the AVC encoder. Every frame is converted from I420 to NV12, queued and then drained into
 * the muxer, whose track is added and started only when the encoder reports its output format.
 * stopRecording detaches the sink, signals end of stream, drains the rest and releases encoder and
 * muxer; onFrame and stopRecording are synchronized against each other.
 */
package ralritix.janusclientapi.record;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

/**
 * Records a video track to an H.264 MP4 file: each frame is turned into NV12, encoded by the
 * device's MediaCodec and written by MediaMuxer.
 */
public class MediaRecorderImpl implements VideoSink {
    /**
     * Each dequeue of an input or output buffer waits up to 10 ms.
     */
    private static final long TIMEOUT_US = 10000;
    private final Integer id;
    private final VideoTrack videoTrack;
    private final AudioSamplesInterceptor audioInterceptor;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private File file;
    private MediaCodec encoder;
    private MediaMuxer muxer;
    /**
     * Muxer track index; it stays -1 until the encoder's output format is known, and stopRecording
     * calls muxer.stop only after that.
     */
    private int track = -1;

    public MediaRecorderImpl(Integer id, VideoTrack videoTrack, AudioSamplesInterceptor audioInterceptor) {
        this.id = id;
        this.videoTrack = videoTrack;
        this.audioInterceptor = audioInterceptor;
    }

    /**
     * Frames reach onFrame only after addSink; if the path cannot be opened, the MediaMuxer
     * constructor throws and no sink is added.
     */
    public void startRecording(File file) throws Exception {
        this.file = file;
        muxer = new MediaMuxer(file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        videoTrack.addSink(this);
    }

    public File getRecordFile() {
        return file;
    }

    public synchronized void stopRecording() {
        videoTrack.removeSink(this);
        if (encoder != null) {
            // End of stream is sent as an empty input buffer. If none frees up within the timeout,
            // drain runs once without waiting for the end flag.
            int index = encoder.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                encoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            drain(index >= 0);
            encoder.stop();
            encoder.release();
            encoder = null;
        }
        if (muxer != null) {
            // MediaMuxer.stop throws on a muxer that was never started, which is the case when no
            // output format arrived, for example when no frame was recorded.
            if (track >= 0) {
                muxer.stop();
            }
            muxer.release();
            muxer = null;
        }
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        // Frames arriving before startRecording or after stopRecording are dropped.
        if (muxer == null) {
            return;
        }
        // Converts any buffer type to I420 so its planes can be read directly; the buffer is
        // released in finally.
        VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
        try {
            int width = i420.getWidth();
            int height = i420.getHeight();
            if (encoder == null) {
                // The encoder takes the first frame's size; later frames are fed into this same
                // format.
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                // Four bits per pixel per second; for example, 640x480 gives 1,228,800 bit/s.
                format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
                // One key frame per second.
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();
            }
            int index = encoder.dequeueInputBuffer(TIMEOUT_US);
            // A frame is skipped if no input buffer frees up within the timeout.
            if (index >= 0) {
                ByteBuffer input = encoder.getInputBuffer(index);
                // The Y plane goes first, row by row without stride padding, so the input starts
                // with width*height luma bytes.
                copyPlane(i420.getDataY(), i420.getStrideY(), width, height, input);
                ByteBuffer u = i420.getDataU();
                ByteBuffer v = i420.getDataV();
                // U and V follow interleaved per sample (NV12), with odd sizes rounded up: a
                // 641x481 frame gives 321x241 chroma pairs.
                for (int row = 0; row < (height + 1) / 2; row++) {
                    for (int col = 0; col < (width + 1) / 2; col++) {
                        input.put(u.get(row * i420.getStrideU() + col));
                        input.put(v.get(row * i420.getStrideV() + col));
                    }
                }
                // Presentation time in microseconds from the frame's nanosecond timestamp; for
                // example, 2,000,000,000 ns becomes 2,000,000 µs.
                encoder.queueInputBuffer(index, 0, input.position(), frame.getTimestampNs() / 1000, 0);
            }
            // Non-blocking drain: it returns as soon as no output is ready.
            drain(false);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            i420.release();
        }
    }

    /**
     * Copies height rows of width bytes each, skipping stride padding; duplicate leaves the source
     * buffer's position untouched.
     */
    private static void copyPlane(ByteBuffer plane, int stride, int width, int height, ByteBuffer out) {
        for (int row = 0; row < height; row++) {
            ByteBuffer line = plane.duplicate();
            line.position(row * stride);
            line.limit(row * stride + width);
            out.put(line);
        }
    }

    /**
     * Moves encoded output to the muxer. With endOfStream false it stops at the first timeout;
     * with true it keeps polling until the end-of-stream buffer comes out.
     */
    private void drain(boolean endOfStream) {
        while (true) {
            int index = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The muxer can start only once the track format is known, and the encoder reports
                // that before its first encoded frame.
                track = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                // Codec config buffers are skipped because that data is already in the format
                // given to addTrack; empty buffers and output that arrives before the track exists
                // are dropped too.
                if (track >= 0 && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    muxer.writeSampleData(track, encoder.getOutputBuffer(index), info);
                }
                encoder.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            } else if (!endOfStream) {
                return;
            }
        }
    }
}
