/*
 * Support screen whose rows start outside actions: a phone call once CALL_PHONE is granted, an
 * email composer, the app's store page, and an address bottom sheet. onViewCreated wires every
 * click handler and tints the back button black. onActivityCreated runs later and calls
 * setUpHeader, which retints that button white and fills in the version label. The call path is
 * split in two steps. askPermission registers this fragment as the PermissionResult listener, and
 * the outcome then arrives in onGrantedAll or onError.
 */
package com.galrelia.smarthome.ui.setting

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PermissionUtil
import com.galrelia.smarthome.utils.view.setSafeOnClickListener

class SupportFragment : BaseFragment(), PermissionUtil.PermissionResult {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_support, container, false)
    }

    override fun getDarkMode(): Boolean = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        // Returning true consumes touches that reach the root view, so they do not fall through to
        // views beneath this layout.
        view.setOnTouchListener { _, _ -> true }

        val title = getString(R.string.about)
        setTitle(view,title)

        requireView().findViewById<AppCompatImageButton?>(R.id.btn_back)?.setColorFilter(
            ContextCompat.getColor(requireContext(), R.color.black), android.graphics.PorterDuff
                .Mode.SRC_ATOP
        )

        requireView().findViewById<AppCompatImageButton?>(R.id.btn_back)?.setOnClickListener {
            backFragment(1)
        }


        // ACTION_CALL places a call directly and needs CALL_PHONE, so the intent is only sent from
        // onGrantedAll after the request.
        requireView().findViewById<LinearLayout?>(R.id.phoneLayout)?.setOnClickListener {
            askPermission()
        }

        requireView().findViewById<LinearLayout?>(R.id.emailLayout)?.setOnClickListener {
            // The address is taken from the email_name label's text, and the chooser lets the user
            // pick a mail app for the mailto URI.
            val email = requireView().findViewById<TextView?>(R.id.email_name)?.text?.toString()
            val uri = Uri.fromParts("mailto", email, null)
            val intent = Intent(Intent.ACTION_SENDTO, uri)
            startActivity(Intent.createChooser(intent, "Send Email"))
        }

        // The update row and the rating row both open the same store listing.
        requireView().findViewById<LinearLayout?>(R.id.linear_update)?.setOnClickListener {
            openAppOnGooglePlay()
        }

        requireView().findViewById<LinearLayout?>(R.id.linear_rating)?.setOnClickListener {
            openAppOnGooglePlay()
        }

        requireView().findViewById<LinearLayout?>(R.id.address_layout)?.setSafeOnClickListener {
            val addressSheet = AddressCompanyBottomSheet()
            addressSheet.setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogTheme)
            // The sheet is shown only while attached to an activity, because it needs that
            // activity's fragment manager.
            activity?.let { addressSheet.show(it.supportFragmentManager, "") }
        }
    }

    private fun openAppOnGooglePlay() {
        val uri = Uri.parse("https://play.google.com/store/apps/details?id=com.galrelia.smarthome")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setUpHeader()
    }

    private fun askPermission() {
        // A new PermissionUtil is built on every tap, and its result comes back through this
        // fragment's PermissionResult callbacks.
        val mPermissionRequest = PermissionUtil(this)
        mPermissionRequest.setPermissionResult(this)
        mPermissionRequest.requestPermission(
            arrayOf(Manifest.permission.CALL_PHONE)
        )
    }

    override fun onGrantedAll() {

        // The number comes from the phone_number label, trimmed. An empty or missing label skips
        // the call.
        val phoneNum = requireView().findViewById<TextView?>(R.id.phone_number)?.text?.trim()
        val emptyNum = TextUtils.isEmpty(phoneNum)
        if (!emptyNum) {
            val callPhone = Intent(Intent.ACTION_CALL)
            callPhone.data = Uri.parse("tel:" + phoneNum!!.trim())
            startActivity(callPhone)
        }
    }

    override fun onError() {
        LogUtils.d("Request permission CALL_PHONE error")
    }

    private fun setUpHeader() {

        // This white tint replaces the black one set in onViewCreated, because onActivityCreated
        // runs after it.
        requireView().findViewById<AppCompatImageButton?>(R.id.btn_back)?.setColorFilter(
            ContextCompat.getColor(requireContext(), R.color.white), android.graphics
            .PorterDuff.Mode.SRC_ATOP)

        try {
            // packageInfo stays null when there is no context or package manager, and the label
            // then uses the fixed fallback string below.
            val packageInfo =
                if (context != null && context!!.packageManager != null) context!!.packageManager.getPackageInfo(
                    context?.packageName!!,
                    0
                ) else null
            // version
            val versionApp = context?.resources?.getString(R.string.version_app)
            // The label text is the version_app resource, a space, then versionName.
            requireView().findViewById<TextView>(R.id.txt_version).text = "$versionApp ${packageInfo?.versionName
                ?: "1.1.54.6c8c66efd"}"

        } catch (e: PackageManager.NameNotFoundException) {
            // On NameNotFoundException the version label keeps its layout text.
            e.printStackTrace()
        }
    }
}
