/*
 * Third voice guide step; the adapter inflates this layout for position 2 and later positions.
 */
package com.galrelia.smarthome.ui.voice

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.galrelia.smarthome.R

class VoiceGuide3Fragment : BaseGuideVoiceFragment() {

    override fun getViewLayout(inflater: LayoutInflater, container: ViewGroup?): View {
        // Inflated unattached, like the other steps.
        val view   = inflater.inflate(R.layout.voice_step_3_item,container,false)
        return view
    }
}
