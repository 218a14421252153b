package com.galrelia.smarthome.ui.openid

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.material.textview.MaterialTextView
import com.galrelia.smarthome.R

/**
 * The second intro fragment
 */
class SecondIntroFragment : Fragment() {

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // attachToRoot is false because the fragment manager adds the view to the container.
    return inflater.inflate(R.layout.fragment_intro_second, container, false)
  }

  fun refreshString() {
    // Skipped when the fragment is not attached or has no view, because requireView and
    // resources need an attached fragment with a view.
    if (!isAdded || view == null) {
      return
    }
    // The intro text is re-read from the current resources, so it follows any configuration
    // change.
    val textIntro = requireView().findViewById<MaterialTextView>(R.id.textIntro)
    textIntro?.text = resources.getString(R.string.login_intro_second)
  }

  companion object {

    fun newInstance(): SecondIntroFragment {
      val fragment = SecondIntroFragment()
      return fragment
    }
  }
}
