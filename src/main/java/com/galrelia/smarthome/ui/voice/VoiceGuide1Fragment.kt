/*
 * First voice guide step; VoiceGuideAdapter inflates the same layout for position 0.
 */
package com.galrelia.smarthome.ui.voice

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.galrelia.smarthome.R

class VoiceGuide1Fragment : BaseGuideVoiceFragment() {

    override fun getViewLayout(inflater: LayoutInflater, container: ViewGroup?): View {
        // Passing false lets the fragment manager attach the returned view itself.
        val view   = inflater.inflate(R.layout.voice_step_1_item,container,false)
        return view
    }

}
