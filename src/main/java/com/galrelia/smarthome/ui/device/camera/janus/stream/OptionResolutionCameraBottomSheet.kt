/*
 * Bottom sheet that lets the user pick a camera stream resolution of 360, 720 or 1080. The caller
 * passes the current value through setResolutionSelected and a listener through setCallback before
 * the view is created. The view labels the current choice. Tapping one of the three options maps
 * its view id to a number, reports it to the listener and dismisses the sheet.
 */
package com.galrelia.smarthome.ui.device.camera.janus.stream

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galrelia.smarthome.R

class OptionResolutionCameraBottomSheet : BottomSheetDialogFragment() {

    private var mListener: OnCallback? = null
    /**
     * Defaults to 360 when the caller never sets a value; any stored value other than 720 or 1080
     * is labelled as SVGA.
     */
    private var mResolutionSelected: Int = 360

    companion object {
        private val TAG = OptionResolutionCameraBottomSheet::class.java.simpleName
    }

    interface OnCallback {
        fun onChangeResolution(value: Int)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Once shown, the peek height is set to the full measured height of the root layout so the
        // whole sheet is visible instead of only part of it; the non-null assertion throws if the
        // dialog has no llRoot view.
        dialog?.setOnShowListener {
            val d = it as BottomSheetDialog
            val bottomSheetLayout = d.findViewById<LinearLayout>(R.id.llRoot)!!
            val behaviour = BottomSheetBehavior.from(bottomSheetLayout.parent as View)
            behaviour.peekHeight = bottomSheetLayout.height
            bottomSheetLayout.parent.requestLayout()
        }
        return inflater.inflate(
            R.layout.layout_bottom_sheet_option_resolution_camera,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.option_resolution_camera_layout_tv_svga)
            ?.apply {
                setOnClickListener { v -> handleSelect(v.id) }
            }
        requireView().findViewById<TextView>(R.id.option_resolution_camera_layout_tv_hd)?.apply {
            setOnClickListener { v -> handleSelect(v.id) }
        }
        requireView().findViewById<TextView>(R.id.option_resolution_camera_layout_tv_fhd)
            ?.apply {
                setOnClickListener { v -> handleSelect(v.id) }
            }
        requireView().findViewById<TextView>(R.id.option_resolution_camera_layout_tv_resolution)
            ?.apply {
                text = when (mResolutionSelected) {
                    360 -> {
                        getString(R.string.camera_resolution_svga)
                    }
                    720 -> {
                        getString(R.string.camera_resolution_hd)
                    }
                    1080 -> {
                        getString(R.string.camera_resolution_fhd)
                    }
                    else -> {
                        getString(R.string.camera_resolution_svga)
                    }
                }
            }
    }

    fun handleSelect(viewId: Int) {
        // With no listener set, a tap only dismisses the sheet; dismissAllowingStateLoss avoids an
        // exception when the host state is already saved.
        mListener?.onChangeResolution(getValueResolution(viewId))
        dismissAllowingStateLoss()
    }

    fun setCallback(listener: OnCallback) {
        this.mListener = listener
    }

    /**
     * Only read in onViewCreated, so it must be set before the sheet is shown to affect the label.
     */
    fun setResolutionSelected(resolution: Int) {
        this.mResolutionSelected = resolution
    }

    fun getValueResolution(viewId: Int): Int {
        return when (viewId) {
            R.id.option_resolution_camera_layout_tv_svga -> {
                360
            }
            R.id.option_resolution_camera_layout_tv_hd -> {
                720
            }
            R.id.option_resolution_camera_layout_tv_fhd -> {
                1080
            }
            else -> {
                1080
            }

        }
    }
}
