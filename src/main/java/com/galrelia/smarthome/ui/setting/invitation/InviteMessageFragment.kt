/*
 * Shows the signed-in user's invitations in a vertical list, lets the user reject one after a
 * confirmation dialog, and opens a detail screen when an item is tapped. onViewCreated wires the
 * back button, swipe-to-refresh and scroll handling, then calls getListInvitation, which reads the
 * user id from the access token, fetches the invitations and builds a new adapter over the
 * returned list. rejectInvitation calls the reject endpoint and, on success, removes the matching
 * entry from mListInvitation in place; the adapter reads from that same list. A pull to refresh or
 * an INVITATION_ACCEPTED event reloads the list. Each API path calls itself again when
 * refreshTokenCompleted reports its own API name.
 */
package com.galrelia.smarthome.ui.setting.invitation

import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.View.OnTouchListener
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.auth0.android.jwt.JWT
import com.mukesh.R as MukeshR
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.invitation.InviteeData
import com.galrelia.smarthome.service.model.invitation.InviteeDataResponse
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class InviteMessageFragment : BaseFragment(), OnClickListener, InvitationMessageAdapter.OnItemClickListener {

    private var mInvitationAdapter: InvitationMessageAdapter? = null
    /**
     * The adapter is built over this same list instance, so a removal here shows up in the adapter
     * after notifyDataSetChanged. A new load replaces the instance and builds a new adapter rather
     * than updating the old one.
     */
    private var mListInvitation: MutableList<InviteeData> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before onViewCreated, so it comes ahead of the first showProcessDialog call made by
        // the initial load.
        initProgressDialog()
    }

    override fun getDarkMode(): Boolean {
        return false
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_invitation_messages, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        // Returning true makes the root view consume every touch its children don't handle, so
        // touches don't reach the views behind this fragment.
        view.setOnTouchListener(OnTouchListener { _, _ -> true })

        //Setup title
        val title = getString(R.string.invitation_messages)
        setTitle(view, title)

        //Setup back button
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back).setOnClickListener(this@InviteMessageFragment)

        val lm = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        val listView = requireView().findViewById<RecyclerView>(R.id.list_invitations)
        listView.setLayoutManager(lm)

        //Setup swipe refresh custom view
        requireView().findViewById<RecyclerView>(R.id.list_invitations).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Enables the pull gesture only while the first item is visible. For example, once
            // scrolling makes item 3 the first visible row, refresh is disabled until the list is
            // back at item 0.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val firstVisibleItemPosition = lm.findFirstVisibleItemPosition()
                val swipeRefreshLayout = getSwipeLayout()
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.isEnabled = firstVisibleItemPosition == 0
                }
            }
        })
        val swipeRefreshLayout = view.findViewById<CustomSwipeToRefresh>(R.id.swipe_customer)
        setupSwipeRefresh(swipeRefreshLayout)

        //Get list invitation
        getListInvitation()
    }

    override fun onClick(v: View?) {
        val id = v?.id
        if (id == R.id.btn_back) {
            backFragment(1)
        }
    }

    private fun rejectInvitation(position: Int, invitationId: String) {
        // Also guards the retry made after a token refresh, which can arrive after the fragment is
        // gone.
        if (isDestroyed()) {
            return
        }
        showProcessDialog()
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        val service = ApiUtils.getInvitationService()
        val call = service.rejectInvitationPeople(accessToken, invitationId)
        ApiCallListener.callApi(
            activity, call, API_NAME_REJECT_INVITATION_MESSAGE,
            object : ApiResponseListener<BaseResponse<Any?>> {
                override fun refreshTokenCompleted(strApiName: String?) {
                    // The listener may report refreshes for other requests, so only a matching
                    // name repeats this call.
                    if (API_NAME_REJECT_INVITATION_MESSAGE == strApiName) {
                        rejectInvitation(position, invitationId)
                    }
                }

                override fun success(strApiName: String, response: BaseResponse<Any?>) {
                    dismissProcessDialog()
                    if (response.isSuccess) {
                        //Remove the item with the rejected invitation id
                        val index = mListInvitation.indexOfFirst { it.invitation?.id == invitationId }
                        if (index >= 0) mListInvitation.removeAt(index)

                        //Update adapter
                        mInvitationAdapter?.notifyDataSetChanged()

                        // If there's no invitation, show the no_invite view
                        if (mListInvitation.isEmpty() && view != null) {
                            updateViewVisibility(false)
                        }
                    }
                }

                override fun error(strApiName: String, error: String) {
                    dismissProcessDialog()
                    showError(error)
                }

                override fun failure(strApiName: String, message: String) {
                    dismissProcessDialog()
                    showError(message)
                }
            }
        )
    }

    /**
     * Called by the swipe layout set up in onViewCreated, and does the same full reload as the
     * first load.
     */
    override fun onRefresh() {
        getListInvitation()
    }

    private fun getListInvitation() {
        if (isDestroyed()) {
            return
        }
        showProcessDialog()
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        val accessTokenOnly = AppTokenManager.getInstance().getAccessTokenOnly(context)
        // The auth0 JWT constructor throws on a token it cannot decode. The "sub" claim becomes
        // the user id sent to the endpoint, and asString gives null if that claim is absent.
        val jwt = JWT(accessTokenOnly)
        val userId = jwt.getClaim("sub").asString()
        val service = ApiUtils.getInvitationService()
        val call = service.getInvitationMessages(accessToken, userId)
        ApiCallListener.callApi(
            activity,
            call,
            API_NAME_GET_INVITATION_MESSAGE,
            object : ApiResponseListener<InviteeDataResponse?> {
                override fun refreshTokenCompleted(strApiName: String?) {
                    if (API_NAME_GET_INVITATION_MESSAGE == strApiName) {
                        getListInvitation()
                    }
                }

                override fun success(strApiName: String, response: InviteeDataResponse?) {
                    val swipeRefreshLayout = getSwipeLayout()
                    // Every outcome (success, error and failure) stops the refresh spinner and
                    // dismisses the dialog, so neither is left showing.
                    swipeRefreshLayout?.isRefreshing = false
                    dismissProcessDialog()
                    if (response != null && response.isSuccess) {
                        // Only a successful response with a non-empty list shows the list. A null
                        // response, a failed response, null data or an empty list all fall through
                        // to the no-invitation view below. For example, a successful response with
                        // zero items shows the empty text.
                        if (response.data != null && response.data!!.isNotEmpty()) {
                            updateViewVisibility(true)
                            // Get data from response
                            mListInvitation = response.data!!

                            // Set data into adapter
                            mInvitationAdapter = InvitationMessageAdapter(
                                context,
                                mListInvitation,
                                this@InviteMessageFragment
                            )
                            val rvListInvitation =
                                requireView().findViewById<RecyclerView>(R.id.list_invitations)
                            rvListInvitation.setAdapter(mInvitationAdapter)
                            // Returning here skips the empty-state call that follows.
                            return
                        }
                    }

                    // No messages, show no_invite view
                    updateViewVisibility(false)
                }

                override fun error(strApiName: String, error: String) {
                    val swipeRefreshLayout = getSwipeLayout()
                    swipeRefreshLayout?.isRefreshing = false
                    dismissProcessDialog()
                    showError(error)
                }

                override fun failure(strApiName: String, message: String) {
                    val swipeRefreshLayout = getSwipeLayout()
                    swipeRefreshLayout?.isRefreshing = false
                    dismissProcessDialog()
                    showError(message)
                }
            })
    }

    override fun onRejectInvitation(position: Int) {
        // Rejection happens only after the user confirms; cancelling just closes the dialog.
        val rejectInvitationDialog: ChooseDialog = ChooseDialog.newInstance(
            getString(R.string.delete),
            getString(R.string.reject_invitation_msg)
        )
        rejectInvitationDialog.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
            override fun onConfirmed() {
                rejectInvitationDialog.dismiss()
                // The id is read at confirm time from the current list using the position. The !!
                // operators throw if the entry has no invitation or the invitation has no id.
                val invitationId = mListInvitation[position]
                    .invitation!!.id
                rejectInvitation(position, invitationId!!)
            }

            override fun onCancel() {
                rejectInvitationDialog.dismiss()
            }
        })

        rejectInvitationDialog.show(requireFragmentManager(), "RejectInvitation")
    }

    override fun onItemClicked(position: Int) {
        // Passes the whole InviteeData at that position to the accept screen. That screen is added
        // on top of this one, so this fragment and its list stay in place.
        FragmentUtils.addFragment(
            requireFragmentManager(),
            InvitationAcceptFragment.newInstance(mListInvitation[position]),
            MukeshR.id.content,
            true
        )
    }

    /**
     * Delivered on the main thread, so the reload can touch views. Any Message with a different
     * what value is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(message: Message?) {
        if (message != null && message.what == ParamsConstant.INVITATION_ACCEPTED) {
            getListInvitation()
        }
    }

    /**
     * The list container and the no-invitation text are always set to opposite states. The safe
     * calls on findViewById only skip views missing from the layout; requireView still throws if
     * the view is gone.
     */
    private fun updateViewVisibility(hasInvitation: Boolean) {
        if (hasInvitation) {
            requireView().findViewById<LinearLayout>(R.id.layout_invitations)?.setVisibility(View.VISIBLE)
            requireView().findViewById<TextView>(R.id.text_no_invitation)?.setVisibility(View.GONE)
        } else {
            requireView().findViewById<LinearLayout>(R.id.layout_invitations)?.setVisibility(View.GONE)
            requireView().findViewById<TextView>(R.id.text_no_invitation)?.setVisibility(View.VISIBLE)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Only the adapter is dropped with the view. mListInvitation is kept, and the next load
        // replaces both.
        mInvitationAdapter = null
    }

    companion object {
        /**
         * These names are passed to callApi and compared in refreshTokenCompleted to decide which
         * request to repeat.
         */
        private const val API_NAME_GET_INVITATION_MESSAGE = "GetInvitationMessage"
        private const val API_NAME_REJECT_INVITATION_MESSAGE = "RejectInvitationMessage"
    }
}
