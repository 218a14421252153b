/*
 * Shows an invitation to join an area and lets the user accept it or leave. Arguments supply
 * either an InviteeData or a NotificationModel, and onViewCreated builds the message text from the
 * owner's name, the area and the role. Accepting sends the invitation id and the access token to
 * the invitation service. A successful reply opens a dialog whose confirmation posts
 * INVITATION_ACCEPTED on the default EventBus and then leaves the screen. Every exit pops the back
 * stack when a notification model is set and the host is DashboardActivity, and otherwise calls
 * backFragment(1).
 */
package com.galrelia.smarthome.ui.setting.invitation

import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.invitation.InviteeData
import com.galrelia.smarthome.service.model.invitation.NotificationModel
import com.galrelia.smarthome.ui.dashboard.DashboardActivity
import com.galrelia.smarthome.ui.dialog.AcceptDialog
import com.galrelia.smarthome.utils.AppTokenManager
import org.greenrobot.eventbus.EventBus

class InvitationAcceptFragment : BaseFragment() {
    /**
     * Set only when the screen opens from a notification; being non-null picks the back-stack exit
     * route.
     */
    var mNotificationModel: NotificationModel? = null
    /**
     * When present, this takes priority over the notification model for both the message and the
     * invitation id.
     */
    private var mInviteeData: InviteeData? = null
    override fun onCreate (savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initProgressDialog()
    }

    override fun onCreateView (inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Each newInstance factory stores only one of the two keys, so normally just one field is
        // filled here.
        if (arguments != null) {
            if (requireArguments().containsKey(KEY_INVITATION)) {
                mInviteeData = requireArguments().getSerializable(KEY_INVITATION) as InviteeData?
            }
            if (requireArguments().containsKey(KEY_NOTIFICATION_MODEL)) {
                mNotificationModel =
                    requireArguments().getSerializable(KEY_NOTIFICATION_MODEL) as NotificationModel?
            }
        }
        return inflater.inflate(R.layout.fragment_accept_invitation, container, false)
    }

    override fun onViewCreated (view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        // Returning true consumes every touch on the root view, so touches on empty parts of this
        // screen are not passed on to views behind it.
        view.setOnTouchListener (object : View.OnTouchListener {
            override fun onTouch (v: View?, event: MotionEvent?): Boolean {
                return true
            }
        })
        val title = getString(R.string.invitation)
        setTitle(view, title)

        // Nullable because the username fallback below may be null.
        var strName: String? = ""
        var strArea = ""
        var strPermissions = ""
        if (null != mInviteeData) {
            // The space is added only when both parts exist, so "Ann" and "Lee" give "Ann Lee",
            // while "" and "Lee" give "Lee" with no leading space.
            strName = if (TextUtils.isEmpty(mInviteeData!!.owner?.firstName)) "" else mInviteeData!!.owner!!.firstName
            if (!TextUtils.isEmpty(strName) && !TextUtils.isEmpty(mInviteeData!!.owner?.lastName)) {
                strName += " "
            }
            strName = if (TextUtils.isEmpty(mInviteeData!!.owner?.lastName)) strName else strName + mInviteeData!!.owner?.lastName
            // If first and last name are both empty or blank, the owner's username is shown
            // instead. For example, "" and "" give "", which is empty.
            if (TextUtils.isEmpty(strName!!.trim())) {
                strName = mInviteeData!!.owner?.username
            }

            // If invitation or areaName is null, Kotlin's toString on a null value yields the text
            // "null".
            strArea = mInviteeData!!.invitation?.areaName.toString()
            strPermissions = mInviteeData!!.invitation?.role.toString()
        } else if (null != mNotificationModel) {
            // Null parts become "" before the trim, so null and "Lee" give " Lee", which trims to
            // "Lee".
            strName = ((mNotificationModel!!.ownerFirstName ?: "") + " " + (mNotificationModel!!.ownerLastName ?: "")).trim()
            if (TextUtils.isEmpty(strName!!.trim())) {
                strName = mNotificationModel!!.ownerUsername
            }
            strArea = mNotificationModel!!.areaName.toString()
            // If the role is null, strPermissions stays "", and the check below then shows the
            // member label.
            if (null != mNotificationModel!!.invitationRole)
                strPermissions = mNotificationModel!!.invitationRole.toString()
        }

        // Only "admin", in any letter case, maps to the admin label; every other value, including
        // an empty one, shows member.
        if (strPermissions!!.equals("admin", ignoreCase = true)) {
            strPermissions = getString(R.string.admin)
        } else strPermissions = getString(R.string.member)

        val invite_message: TextView = requireView().findViewById(R.id.invite_message)
        // The format string gets its arguments in this order: name, area, role.
        invite_message.text = getString(R.string.invite_message, strName, strArea, strPermissions)
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back).setOnClickListener (object : View.OnClickListener {
            override fun onClick (v: View) {
                // Back, skip and the post-accept confirm all use this same exit choice, so a
                // change to one should be made in all three.
                if (mNotificationModel != null && activity is DashboardActivity) {
                    requireFragmentManager().popBackStack()
                } else {
                    backFragment(1)
                }
            }
        })
        requireView().findViewById<AppCompatButton>(R.id.btn_accept).setOnClickListener (object : View.OnClickListener {
            override fun onClick (v: View) {
                acceptInvitation()
            }
        })
        // Skip leaves the screen without sending anything to the server.
        requireView().findViewById<TextView>(R.id.btn_skip).setOnClickListener (object : View.OnClickListener {
            override fun onClick (v: View) {
                if (mNotificationModel != null && activity is DashboardActivity) {
                    requireFragmentManager().popBackStack()
                } else {
                    backFragment(1)
                }
            }
        })
    }

    /**
     * This screen always reports true to BaseFragment's dark mode query.
     */
    protected override fun getDarkMode(): Boolean
        = true

    fun acceptInvitation() {
        // This guard also covers the retry from refreshTokenCompleted, which can arrive after the
        // fragment is gone.
        if (isDestroyed) return
        showProcessDialog()
        val sessionToken = AppTokenManager.getInstance().getAccessToken(context)
        var invitation_id: String = ""
        // Invitee data is checked first, and invitation!! throws if its invitation is null; if
        // neither source is set, the id stays "".
        if (mInviteeData != null) invitation_id = mInviteeData!!.invitation!!.id else if (mNotificationModel != null) invitation_id =
            mNotificationModel!!.inviteId.toString()
        val restApiService = ApiUtils.getInvitationService()
        val call = restApiService.acceptInvitationPeople(sessionToken, invitation_id)
        // The API name passed here is what refreshTokenCompleted compares to decide whether to
        // retry.
        ApiCallListener.callApi(activity, call, API_NAME_ACCEPT_INVITATION_MESSAGE, object :
                ApiResponseListener<BaseResponse<Any?>?> {
            override fun success (strApiName: String?, response: BaseResponse<Any?>?) {
                dismissProcessDialog()
                // If isSuccess is false, the progress dialog closes and nothing else is shown to
                // the user.
                if (response!!.isSuccess) {
                    val acceptDialog: AcceptDialog = AcceptDialog.newInstance(
                        context?.getString(R.string.successfull),
                        context?.getString(R.string.msg_accept_invite),
                        context?.getString(R.string.close)
                    )
                    acceptDialog.setConfirmListener(object : AcceptDialog.DialogConfirmListener {
                        override fun onConfirmed() {
                            // The event is posted only after the user confirms the success dialog,
                            // not at the moment the server replies.
                            EventBus.getDefault().post(Message().apply { what = ParamsConstant.INVITATION_ACCEPTED })
                            if (mNotificationModel != null && activity is DashboardActivity) {
                                requireFragmentManager().popBackStack()
                            } else {
                                backFragment(1)
                            }
                        }
                    })
                    // Because the dialog cannot be cancelled, back presses and outside taps do not
                    // close it, so leaving goes through the confirm listener.
                    acceptDialog.setCancelable(false)
                    acceptDialog.show(requireFragmentManager(), "Accept")
                }
            }

            override fun error (strApiName: String?, error: String?) {
                dismissProcessDialog()
                showError(error.orEmpty())
            }

            override fun failure (strApiName: String?, message: String?) {
                dismissProcessDialog()
                showError(message.orEmpty())
            }

            override fun refreshTokenCompleted (strApiName: String?) {
                // This re-runs the whole accept flow, including a new progress dialog and a new
                // token read, once the token refresh finishes.
                if (API_NAME_ACCEPT_INVITATION_MESSAGE == strApiName) acceptInvitation()
            }
        })
    }

    companion object {
        /**
         * Despite its name, this key holds the whole serialized InviteeData, not just an id.
         */
        private const val KEY_INVITATION = "invitation_id"
        private const val KEY_NOTIFICATION_MODEL = "notification_model"
        private const val API_NAME_ACCEPT_INVITATION_MESSAGE = "AcceptInvitationMessage"
        /**
         * The fragment receives its data only through these factories, because onCreateView reads
         * it back from the arguments bundle.
         */
        fun newInstance (invitationId: InviteeData): Fragment {
            val acceptInvitationFragment = InvitationAcceptFragment()
            val args = Bundle()
            args.putSerializable(KEY_INVITATION, invitationId)
            acceptInvitationFragment.setArguments(args)
            return acceptInvitationFragment
        }

        fun newInstance (model: NotificationModel): Fragment {
            val acceptInvitationFragment = InvitationAcceptFragment()
            val args = Bundle()
            args.putSerializable(KEY_NOTIFICATION_MODEL, model)
            acceptInvitationFragment.setArguments(args)
            return acceptInvitationFragment
        }
    }
}
