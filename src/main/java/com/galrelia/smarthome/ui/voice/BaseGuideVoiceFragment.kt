/*
 * Gives the voice guide step fragments one shared view-creation path, leaving each subclass only
 * the choice of layout.
 */
package com.galrelia.smarthome.ui.voice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

abstract class BaseGuideVoiceFragment: Fragment() {
    abstract fun getViewLayout(inflater: LayoutInflater, container: ViewGroup?): View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // savedInstanceState is not passed on, so subclasses cannot restore state through this
        // hook.
        return getViewLayout(inflater, container)
    }

}
