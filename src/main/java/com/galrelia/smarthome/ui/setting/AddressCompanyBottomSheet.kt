/*
 * Builds its content in code rather than from a layout: the bottom sheet holds a single TextView
 * showing the company_address string, with no other views or actions.
 */
package com.galrelia.smarthome.ui.setting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galrelia.smarthome.R

/**
 * The company's address, opened from the support screen.
 */
class AddressCompanyBottomSheet : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return TextView(inflater.context).apply { setText(R.string.company_address) }
    }
}
