/*
 * Lets the user pick an admin or member role for a home invitation, either creating a new
 * invitation or editing an existing one. newInstance packs the home token, optional user JSON and
 * optional InviteeData into arguments, and onCreateView reads them back into fields. Whether
 * mInviteData is set decides edit versus new mode on every path. Choosing admin calls the
 * invitation API directly with empty device, area and scene lists. Choosing member opens
 * NewChooseDeviceInvitationFragment instead. On API success, a non-cancelable dialog posts an
 * INVITATION_SUCCESS message on EventBus and navigates back.
 */
package com.galrelia.smarthome.ui.setting.invitation

import android.os.Bundle
import android.os.Message
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment

import com.auth0.android.jwt.JWT
import com.google.gson.Gson
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.invitation.InviteRequest
import com.galrelia.smarthome.service.model.invitation.InviteeData
import com.galrelia.smarthome.service.model.user.UserData
import com.galrelia.smarthome.ui.dialog.AcceptDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.FragmentUtils

import org.greenrobot.eventbus.EventBus

class RoleChooseFragment : BaseFragment() {

    /**
     * Sent as the area of every request, and dereferenced with !! on every continue path, so it
     * must be set before the button is pressed.
     */
    private var mHomeToken: String? = null
    /**
     * Raw user JSON, kept so the new-member path can forward it unchanged instead of
     * re-serializing mUserData.
     */
    private var mUserInfo: String? = null
    /**
     * Existing invitation when editing; any non-null value switches the continue button into
     * update mode.
     */
    private var mInviteData: InviteeData? = null
    /**
     * Parsed from mUserInfo; its id becomes the invitee of a new admin invitation.
     */
    private var mUserData: UserData? = null

    companion object {

        /**
         * These names are passed to ApiCallListener and compared in refreshTokenCompleted, so a
         * token refresh only retries the call with the matching name.
         */
        private const val API_NAME_SEND_INVITATION = "SendInvitation"
        private const val API_NAME_UPDATE_INVITATION = "UpdateInvitation"

        /**
         * Optional values are left out of the bundle rather than stored as null, so containsKey in
         * onCreateView tells whether they were given; the keys here must match the ones read
         * there.
         */
        fun newInstance(
            homeToken: String,
            userData: String? = null,
            inviteData: InviteeData? = null
        ): Fragment {
            val fragment = RoleChooseFragment()
            val bundle = Bundle()
            bundle.putString("home_token", homeToken)
            if (userData != null) {
                bundle.putString("user_data", userData)
            }
            if (inviteData != null) {
                bundle.putSerializable("invite_data", inviteData)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    /*---------------------------------------------------
    Override Methods
    ---------------------------------------------------*/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Prepared once here so that showProcessDialog can be used by either API method.
        initProgressDialog()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With only homeToken supplied, mUserData and mInviteData stay null, which later selects
        // new-invitation mode.
        if (arguments != null) {
            mHomeToken = requireArguments().getString("home_token", "")
            if (requireArguments().containsKey("user_data")) {
                mUserInfo = requireArguments().getString("user_data", "")
                mUserData = Gson().fromJson(mUserInfo, UserData::class.java)
            }

            if (requireArguments().containsKey("invite_data")) {
                mInviteData = requireArguments().getSerializable("invite_data") as InviteeData?
            }
        }

        return inflater.inflate(R.layout.fragment_role_choose, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setMarginStatusBar(view, R.id.height_status_bar)

        // Returning true consumes every touch on the root view, so taps are not passed to views
        // behind this fragment.
        view.setOnTouchListener { _, _ -> true }

        val title = getString(R.string.authorization)
        setTitle(view, title)
        val btnBack = requireView().findViewById<AppCompatImageButton>(R.id.btn_back)
        btnBack?.setOnClickListener { backFragment(1) }

        // Preselects the role when editing: any role other than "ADMIN" checks member. Outside
        // edit mode, the layout's own checked state is used.
        if (mInviteData != null) {
            if (mInviteData?.invitation?.role == "ADMIN") {
                requireView().findViewById<RadioButton>(R.id.radio_admin)?.isChecked = true
                requireView().findViewById<RadioButton>(R.id.radio_member)?.isChecked = false
            } else {
                requireView().findViewById<RadioButton>(R.id.radio_admin)?.isChecked = false
                requireView().findViewById<RadioButton>(R.id.radio_member)?.isChecked = true
            }
        }

        // Tapping the whole row checks its radio and clears the other; the radios are toggled by
        // hand, so each handler must set both.
        requireView().findViewById<RelativeLayout>(R.id.layout_admin)?.setOnClickListener {
            requireView().findViewById<RadioButton>(R.id.radio_admin)?.isChecked = true
            requireView().findViewById<RadioButton>(R.id.radio_member)?.isChecked = false
        }

        requireView().findViewById<RelativeLayout>(R.id.layout_member)?.setOnClickListener {
            requireView().findViewById<RadioButton>(R.id.radio_member)?.isChecked = true
            requireView().findViewById<RadioButton>(R.id.radio_admin)?.isChecked = false
        }

        requireView().findViewById<AppCompatButton>(R.id.btn_continue)?.setOnClickListener {
            // Debounce: a click within TIME_CLICK of the previous accepted click is ignored. For
            // example, if TIME_CLICK is 1000 and 400 ms have passed, nothing happens. isAdded
            // skips clicks once the fragment is detached.
            if (SystemClock.elapsedRealtime() - lastClickTime >= TIME_CLICK && isAdded) {
                lastClickTime = SystemClock.elapsedRealtime()

                // Admin with an invitation calls the update API, and admin without one calls the
                // send API. Member with an invitation sets the role to MEMBER and then opens
                // device selection. Member without one opens device selection with the user JSON.
                if (requireView().findViewById<RadioButton>(R.id.radio_admin).isChecked) {
                    if (mInviteData != null) {
                        updateInviteRoleAdmin()
                    } else {
                        inviteRoleAdmin()
                    }
                } else {
                    if (mInviteData != null) {
                        // The role is written onto the InviteeData object itself before it is
                        // handed to the next screen, so that screen receives the member role.
                        mInviteData!!.invitation!!.role = "MEMBER"
                        updateInviteRoleMember()
                    } else {
                        inviteRoleMember()
                    }
                }
            }
        }

        // Clicking a radio directly keeps the other one at the inverse state, matching the row
        // handlers above.
        requireView().findViewById<RadioButton>(R.id.radio_admin)?.setOnClickListener {
            requireView().findViewById<RadioButton>(R.id.radio_member)?.isChecked =
                !requireView().findViewById<RadioButton>(R.id.radio_admin).isChecked
        }
        requireView().findViewById<RadioButton>(R.id.radio_member)?.setOnClickListener {
            requireView().findViewById<RadioButton>(R.id.radio_admin)?.isChecked =
                !requireView().findViewById<RadioButton>(R.id.radio_member).isChecked
        }
    }

    override fun getDarkMode(): Boolean {
        return true
    }

    /*---------------------------------------------------
    Private Methods
    ---------------------------------------------------*/

    private fun updateInviteRoleMember() {
        // In edit mode, passes the existing invitation to the device chooser, where the member's
        // allowed devices are picked instead of being sent empty.
        FragmentUtils.addFragment(
            requireFragmentManager(),
            NewChooseDeviceInvitationFragment.newInstance(mHomeToken!!, inviteData = mInviteData),
            com.mukesh.R.id.content,
            true
        )
    }

    private fun updateInviteRoleAdmin() {
        // Unlike a new invitation, no owner is set; the invitee id comes from the existing
        // invitation, and the access lists are replaced with empty ones.
        val id = mInviteData!!.invitation!!.id
        val request = InviteRequest(
            allowedDevices = ArrayList(),
            allowedAreas = ArrayList(),
            allowedScenes = ArrayList(),
            area = mHomeToken!!,
            invitee = mInviteData!!.invitee!!.id,
            role = "ADMIN"
        )
        updateInvitationPeople(id, request)
    }

    private fun inviteRoleAdmin() {
        // The sender id is the "sub" claim of the stored access token, and it is sent as the
        // invitation owner.
        val at = AppTokenManager.getInstance().getAccessTokenOnly(context)
        val jwt = JWT(at)
        val claim = jwt.getClaim("sub")
        val senderId = claim.asString()

        val request = InviteRequest(
            allowedDevices = ArrayList(),
            allowedAreas = ArrayList(),
            allowedScenes = ArrayList(),
            area = mHomeToken!!,
            invitee = mUserData!!.id,
            owner = senderId,
            role = "ADMIN"
        )

        sendInvitationPeople(request)
    }

    private fun inviteRoleMember() {
        // Forwards the raw user JSON and no InviteeData, so the next screen starts a new
        // invitation.
        FragmentUtils.addFragment(
            requireFragmentManager(),
            NewChooseDeviceInvitationFragment.newInstance(mHomeToken!!, mUserInfo!!),
            com.mukesh.R.id.content,
            true
        )
    }

    /*---------------------------------------------------
    Api Methods
    ---------------------------------------------------*/
    fun sendInvitationPeople(inviteRequest: InviteRequest) {
        // Skips the call once the fragment is destroyed or detached, because requireActivity and
        // the dialogs below need both. A retry after a token refresh passes through this check
        // again.
        if (isDestroyed || context == null || activity == null) return

        // This dialog is dismissed in success, error and failure. A retry after refresh re-enters
        // this method and shows it again.
        showProcessDialog()
        val strAuthorization = AppTokenManager.getInstance().getAccessToken(context)
        val apiService = ApiUtils.getInvitationService()
        val call = apiService.sendInvitationPeople(strAuthorization, inviteRequest)
        ApiCallListener.callApi(
            requireActivity(),
            call,
            API_NAME_SEND_INVITATION,
            object : ApiResponseListener<BaseResponse<Any>> {
                // After a token refresh, the same request is sent again by calling this method
                // recursively with the captured inviteRequest.
                override fun refreshTokenCompleted(strApiName: String) {
                    if (API_NAME_SEND_INVITATION == strApiName) {
                        sendInvitationPeople(inviteRequest)
                    }
                }

                override fun success(strApiName: String, response: BaseResponse<Any>) {
                    dismissProcessDialog()
                    // The progress dialog is dismissed first, so it never stays on screen even if
                    // the fragment has been detached meanwhile.
                    if (context == null) return
                    val dialog = AcceptDialog.newInstance(
                        getString(R.string.successfull),
                        getString(R.string.invite_message_successful),
                        getString(R.string.close)
                    )
                    // On confirm, listeners are told through EventBus that an invitation
                    // succeeded. The back stack is then popped once directly and backFragment(1)
                    // steps back once more.
                    dialog.setConfirmListener {
                        dialog.dismiss()
                        val msg = Message()
                        msg.what = ParamsConstant.INVITATION_SUCCESS
                        EventBus.getDefault().post(msg)
                        fragmentManager!!.popBackStackImmediate()
                        backFragment(1)
                    }
                    // Non-cancelable, so only the confirm button closes it, which guarantees the
                    // event is posted and the navigation runs.
                    dialog.isCancelable = false
                    dialog.show(fragmentManager!!, "")
                }

                // Error and failure are handled the same way: the dialog is dismissed and the
                // given text is shown.
                override fun error(strApiName: String, error: String) {
                    dismissProcessDialog()
                    showError(error)
                }

                override fun failure(strApiName: String, message: String) {
                    dismissProcessDialog()
                    showError(message)
                }
            })
    }

    /**
     * Same flow as sendInvitationPeople but addressed to invitationId, with its own API name for
     * the refresh retry and a different success message.
     */
    fun updateInvitationPeople(invitationId: String, inviteRequest: InviteRequest) {
        if (isDestroyed || context == null || activity == null) return

        showProcessDialog()
        val strAuthorization = AppTokenManager.getInstance().getAccessToken(context)
        val apiService = ApiUtils.getInvitationService()
        val call = apiService.updateInvitation(strAuthorization, invitationId, inviteRequest)
        ApiCallListener.callApi(
            requireActivity(),
            call,
            API_NAME_UPDATE_INVITATION,
            object : ApiResponseListener<BaseResponse<Any>> {
                override fun refreshTokenCompleted(strApiName: String) {
                    if (API_NAME_UPDATE_INVITATION == strApiName) {
                        updateInvitationPeople(invitationId, inviteRequest)
                    }
                }

                override fun success(strApiName: String, response: BaseResponse<Any>) {
                    dismissProcessDialog()
                    if (context == null) return
                    val dialog = AcceptDialog.newInstance(
                        getString(R.string.successfull),
                        getString(R.string.edit_invite_message_successful),
                        getString(R.string.close)
                    )
                    dialog.setConfirmListener {
                        dialog.dismiss()
                        val msg = Message()
                        msg.what = ParamsConstant.INVITATION_SUCCESS
                        EventBus.getDefault().post(msg)
                        // Unlike the send path, only backFragment(1) runs here, with no direct
                        // popBackStackImmediate first.
                        backFragment(1)
                    }
                    dialog.isCancelable = false
                    dialog.show(fragmentManager!!, "")
                }

                override fun error(strApiName: String, error: String) {
                    dismissProcessDialog()
                    showError(error)
                }

                override fun failure(strApiName: String, message: String) {
                    dismissProcessDialog()
                    showError(message)
                }
            })
    }
}
