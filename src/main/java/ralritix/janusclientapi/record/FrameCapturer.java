/*
 * Attaches itself to a video track when constructed and saves only the first frame it receives as
 * a quality-100 JPEG in the given file. The frame is converted from I420 planes to NV21 bytes,
 * which YuvImage can compress. It then posts its own removal from the track to the main thread;
 * the gotFrame flag makes every later frame a no-op.
 */
package ralritix.janusclientapi.record;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;
import org.webrtc.YuvHelper;

public class FrameCapturer implements VideoSink {
    private VideoTrack videoTrack;
    private File file;
    /**
     * Set on the first frame so frames arriving before the sink is removed are ignored.
     */
    private boolean gotFrame = false;

    public FrameCapturer(VideoTrack videoTrack, File file) {
        this.videoTrack = videoTrack;
        this.file = file;

        videoTrack.addSink(this);
    }

    @Override
    public void onFrame(VideoFrame videoFrame) {
        if (gotFrame)
            return;
        gotFrame = true;

        // Retained for the conversion and released at the end of it; toI420 returns a separate
        // buffer, which is released on its own once copied.
        videoFrame.retain();

        VideoFrame.Buffer buffer = videoFrame.getBuffer();
        VideoFrame.I420Buffer i420Buffer = buffer.toI420();
        ByteBuffer dataY = i420Buffer.getDataY();
        ByteBuffer dataU = i420Buffer.getDataU();
        ByteBuffer dataV = i420Buffer.getDataV();

        final int width = i420Buffer.getWidth();
        final int height = i420Buffer.getHeight();
        final int[] strides = new int[3];
        strides[0] = i420Buffer.getStrideY();
        strides[1] = i420Buffer.getStrideU();
        strides[2] = i420Buffer.getStrideV();

        // Semi-planar 4:2:0 size: a full Y plane plus interleaved chroma at quarter resolution.
        int nv12size = width * height + (width + 1) / 2 * ((height + 1) / 2) * 2;
        // For a 640x480 frame: 307,200 Y bytes plus 320 × 240 × 2 = 153,600 chroma bytes, 460,800
        // in total.
        ByteBuffer nv12dataBuffer = ByteBuffer.allocateDirect(nv12size);
        // U and V are passed swapped, so the interleaved output is in NV21 order.
        YuvHelper.I420ToNV12(dataY, strides[0], dataV, strides[2], dataU, strides[1], nv12dataBuffer, width, height);
        i420Buffer.release();

        byte[] nv21data = new byte[nv12size];
        nv12dataBuffer.rewind();
        nv12dataBuffer.get(nv21data);
        // Row strides are the width for Y and the width rounded up to even for interleaved chroma,
        // so a 641-pixel width gives 641 and 642.
        YuvImage yuvImage = new YuvImage(nv21data, ImageFormat.NV21, width, height, new int[]{width, (width + 1) / 2 * 2});

        videoFrame.release();

        // Removal is posted to the main thread rather than called inside this frame callback.
        new Handler(Looper.getMainLooper()).post(() -> videoTrack.removeSink(this));

        try {
            if (!file.exists())
                file.createNewFile();
        } catch (IOException e) {
            // If the file cannot be created, nothing is written and the method ends.
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, out);
        } catch (IOException | IllegalArgumentException e) {
        } finally {
            // The file reference is dropped once the write has been attempted, whether or not it
            // succeeded.
            file = null;
        }
    }
}
