/*
 * Second voice guide step; VoiceGuideAdapter inflates the same layout for position 1.
 */
package com.galrelia.smarthome.ui.voice

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.galrelia.smarthome.R

class VoiceGuide2Fragment : BaseGuideVoiceFragment() {
    override fun getViewLayout(inflater: LayoutInflater, container: ViewGroup?): View {
        // container only supplies layout params here, and the view is returned unattached.
        val view   = inflater.inflate(R.layout.voice_step_2_item,container,false)
        return view
    }

}
