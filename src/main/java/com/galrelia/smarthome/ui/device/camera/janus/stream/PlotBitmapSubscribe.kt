/*
 * Turns a snapshot of a WebRTC SurfaceViewRenderer into an RxJava Single that emits a Bitmap.
 */
package com.galrelia.smarthome.ui.device.camera.janus.stream

import android.graphics.Bitmap
import android.view.PixelCopy
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import org.webrtc.SurfaceViewRenderer

/**
 * The type parameter T is not used in the class body.
 */
class PlotBitmapSubscribe<T>(private val view: SurfaceViewRenderer) : SingleOnSubscribe<Bitmap> {
    override fun subscribe(it: SingleEmitter<Bitmap>) {
        // The bitmap matches the view's current size, so a view with zero width or height makes
        // createBitmap throw before any copy starts.
        val bitmap: Bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
       // PixelCopy reports its result on the view's handler, so the Single emits on that handler's
       // thread. Any code other than SUCCESS becomes an error that carries the code.
       PixelCopy.request(view, bitmap, { result ->
            if (result != PixelCopy.SUCCESS) {
                it.onError(RuntimeException("Pixel copy failed with result $result"))
            } else {
                it.onSuccess(bitmap)
            }
        }, view.handler)
    }
}
