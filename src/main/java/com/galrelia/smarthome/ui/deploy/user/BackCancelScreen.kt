/*
 * Asks the user to confirm abandoning the receive flow: staying only hides the dialog, while
 * agreeing restarts at the dashboard.
 */
package com.galrelia.smarthome.ui.deploy.user

import android.content.Intent
import android.view.View
import com.galrelia.smarthome.ui.dashboard.DashboardActivity
import com.galrelia.smarthome.utils.LogUtils
import unnamed.BaseUserReceiveScreen

interface BackCancelScreen : BaseUserReceiveScreen {

    fun openBackCancelScreen() {
        binding.screenBackCancel.let {
            it.root.visibility = View.VISIBLE
            // The description is cleared each time the dialog opens, so no earlier text carries
            // over.
            it.tvErrorDescription.text = ""
            it.tvStay.setOnClickListener {
                binding.screenBackCancel.root.visibility = View.GONE
                LogUtils.d(TAG, "openBackCancelScreen: tvStay CLicked")
            }
            it.tvAgreeCancel.setOnClickListener {
                mContext.startActivity(Intent(mContext, DashboardActivity::class.java).apply {
                    // CLEAR_TASK with NEW_TASK makes the dashboard the only activity in a fresh
                    // task, dropping this flow from the back stack.
                    flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK or
                        Intent.FLAG_ACTIVITY_NEW_TASK
                })
                LogUtils.d(TAG, "openBackCancelScreen: tvAgreeCancel Clicked")
            }
        }
    }
}
