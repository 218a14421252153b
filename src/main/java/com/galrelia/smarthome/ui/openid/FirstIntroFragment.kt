/*
 * Shows the first intro page by inflating its layout, and lets the owner reapply the intro text
 * from current resources later, for example after a language change, without recreating the
 * fragment.
 */
package com.galrelia.smarthome.ui.openid

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.google.android.material.textview.MaterialTextView
import com.galrelia.smarthome.R

class FirstIntroFragment : Fragment() {
    companion object {
        fun newInstance(): FirstIntroFragment {
            return FirstIntroFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_intro_first, container, false)
    }

    fun refreshString() {
        // Reading resources from a fragment that is not attached throws, so this returns early
        // instead.
        if (isAdded.not()) return
        // The view may already be destroyed while the fragment is still added
        val textView = view?.findViewById<MaterialTextView>(R.id.textIntro)
        textView?.text = this.resources.getString(R.string.login_intro_first)
    }
}
