/*
 * Starts an animated image playing as soon as Fresco has set the final image; static images come
 * with no Animatable and are left as they are.
 */
package com.galrelia.smarthome.ui.voice

import android.graphics.drawable.Animatable
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.imagepipeline.image.ImageInfo

class GifCommandControllerListener : BaseControllerListener<ImageInfo>() {
    override fun onFinalImageSet(
        id: String,
        imageInfo: ImageInfo?,
        anim: Animatable?
    ) {
        // The Animatable is null for non-animated images.
        if (anim != null) {
            anim.start()

        }
    }
}
