/*
 * Shows one notification's message and date in a bottom sheet, and keeps both values across
 * recreation through the saved-instance bundle.
 */
package com.galrelia.smarthome.ui.setting.notification

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galrelia.smarthome.R

/**
 * setMessage and setDate must both be called before the view is created, since the lateinit fields
 * are read in onViewCreated; a recreated sheet takes them back from its saved state.
 */
class NotificationDetailBottomSheet : BottomSheetDialogFragment() {
    private lateinit var mMessage: String
    private lateinit var mDate: String

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.layout_bottom_sheet_notification_detail,
            container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After recreation the fields start uninitialized, so the values come back from the
        // bundle, or become empty strings if no bundle or key exists.
        if (!::mMessage.isInitialized) mMessage = savedInstanceState?.getString("message") ?: ""
        if (!::mDate.isInitialized) mDate = savedInstanceState?.getString("date") ?: ""
        view.findViewById<TextView>(R.id.tvMessage).text = mMessage
        view.findViewById<TextView>(R.id.tvDate).text = mDate
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The guards are needed because reading an uninitialized lateinit throws. The keys must
        // match those read in onViewCreated.
        if (::mMessage.isInitialized) outState.putString("message", mMessage)
        if (::mDate.isInitialized) outState.putString("date", mDate)
    }

    fun setMessage(data: String) {
        mMessage = data
    }

    fun setDate(date: String) {
        mDate = date
    }
}
