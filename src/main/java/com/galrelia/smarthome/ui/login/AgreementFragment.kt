/*
 * Shows the user agreement step of login by opening a BottomAgreementLayout sheet and acting as
 * its listener. Tapping agree replaces the login content area with RegisterFragment. Tapping
 * disagree, or cancelling the sheet, calls backFragment(1).
 */
package com.galrelia.smarthome.ui.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.ui.openid.RegisterFragment
import com.galrelia.smarthome.utils.FragmentUtils

class AgreementFragment : BaseFragment(), BottomAgreementLayout.OnBottomAgreementViewListener {
    companion object{
        fun newInstance(): AgreementFragment {
            return AgreementFragment()
        }
    }

    override fun getDarkMode(): Boolean {
        return isNightMode()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_agreement, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        showBottomAgreement()
    }

    override fun onViewCLick(v: View?) {
        when(v?.id) {
            R.id.txt_agree -> {
                moveToRegister()
            }

            R.id.txt_disagree -> {
                backFragment(1)
            }
        }
    }

    override fun onTouchOutSideDialog() {
        backFragment(1)
    }

    private fun showBottomAgreement() {
        // If the fragment manager is null, no sheet is shown.
        fragmentManager?.apply {
            // A sheet restored with the activity is kept and given this listener again.
            fragments.filterIsInstance<BottomAgreementLayout>().firstOrNull()?.let { it.setListener(this@AgreementFragment); return }
            val fragment = BottomAgreementLayout.getInstance()
            // STYLE_NORMAL with the bottom sheet theme sets how the dialog looks before it is
            // shown.
            fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogTheme)
            fragment.setListener(this@AgreementFragment)
            // The tag is empty, so an existing sheet is found by type (above), not by tag.
            fragment.show(this, "")
        }
    }

    private fun moveToRegister() {
        // The tag string is passed on exactly as written.
        FragmentUtils.replaceFragment(activity?.supportFragmentManager,RegisterFragment.newInstance(),
            R.id.login_content, true, false, "Oauth2RegisterFragment2")
    }
}
