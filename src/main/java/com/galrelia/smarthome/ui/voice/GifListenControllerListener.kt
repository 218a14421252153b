/*
 * Starts an animated image playing once Fresco has set the final image; when no Animatable is
 * supplied, nothing is started.
 */
package com.galrelia.smarthome.ui.voice

import android.graphics.drawable.Animatable
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.imagepipeline.image.ImageInfo

class GifListenControllerListener : BaseControllerListener<ImageInfo>() {
    override fun onFinalImageSet(

        id: String,
        imageInfo: ImageInfo?,
        anim: Animatable?
    ) {
        // Only animated images supply an Animatable here.
        if (anim != null) {
            anim.start()

        }
    }
}
