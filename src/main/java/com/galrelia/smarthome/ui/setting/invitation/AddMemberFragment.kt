/*
 * Shows one person's account details from a JSON string in the fragment arguments and lets the
 * current user go on to invite that person to a home. newInstance packs the home token and the
 * JSON. onCreateView parses them before inflating the layout, and onViewCreated then fills the
 * views from the parsed object, so the parse has to run first. The add button hands the same token
 * and raw JSON to a device-choice screen or a role-choice screen.
 */
package com.galrelia.smarthome.ui.setting.invitation

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.model.invitation.UserDataInfo
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.UserPreferencesUtils

class AddMemberFragment : BaseFragment(), View.OnClickListener {
    private var mHomeToken: String? = null
    private var mUserData: UserDataInfo? = null
    private var mUserInfo: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initProgressDialog()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val bundle = arguments
        if (bundle != null) {
            // A missing home_token key gives an empty string here, not null.
            mHomeToken = requireArguments().getString("home_token", "")
            if (requireArguments().containsKey("user_data")) {
                // The raw JSON is kept as well as the parsed object, because addInvitationMember
                // passes the string on unchanged.
                mUserInfo = requireArguments().getString("user_data", "")
                mUserData = Gson().fromJson(mUserInfo, UserDataInfo::class.java)
            }
        }
        return inflater.inflate(R.layout.fragment_account_invite, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        // Returning true consumes every touch on the root view, so touches don't pass through to
        // views beneath this fragment.
        view.setOnTouchListener { _, _ -> true }
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back).setOnClickListener(this)
        requireView().findViewById<SimpleDraweeView>(R.id.img_avatar).setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btn_add_member).setOnClickListener(this)
        // mUserData is set only when the arguments carried user_data; newInstance always puts it.
        displayAccountInfo(mUserData!!)
    }

    override fun getDarkMode(): Boolean {
        return false
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> backFragment(1)
            R.id.btn_add_member -> addInvitationMember()
        }
    }

    private fun addInvitationMember() {
        val fragment: Fragment
        // Admins of this home skip role selection and go straight to choosing devices.
        fragment = if (UserPreferencesUtils.isAdmin(context, mHomeToken)) {
            NewChooseDeviceInvitationFragment.newInstance(mHomeToken!!, mUserInfo)
        } else {
            RoleChooseFragment.newInstance(mHomeToken!!, mUserInfo)
        }
        FragmentUtils.addFragment(
            requireFragmentManager(),
            fragment,
            com.mukesh.R.id.content,
            true,
            false,
            null,
            true
        )
    }

    private fun displayAccountInfo(data: UserDataInfo) {
        // Name fallback: "Ann" and "Lee" give "Ann Lee"; null and "Lee" give "Lee"; "Ann" and null
        // give the username; a blank or whitespace-only username gives the no_name string.
        var firstName = data.firstName
        if (firstName == null) firstName = ""
        var name: String? = ""
        if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(data.lastName)) {
            name = "$firstName ${data.lastName}"
        } else data.lastName?.let { name = it }
        if (TextUtils.isEmpty(name)) name = data.username
        if (TextUtils.isEmpty(name?.trim())) {
            name = getString(R.string.no_name)
        }
        requireView().findViewById<TextView>(R.id.title_bar).text = name
        // Without a photo URI the avatar keeps whatever image the layout defines.
        if (!TextUtils.isEmpty(data.photos)) {
            requireView().findViewById<SimpleDraweeView>(R.id.img_avatar).setImageURI(data.photos)
        }
        requireView().findViewById<TextView>(R.id.phone_number).text = data.phone
        requireView().findViewById<TextView>(R.id.email_name).text = data.email
    }

    companion object {
        fun newInstance(homeToken: String, userData: String): Fragment {
            val args = Bundle()
            val fragment = AddMemberFragment()
            args.putString("home_token", homeToken)
            args.putString("user_data", userData)
            fragment.arguments = args
            return fragment
        }
    }
}
