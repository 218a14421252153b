/*
 * Defines how a processor receives an image, as a Bitmap, a ByteBuffer with FrameMetadata, or a
 * CameraX ImageProxy, together with the GraphicOverlay it draws on, and how it is stopped.
 */
package com.galrelia.smarthome.ui.barcodescanner;

import android.graphics.Bitmap;

import androidx.camera.core.ImageProxy;

import com.google.mlkit.common.MlKitException;

import java.nio.ByteBuffer;

public interface VisionImageProcessor {

    void processBitmap(Bitmap bitmap, final GraphicOverlay graphicOverlay);

    /**
     * Only the buffer and ImageProxy entry points declare MlKitException, so callers of those two
     * must handle it.
     */
    void processByteBuffer(ByteBuffer data, FrameMetadata frameMetadata, final GraphicOverlay graphicOverlay)
            throws MlKitException;


    void processImageProxy(ImageProxy image, final GraphicOverlay graphicOverlay)
            throws MlKitException;

    void stop();
}
