/*
 * A plain Fragment rather than a dialog. newInstance stores the picture's address in the
 * arguments. onCreateView builds a single black ImageView in code, loads that address into it with
 * Glide, and removes the fragment from its parent manager on a tap.
 */
package com.galrelia.smarthome.ui.device.info

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide

/**
 * Shows the picture a camera took for one event over the whole screen; a tap closes it.
 */
class DetailStateOfActivityCameraDialog : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val image = ImageView(inflater.context)
        image.setBackgroundColor(Color.BLACK)
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        // The fragment removes itself through parentFragmentManager, so it must be added through
        // that same manager for a tap to close it.
        image.setOnClickListener { parentFragmentManager.beginTransaction().remove(this).commit() }
        Glide.with(this).load(arguments?.getString(ARGUMENT_IMAGE_URI)).into(image)
        return image
    }

    companion object {
        private const val ARGUMENT_IMAGE_URI = "ARGUMENT_IMAGE_URI"

        /**
         * Only this factory sets ARGUMENT_IMAGE_URI; a fragment built with the bare constructor
         * has no address to load.
         */
        fun newInstance(imageUri: String) = DetailStateOfActivityCameraDialog().apply {
            arguments = Bundle().apply { putString(ARGUMENT_IMAGE_URI, imageUri) }
        }
    }
}
