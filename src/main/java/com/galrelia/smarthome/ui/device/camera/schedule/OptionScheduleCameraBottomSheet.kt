/*
 * Shows a bottom sheet with edit and delete options and forwards each tap to an OnCallback
 * registered through setCallback. onCreateView inflates the layout, and onViewCreated attaches
 * both click handlers. Each handler calls the listener if one is set, then dismisses the sheet
 * with dismissAllowingStateLoss so it still closes after the host's state has been saved.
 */
package com.galrelia.smarthome.ui.device.camera.schedule

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galrelia.smarthome.R
import com.galrelia.smarthome.utils.view.setSafeOnClickListener

class OptionScheduleCameraBottomSheet : BottomSheetDialogFragment() {
    /**
     * Stays null until setCallback runs, so a tap before then only dismisses the sheet. Being a
     * plain field, it is not restored if the fragment is recreated.
     */
    private var mListener: OnCallback? = null

    interface OnCallback {
        fun onEditSchedule()
        fun onDeleteSchedule()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.layout_bottom_sheet_option_schedule_camera,
            container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.option_schedule_camera_layout_tv_edit).setSafeOnClickListener {
            mListener?.onEditSchedule()
            this@OptionScheduleCameraBottomSheet.dismissAllowingStateLoss()
        }

        view.findViewById<View>(R.id.option_schedule_camera_layout_tv_delete)
            .setSafeOnClickListener {
                mListener?.onDeleteSchedule()
                this@OptionScheduleCameraBottomSheet.dismissAllowingStateLoss()
            }
    }

    fun setCallback(listener: OnCallback) {
        mListener = listener
    }
}
