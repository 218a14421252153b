package com.galrelia.smarthome.ui.device.camera

import android.graphics.Bitmap
import android.view.PixelCopy
import android.view.SurfaceView
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

/**
 * Emits the SurfaceView's current frame as a bitmap sized to the view.
 */
internal class PlotBitmapSubscriber<T>(private val view: SurfaceView) : SingleOnSubscribe<Bitmap> {

    override fun subscribe(emitter: SingleEmitter<Bitmap>) {
        // Create a bitmap to store the results of the PixelCopy.
        val bitmap: Bitmap = Bitmap.createBitmap(
            view.width,
            view.height,
            Bitmap.Config.ARGB_8888
        )

        // Define a callback that will handle the PixelCopy results.
        val pixelCopyListener =
            PixelCopy.OnPixelCopyFinishedListener { copyResult ->
                if (copyResult == PixelCopy.SUCCESS) {
                    emitter.onSuccess(bitmap)
                } else {
                    // Any result other than SUCCESS ends the Single with an error carrying that
                    // code.
                    emitter.onError(RuntimeException("Pixel copy failed with result $copyResult"))
                }
            }

        // Perform PixelCopy asynchronously on the UI thread.
        PixelCopy.request(
            view,
            bitmap,
            pixelCopyListener,
            view.handler
        )
    }
}
