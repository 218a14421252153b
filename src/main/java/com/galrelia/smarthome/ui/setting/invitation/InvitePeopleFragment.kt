/*
 * Shows the people linked to one home, split into accepted members and pending invitations, and
 * lets the user open a member, remove one, or start a new invitation by scanning a QR code. The
 * home token comes in the arguments, is read in onCreateView and is sent with every list request
 * and to every screen opened from here. onViewCreated builds two adapters over the two lists and
 * then loads the list from the server. The list is loaded again on refresh, on an
 * accepted-invitation notification and on an invitation-success message. Deletes edit the local
 * lists in place, while the QR path runs scan, decode, account lookup and duplicate checks, then
 * opens the add-member screen.
 */
package com.galrelia.smarthome.ui.setting.invitation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.event.notification.MsgNotification
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.invitation.InviteeData
import com.galrelia.smarthome.service.model.invitation.InviteeDataResponse
import com.galrelia.smarthome.service.model.invitation.UserDataInfo
import com.galrelia.smarthome.service.model.invitation.UserInvite
import com.galrelia.smarthome.ui.barcodescanner.QRCodeScannerActivity
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import java.nio.charset.StandardCharsets
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements View.OnClickListener so the back button and the QR image share one onClick.
 */
class InvitePeopleFragment : BaseFragment(), View.OnClickListener {
    /**
     * Adapters are created in setupListViewInvite and set to null in onDestroyView; every use goes
     * through ?. so a response that arrives after the view is gone does not touch them.
     */
    private var mWaitingPeopleAdapter: InvitationPeopleAdapter? = null
    private var mConfirmPeopleAdapter: InvitationPeopleAdapter? = null
    /**
     * Invitees whose status is ACCEPTED; replaced by a new list on each load and edited in place
     * by deletes. Positions from the confirmed adapter index into this list.
     */
    var mListConfirmed: MutableList<InviteeData> = java.util.ArrayList()
    /**
     * Invitees whose status is PENDING, kept the same way as mListConfirmed and indexed by the
     * waiting adapter's positions.
     */
    var mListWaiting: MutableList<InviteeData> = java.util.ArrayList()
    /**
     * Null when the fragment has no arguments, empty when the arguments lack the key; passed with
     * !! to the screens opened from here.
     */
    var mHomeToken: String? = null
    override fun getDarkMode(): Boolean {
        return false
    }

    /**
     * Empties both lists when the fragment itself is destroyed, after its view is already gone.
     */
    override fun onDestroy() {
        mListConfirmed.clear()
        mListWaiting.clear()
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // getString with a default gives an empty token, not null, when the key is missing.
        if (arguments != null) {
            mHomeToken = requireArguments().getString("home_token", "")
        }
        return inflater.inflate(R.layout.fragment_invite_people, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        // Returning true consumes every touch that reaches the root view, so touches that hit no
        // child stop here.
        view.setOnTouchListener { _: View?, _: MotionEvent? -> true }
        val titlePage = getString(R.string.home_invite_people)
        setTitle(view, titlePage)
        val btnBack = requireView().findViewById<AppCompatImageButton>(R.id.btn_back)
        btnBack.setOnClickListener(this)
        val imageQRCode = requireView().findViewById<AppCompatImageView>(R.id.qr_code_image)
        imageQRCode.setOnClickListener(this)
        // The adapters must exist before the first load, because the success handler only hands
        // lists to adapters that are already set.
        setupListViewInvite()
        getListInvitation()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> backFragment(1)
            R.id.qr_code_image -> {
                val intent = Intent(context, QRCodeScannerActivity::class.java)
                // The scan result comes back in onActivityResult under REQUEST_QR_CODE_MEMBER.
                startActivityForResult(intent, REQUEST_QR_CODE_MEMBER)
            }
        }
    }

    /**
     * Runs on whichever thread posts the notification; only the InvitationAccepted type reloads
     * the list, and a null or empty type is ignored.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(data: MsgNotification) {
        if (!TextUtils.isEmpty(data.type)) {
            if ("InvitationAccepted" == data.type) {
                getListInvitation()
            }
        }
    }

    /**
     * Delivered on the main thread; a null message or any what other than INVITATION_SUCCESS is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: Message?) {
        if (event != null) {
            if (ParamsConstant.INVITATION_SUCCESS == event.what) {
                Log.d(TAG, getString(R.string.invite_message_successful))
                getListInvitation()
            }
        }
    }

    /**
     * Deletes one invitation on the server with the current access token and, on success, drops
     * the matching entry from the list chosen by isDeleteConfirmed. Returns at once if the
     * fragment is destroyed.
     */
    private fun deleteInvitation(isDeleteConfirmed: Boolean, invitationId: String, position: Int) {
        if (isDestroyed) {
            return
        }
        // The progress dialog is created lazily by the first request that needs it.
        if (progressDialog == null) initProgressDialog()
        showProcessDialog()
        val token = AppTokenManager.getInstance().getAccessToken(context)
        val deleteCall = ApiUtils.getInvitationService().deleteInvitation(token, invitationId)
        ApiCallListener.callApi<BaseResponse<Any>?>(
            activity,
            deleteCall,
            API_NAME_DELETE_INVITATION_PEOPLE,
            object : ApiResponseListener<BaseResponse<Any>?> {
                // After the access token is refreshed the same delete is sent again with the same
                // arguments; the API name check keeps refreshes for other calls from triggering
                // it.
                override fun refreshTokenCompleted(strApiName: String?) {
                    if (API_NAME_DELETE_INVITATION_PEOPLE == strApiName) {
                        deleteInvitation(isDeleteConfirmed, invitationId, position)
                    }
                }

                // The item is removed locally by its invitation id, instead of reloading from the
                // server. A null or unsuccessful response changes nothing and shows no message.
                override fun success(strApiName: String, response: BaseResponse<Any>?) {
                    dismissProcessDialog()
                    if (response != null && response.isSuccess) {
                        if (isDeleteConfirmed) {
                            // Removing by id rather than by position stays correct even if the
                            // list was reloaded while the call was in flight.
                            mListConfirmed.removeAll { it.invitation.id == invitationId }
                            mConfirmPeopleAdapter?.notifyDataSetChanged()
                        } else {
                            mListWaiting.removeAll { it.invitation.id == invitationId }
                            mWaitingPeopleAdapter?.notifyDataSetChanged()
                        }
                        // view is checked because updateViewVisibility calls requireView, which
                        // throws once the view has been destroyed.
                        if (mListConfirmed.isEmpty() && mListWaiting.isEmpty() && view != null) {
                            updateViewVisibility(false)
                        }
                    }
                }

                // Both error and failure close the dialog and show the text passed in; the lists
                // are left as they were.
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
     * Dropping the adapters here stops later callbacks from updating adapters whose RecyclerViews
     * no longer exist.
     */
    override fun onDestroyView() {
        mWaitingPeopleAdapter = null
        mConfirmPeopleAdapter = null
        dismissProcessDialog()
        super.onDestroyView()
    }

    /**
     * A refresh from the base fragment reloads the whole list from the server.
     */
    override fun onRefresh() {
        super.onRefresh()
        getListInvitation()
    }

    /**
     * Loads every invitation of the home and splits it by status. Example: three entries with
     * statuses ACCEPTED, PENDING and ACCEPTED give two confirmed and one waiting; an entry with
     * any other status lands in neither list.
     */
    private fun getListInvitation() {
        if (isDestroyed) {
            return
        }
        if (progressDialog == null) initProgressDialog()
        showProcessDialog()
        val token = AppTokenManager.getInstance().getAccessToken(context)
        val callApiListOfInvitationOfHome =
            ApiUtils.getInvitationService().getInvitationPeople(token, mHomeToken)
        ApiCallListener.callApi(
            activity,
            callApiListOfInvitationOfHome,
            API_NAME_GET_INVITATION_PEOPLE,
            object : ApiResponseListener<InviteeDataResponse> {
                // Sends the list request again once the access token has been refreshed.
                override fun refreshTokenCompleted(strApiName: String?) {
                    if (API_NAME_GET_INVITATION_PEOPLE == strApiName) {
                        getListInvitation()
                    }
                }

                override fun success(strApiName: String, response: InviteeDataResponse) {
                    dismissProcessDialog()
                    // An unsuccessful response, null data or an empty array all show the no-member
                    // text and leave the old lists and adapters untouched.
                    if (response.isSuccess && response.data != null && response.data.isNotEmpty()) {
                        updateViewVisibility(true)

                        // Get list confirmed / waiting people
                        val listInvitations = response.data
                        if (listInvitations.isNotEmpty()) {
                            // Each load builds new lists, so the adapters are handed the new
                            // references below rather than just notified.
                            mListConfirmed = listInvitations
                                .filter { "ACCEPTED" == it.invitation.status }
                                .toMutableList()
                            mListWaiting = listInvitations
                                .filter { "PENDING" == it.invitation.status }
                                .toMutableList()
                        }

                        // Gone 2 list if empty data
                        if (mListConfirmed.isEmpty() && mListWaiting.isEmpty()) {
                            updateViewVisibility(false)
                            return  // Not update list
                        }
                        // Reached only when at least one entry is ACCEPTED or PENDING; each
                        // adapter receives its own list, even when that one is empty.
                        mConfirmPeopleAdapter?.setInviteList(mListConfirmed)
                        mWaitingPeopleAdapter?.setInviteList(mListWaiting)
                    } else {
                        updateViewVisibility(false)
                    }
                }

                // Errors keep the current lists on screen and only show the message.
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
     * Creates the two adapters with listeners that differ only in which list they index, the
     * dialog texts and the first argument to deleteInvitation, then binds them to the two
     * RecyclerViews.
     */
    private fun setupListViewInvite() {
        mConfirmPeopleAdapter = InvitationPeopleAdapter(
            context,
            object : InvitationPeopleAdapter.OnItemClickListener {
                override fun onItemClicked(position: Int) {
                    // A click less than TIME_CLICK milliseconds after the previous one is dropped;
                    // lastClickTime is also used by the waiting list's listener, so a quick click
                    // on either list blocks the other too.
                    if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
                        return
                    }
                    lastClickTime = SystemClock.elapsedRealtime()
                    // Guards against stale positions: with an empty list size - 1 is -1, so every
                    // position is rejected; with three entries only 0 to 2 pass.
                    if (position < 0 || position > mListConfirmed.size - 1) return
                    var fragment: Fragment? = null
                    try {
                        // Admins go to the device-choice screen, others to the role screen; both
                        // get the home token, null and the tapped invitee.
                        fragment = if (isAdmin) NewChooseDeviceInvitationFragment.Companion.newInstance(
                            mHomeToken!!,
                            null,
                            mListConfirmed.get(position)
                        ) else RoleChooseFragment.Companion.newInstance(
                            mHomeToken!!,
                            null,
                            mListConfirmed.get(position)
                        )
                        FragmentUtils.addFragment(
                            fragmentManager!!,
                            fragment,
                            com.mukesh.R.id.content,
                            true,
                            false,
                            null,
                            true
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // Asks for confirmation first; the position is checked again on confirm because
                // the list may have changed while the dialog was open.
                override fun onRemoveMember(position: Int) {
                    val dialogConfirm = ChooseDialog.newInstance(
                        getString(R.string.delete_people),
                        getString(R.string.delete_people_msg)
                    )
                    dialogConfirm.setOnConfirmListener(object :
                        ChooseDialog.OnConfirmListener {
                        override fun onConfirmed() {
                            dialogConfirm.dismiss()
                            if (position < 0 || position > mListConfirmed.size - 1) return
                            val invitee = mListConfirmed.get(position)
                            // true makes the success handler edit mListConfirmed and its adapter.
                            deleteInvitation(true, invitee.invitation.id, position)
                        }

                        override fun onCancel() {
                            dialogConfirm.dismiss()
                        }
                    })
                    dialogConfirm
                        .show(fragmentManager!!, "DeleteConfirmedUser")
                }
            })
        mWaitingPeopleAdapter = InvitationPeopleAdapter(
            context,
            object : InvitationPeopleAdapter.OnItemClickListener {
                // Same debounce, bounds check and screen choice as the confirmed list, indexing
                // mListWaiting instead.
                override fun onItemClicked(position: Int) {
                    if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
                        return
                    }
                    lastClickTime = SystemClock.elapsedRealtime()
                    if (position < 0 || position > mListWaiting.size - 1) return
                    var fragment: Fragment? = null
                    try {
                        fragment = if (isAdmin) NewChooseDeviceInvitationFragment.Companion.newInstance(
                            mHomeToken!!,
                            null,
                            mListWaiting.get(position)
                        ) else RoleChooseFragment.Companion.newInstance(
                            mHomeToken!!,
                            null,
                            mListWaiting.get(position)
                        )
                        FragmentUtils.addFragment(
                            fragmentManager!!,
                            fragment,
                            com.mukesh.R.id.content,
                            true,
                            false,
                            null,
                            true
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // Cancelling a pending invitation uses its own dialog texts and passes false so
                // mListWaiting is edited.
                override fun onRemoveMember(position: Int) {
                    val dialogConfirm = ChooseDialog.newInstance(
                        getString(R.string.cancel_invitation),
                        getString(R.string.cancel_invitation_msg)
                    )
                    dialogConfirm.setOnConfirmListener(object :
                        ChooseDialog.OnConfirmListener {
                        override fun onConfirmed() {
                            dialogConfirm.dismiss()
                            if (position < 0 || position > mListWaiting.size - 1) return
                            val invitee = mListWaiting.get(position)
                            deleteInvitation(false, invitee.invitation.id, position)
                        }

                        override fun onCancel() {
                            dialogConfirm.dismiss()
                        }
                    })
                    dialogConfirm.show(fragmentManager!!, "RemoveInvitation")
                }
            })
        // Each RecyclerView needs its own layout manager; one instance cannot be attached to two
        // views.
        val layoutManager1 =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        val layoutManager2 =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.confirm_list)?.layoutManager = layoutManager1
        requireView().findViewById<RecyclerView>(R.id.confirm_list)?.adapter =
            mConfirmPeopleAdapter
        requireView().findViewById<RecyclerView>(R.id.waiting_list)?.layoutManager = layoutManager2
        requireView().findViewById<RecyclerView>(R.id.waiting_list)?.adapter =
            mWaitingPeopleAdapter
        // Nested scrolling is turned off on both lists, so neither passes its scrolls to a
        // nested-scrolling parent.
        requireView().findViewById<RecyclerView>(R.id.confirm_list)?.setNestedScrollingEnabled(false)
        requireView().findViewById<RecyclerView>(R.id.waiting_list)?.setNestedScrollingEnabled(false)
    }

    /**
     * Toggles between the member block and the no-member text, which are always set opposite. Uses
     * requireView, so it must only run while the view exists.
     */
    private fun updateViewVisibility(hasMember: Boolean) {
        val layoutMember = requireView().findViewById<LinearLayout>(R.id.layout_member)
        val txtNoMember = requireView().findViewById<TextView>(R.id.text_no_member)
        if (hasMember) {
            layoutMember?.visibility = View.VISIBLE
            txtNoMember?.visibility = View.GONE
        } else {
            layoutMember?.visibility = View.GONE
            txtNoMember?.visibility = View.VISIBLE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles only a successful scan for REQUEST_QR_CODE_MEMBER; a cancelled scan or a missing
        // or empty qr_code_result does nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_QR_CODE_MEMBER) {
            val resultQRCode = data?.getStringExtra("qr_code_result")
            if (!resultQRCode.isNullOrEmpty()) {
                LogUtils.d("$TAG result QR code: $resultQRCode")
                var userInfo = ""
                try {
                    // The QR text is read as Base64 of UTF-8 text; invalid Base64 throws, is
                    // caught, and leaves userInfo empty so the not-found alert is shown.
                    val resultData = Base64.decode(resultQRCode, Base64.DEFAULT)
                    userInfo = String(resultData, StandardCharsets.UTF_8)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                LogUtils.d("$TAG userInfo: $userInfo")
                if (userInfo.isNotEmpty()) {
                    getAccountInfoByUserId(userInfo)
                } else {
                    AppUtils.showAlertMsg(
                        context, getString(R.string.notification),
                        getString(R.string.could_not_find_person)
                    )
                }
            }
        }
    }

    /**
     * Checks the looked-up account before opening the add-member screen: a null account, a
     * username equal to the stored customer token, or a username already in the waiting or
     * confirmed list each show an alert and stop.
     */
    private fun handleInviteMember(userData: UserDataInfo?) {
        if (userData != null) {
            if (AppTokenManager.getInstance()
                    .getCustomerToken(context) == userData.username
            ) {
                AppUtils.showAlertMsg(
                    context, getString(R.string.notification),
                    getString(R.string.could_not_invite_yourself)
                )
                return
            }
            if (mListWaiting.isNotEmpty()) {
                // Entries with a null invitee are skipped in the match.
                val listWaiting = mListWaiting
                    .filter { it.invitee != null && userData.username == it.invitee.username }
                if (listWaiting.isNotEmpty()) {
                    AppUtils.showAlertMsg(
                        context, getString(R.string.notification),
                        getString(R.string.could_not_invite_member_exist_waiting)
                    )
                    return
                }
            }
            if (mListConfirmed.isNotEmpty()) {
                val listWaiting = mListConfirmed
                    .filter { it.invitee != null && userData.username == it.invitee.username }
                if (listWaiting.isNotEmpty()) {
                    AppUtils.showAlertMsg(
                        context, getString(R.string.notification),
                        getString(R.string.could_not_invite_member_exists)
                    )
                    return
                }
            }
            // The account is passed on as JSON text, since the add-member screen takes it as a
            // string.
            val userInfo = mGson.toJson(userData)
            // The add-member screen is added after a 500 ms delay, posted on a Handler bound to
            // the current thread's looper.
            Handler().postDelayed({
                val fragment = AddMemberFragment
                    .newInstance(mHomeToken!!, userInfo)
                FragmentUtils.addFragment(
                    requireFragmentManager(),
                    fragment,
                    com.mukesh.R.id.content,
                    true,
                    false,
                    null,
                    true
                )
            }, 500)
        } else {
            AppUtils.showAlertMsg(
                context, getString(R.string.notification),
                getString(R.string.could_not_find_person)
            )
        }
    }

    /**
     * Turns the decoded QR text into a user id and fetches that account. The text must be JSON
     * whose sub field holds the id; a parse error or empty sub shows the not-found alert, while
     * JSON that parses to null returns without any message.
     */
    private fun getAccountInfoByUserId(userInvite: String) {
        var userId = ""
        try {
            val invitation = mGson.fromJson(userInvite, UserInvite::class.java) ?: return
            userId = invitation.sub
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (userId.isEmpty()) {
            AppUtils.showAlertMsg(
                context, getString(R.string.notification),
                getString(R.string.could_not_find_person)
            )
            return
        }
        val token = AppTokenManager.getInstance().getAccessToken(context)
        val callApi = ApiUtils.getUserServiceOauth2().getAccountInfoById(token, userId)
        showProcessDialog(false)
        ApiCallListener.callApi(
            activity,
            callApi,
            API_NAME_GET_ACCOUNT_INFO_BY_ID,
            object : ApiResponseListener<UserDataInfo> {
                // Repeats the lookup with the same QR text after a token refresh.
                override fun refreshTokenCompleted(strApiName: String?) {
                    if (API_NAME_GET_ACCOUNT_INFO_BY_ID == strApiName) {
                        getAccountInfoByUserId(userInvite)
                    }
                }

                // The dialog is closed before the account goes through the duplicate checks in
                // handleInviteMember.
                override fun success(strApiName: String, response: UserDataInfo) {
                    dismissProcessDialog()
                    handleInviteMember(response)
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

    /**
     * The API names tag each call so refreshTokenCompleted can tell which request to resend;
     * REQUEST_QR_CODE_MEMBER ties the scan result back to the request made in onClick.
     */
    companion object {
        private const val TAG = "InvitePeopleFragment"
        private const val API_NAME_GET_INVITATION_PEOPLE = "GetInvitationPeople"
        private const val API_NAME_DELETE_INVITATION_PEOPLE = "DeleteInvitationPeople"
        private const val API_NAME_GET_ACCOUNT_INFO_BY_ID = "get_account_info_by_id"
        private const val REQUEST_QR_CODE_MEMBER = 491
        /**
         * The key home_token must match the one read in onCreateView.
         */
        fun newInstance(homeToken: String): Fragment {
            val fragment = InvitePeopleFragment()
            val bundle = Bundle()
            bundle.putString("home_token", homeToken)
            fragment.arguments = bundle
            return fragment
        }
    }
}
