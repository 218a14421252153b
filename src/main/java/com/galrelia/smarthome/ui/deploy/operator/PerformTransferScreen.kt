/*
 * Shows the confirm-transfer panel and drives its countdown from the view model. Opening the panel
 * hides the failure panel, sets the header title and hides the back button. It then subscribes to
 * liveCountDownTimer, and every emitted value updates a seconds label and a progress bar.
 */
package com.galrelia.smarthome.ui.deploy.operator

import android.os.Build
import android.os.Handler
import android.util.Log
import android.view.View
import androidx.lifecycle.Observer
import com.galrelia.smarthome.R

interface PerformTransferScreen : BaseOperatorScreen {
    fun openPerformTransferScreen() {
        binding.screenTransferFailure.root.visibility = View.INVISIBLE
        Log.d(TAG, "openPerformTransferScreen: ")
        binding.screenPerformTransfer.root.visibility = View.VISIBLE
        val loGreenHeader = binding.screenPerformTransfer.loHeader
        loGreenHeader.setHeaderTitle(mContext.resources.getString(R.string.confirm_transfer))
        loGreenHeader.btnBack.visibility = View.INVISIBLE
        registerScreenDataObserver()
    }

    private fun registerScreenDataObserver() {
        binding.screenPerformTransfer.apply {
            // The bar runs from 0 to 45, so a timer value of 30 fills two thirds of it.
            // ProgressBar clamps any value above 45 to the maximum.
            progressBar.max = 45
            progressBar.progress = 0
            // setMin exists only from API 26. Older devices keep the default minimum of 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                progressBar.min = 0
            }
            viewmodel.apply {
                liveCountDownTimer.observe(mLifecycleOwner, Observer {
                    if (it > 0) {
                        tvTimeCount.text = "${it}s"
                        // A positive value reaches the bar through a message posted to the current
                        // thread's looper. The update is animated on API 24 and later, where
                        // setProgress(int, boolean) exists.
                        Handler().post {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                progressBar.setProgress(it, true)
                            } else {
                                progressBar.progress = it
                            }
                        }
                    } else {
                        // A zero or negative value resets the label to 0s and empties the bar at
                        // once, without posting.
                        tvTimeCount.text = "0s"
                        progressBar.progress = 0
                    }
                })
            }
        }
    }
}
