/*
 * Shows the success panel of a VoiceSTTFragment and hides its processing, example and fail panels.
 * It then schedules a follow-up runnable 30 seconds later on the fragment's handler.
 */
package com.galrelia.smarthome.ui.voice

import android.view.View
import android.widget.LinearLayout
import com.galrelia.smarthome.R

internal class ShowSuccessRunnable(val fragment:VoiceSTTFragment) : Runnable{

    override fun run() {
        // requireView throws if the fragment has no view at that moment, while the safe calls only
        // skip ids that are missing from the view.
        fragment.requireView().findViewById<LinearLayout>(R.id.ln_processing_command)?.visibility = View.INVISIBLE
        fragment.requireView().findViewById<LinearLayout>(R.id.ln_example)?.visibility = View.INVISIBLE
        fragment.requireView().findViewById<LinearLayout>(R.id.ln_fail)?.visibility = View.INVISIBLE
        fragment.requireView().findViewById<LinearLayout>(R.id.ln_success)?.visibility = View.VISIBLE
        // Nothing is scheduled when mHandler is null, and the follow-up runnable receives this
        // instance.
        fragment.mHandler?.postDelayed(
            ShowSuccessDelayedRunnable(this),
            /* delayMillis = */ 30000
        )
    }

}
