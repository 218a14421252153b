/*
 * Sets the bottom sheet dialog's collapsed height when it appears, so the collapsed sheet shows
 * exactly the inner relativeLayout4 section.
 */
package com.galrelia.smarthome.ui.voice

import android.content.DialogInterface
import android.view.View
import android.widget.RelativeLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.galrelia.smarthome.R

object BottomSheetShowListener : DialogInterface.OnShowListener {

    override fun onShow(
        di: DialogInterface
    ) {
        val bottomSheetDialog = di as BottomSheetDialog
        val coordinatorLayout = bottomSheetDialog.findViewById<CoordinatorLayout>(R.id.root)!!
        val relativeLayout = bottomSheetDialog.findViewById<RelativeLayout>(R.id.relativeLayout4)!!
        // from() reads the behavior from the parent view's layout params, so this only works when
        // that parent carries a BottomSheetBehavior.
        val bottomSheetBehavior = BottomSheetBehavior.from<View>(coordinatorLayout.parent as View)
        bottomSheetBehavior.peekHeight = relativeLayout.height
        // Requests a new layout pass so the new peek height is applied.
        coordinatorLayout.parent.requestLayout()
    }
}
