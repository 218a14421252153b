/*
 * When the countdown ends, stops the speech service, returns the fragment to the talk state,
 * clears the current command and blanks the transcript text; ticks do nothing.
 */
package com.galrelia.smarthome.ui.voice

import android.os.CountDownTimer
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.galrelia.smarthome.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class TimeoutCountDownTimer(private val fragment: VoiceSTTFragment, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onFinish() {
        fragment.stopSpeechService()
        fragment.showTalk()
        fragment.mCurrentCommand = ""
        // Clearing waits until the fragment is at least created, and it is skipped if the fragment
        // has no view by then.
        fragment.lifecycleScope.launchWhenCreated {
            withContext(Dispatchers.Main) {
                val root = fragment.view ?: return@withContext
                val textView: TextView? = root.findViewById(R.id.txt_translate)
                textView?.text = ""
            }
        }
    }

    override fun onTick(millisUntilFinished: Long) {

    }

}
