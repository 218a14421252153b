/*
 * Lets the user pick which scenes of one home an invitation grants, then sends a new member
 * invitation or updates an existing one with the chosen areas, devices and scenes. Modes arrive
 * two ways, from the ModeAreaViewModel LiveData and from the list-mode API. Both feed
 * handleResponse, which keeps only the current home's modes in mModeInfoDb and passes them through
 * handleSearch into the grid adapter. Checking items in the adapter maintains mModeSelected, which
 * the done button turns into scene ids for the request. Search mode, switched on by focus and off
 * by the cancel label, decides whether an empty query shows every mode or a prompt, and the show*
 * helpers set the empty-state views to match.
 */
package com.galrelia.smarthome.ui.setting.invitation

import android.app.Activity
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Message
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.annimon.stream.Stream
import com.auth0.android.jwt.JWT
import com.google.gson.Gson
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.area.ImageIcon
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.invitation.InviteRequest
import com.galrelia.smarthome.service.model.invitation.InviteeData
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo
import com.galrelia.smarthome.service.model.mode.ModeHomeResponse
import com.galrelia.smarthome.service.model.user.UserData
import com.galrelia.smarthome.service.vm.ImageIconViewModel
import com.galrelia.smarthome.service.vm.ModeAreaViewModel
import com.galrelia.smarthome.ui.dialog.AcceptDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.StringUtils
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh
import com.galrelia.smarthome.utils.view.SearchEditText
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import java.util.Locale

class InviteSceneFragment : BaseFragment() {
    companion object {
        /**
         * Substrings that mark device tokens which do not count as a chosen device when the done
         * button checks whether anything was selected.
         */
        private const val DEVICE_DEFAULT_GW = "persistence_gw"
        private const val DEVICE_DEFAULT_EMBER = "vsmart_ember"
        private const val DEVICE_DEFAULT_AREA_STATUS = "area_status"
        /**
         * Bundle keys for the checked area ids and the device tokens.
         */
        private const val KEY_LIST_AREA_CHECKED = "list_area_checked"
        private const val KEY_LIST_DEVICE_TOKEN = "list_device_token"
        /**
         * API names passed to ApiCallListener; each refreshTokenCompleted callback compares
         * against its own name before retrying.
         */
        private const val API_NAME_GET_LIST_SCENES = "GetListScenes"
        private const val API_NAME_SEND_INVITATION = "SendInvitation"
        private const val API_NAME_UPDATE_INVITATION = "UpdateInvitation"

        /**
         * Packs the arguments that onCreate reads back. Passing inviteeData puts the screen in
         * edit mode, so the done button updates that invitation instead of creating one. For a new
         * invitation, userInfo must be the invitee's UserData as JSON, because the done button
         * dereferences its id without a null check.
         */
        fun newInstance(
            homeToken: String,
            userInfo: String? = null,
            allowedAreas: java.util.ArrayList<String>?,
            deviceTokens: java.util.ArrayList<String>,
            inviteeData: InviteeData? = null
        ): Fragment {
            val fragment = InviteSceneFragment()
            val bundle = Bundle()
            bundle.putString("home_token", homeToken)
            userInfo?.let {
                bundle.putString("user_data", it)
            }
            inviteeData?.let {
                bundle.putSerializable("invite_data", it)
            }
            // An empty area list is not stored, so onCreate leaves mAreaChecked null for both a
            // null and an empty list, and the request carries null either way.
            allowedAreas?.apply {
                if (this.isNotEmpty()) {
                    bundle.putStringArrayList(KEY_LIST_AREA_CHECKED, this)
                }
            }
            bundle.putStringArrayList(KEY_LIST_DEVICE_TOKEN, deviceTokens)
            fragment.arguments = bundle

            return fragment
        }
    }

    private var mLayoutManager: GridLayoutManager? = null
    private var mAdapter: InviteSceneAdapter? = null
    private var mUserInfo: String? = null
    private var mUserData: UserData? = null
    private var mHomeToken: String? = null
    private var mAreaChecked: java.util.ArrayList<String>? = null
    private var mDeviceTokens: java.util.ArrayList<String>? = null
    private var mScreenSize: Double = 0.0
    private lateinit var mModeViewModel: ModeAreaViewModel
    /**
     * Modes of the current home only, filled by handleResponse; the unfiltered source for search
     * and the total in the counter text.
     */
    private lateinit var mModeInfoDb: MutableList<ModeHomeInfo>
    /**
     * Modes the user has checked, kept free of duplicates by the check listener and rebuilt from
     * the invitation's allowed scenes in handleResponse.
     */
    private lateinit var mModeSelected: MutableList<ModeHomeInfo>
    /**
     * Ids of the selected modes, rebuilt from mModeSelected whenever the done button is pressed.
     */
    private lateinit var mSceneSelected: MutableList<String>
    private var mImageIconViewModel: ImageIconViewModel? = null
    /**
     * Non-null only when editing an existing invitation; its allowed scenes are pre-checked and
     * its ids address the update call.
     */
    private var mInviteData: InviteeData? = null

    private var isDataEmpty = false
    /**
     * True while the search field has focus; with it set, an empty query shows the keyword prompt
     * instead of the full list.
     */
    var searchModeEnable = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mModeInfoDb = mutableListOf()
        mModeSelected = mutableListOf()
        mSceneSelected = mutableListOf()
        setMGson(Gson())
        // Each optional value is read only when its key is present, so missing keys leave the
        // fields null rather than holding defaults.
        if (arguments != null) {
            mHomeToken = requireArguments().getString("home_token", "")
            if (requireArguments().containsKey(KEY_LIST_AREA_CHECKED))
                mAreaChecked = requireArguments().getStringArrayList(KEY_LIST_AREA_CHECKED)

            mDeviceTokens = requireArguments().getStringArrayList(KEY_LIST_DEVICE_TOKEN)

            if (requireArguments().containsKey("user_data")) {
                mUserInfo = requireArguments().getString("user_data", "")
                // The user JSON is parsed once here so the done button can read the invitee id
                // without parsing it again.
                mUserData = Gson().fromJson(mUserInfo, UserData::class.java)
            }

            if (requireArguments().containsKey("invite_data")) {
                mInviteData = requireArguments().getSerializable("invite_data") as InviteeData?
            }
        }

        mScreenSize = sizeScreen
        initProgressDialog()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_invite_scenes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Consumes every touch on the root view, so touches on empty space are not passed on to
        // whatever lies beneath this fragment in the container.
        view.setOnTouchListener { v, event -> true }
        setMarginStatusBar(view, R.id.height_status_bar)
        val titlePage = getString(R.string.invite_choose_scene)
        setTitle(view, titlePage)
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back).setOnClickListener {
            backFragment(count = 1)
        }
        setupSwipeRefresh(view.findViewById(R.id.refresh_layout) as CustomSwipeToRefresh)
        // Two-column vertical grid for the scene cards.
        mLayoutManager = GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_scenes).apply {
            layoutManager = mLayoutManager
        }
        requireView().findViewById<RecyclerView>(R.id.list_scenes).setHasFixedSize(true)
        mAdapter = InviteSceneAdapter(requireContext())
        requireView().findViewById<RecyclerView>(R.id.list_scenes).adapter = mAdapter
        mAdapter?.apply {
            this.setItemCheckChangeListener(object : InviteSceneAdapter.ItemCheckChangeListener {
                // Negative positions, such as a holder that is no longer bound, are ignored so
                // getItem is never called with them.
                override fun onItemCheckChange(isChecked: Boolean, position: Int) {
                    if (position < 0) {
                        return
                    }
                    // add or remove the mode on selected list
                    try {
                        if (isChecked) {
                            // The contains check stops a mode from being added twice if the same
                            // item reports checked again.
                            if (!mModeSelected.contains(mAdapter!!.getItem(position))) {
                                mModeSelected.add(mAdapter!!.getItem(position))
                            }
                        } else {
                            mModeSelected.remove(mAdapter!!.getItem(position))
                        }
                        // The full selection is pushed back to the adapter, and the counter is
                        // refreshed as selected over total, e.g. 2 of 5 modes checked gives the
                        // string filled with 2 and 5.
                        mAdapter!!.addModeSelected(mModeSelected)
                        requireView().findViewById<TextView>(R.id.num_scene).text =
                            getString(R.string.invite_scene_choose, mModeSelected.size, mModeInfoDb.size)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            })
        }
        mModeViewModel = ViewModelProvider(this).get(ModeAreaViewModel::class.java)
        // Stored modes for this home come through the same handleResponse as the network result,
        // so whichever arrives later replaces mModeInfoDb.
        mModeViewModel.getAllModes(mHomeToken).observe(viewLifecycleOwner, object : Observer<List<ModeHomeInfo>> {
            override fun onChanged(modes: List<ModeHomeInfo>) {
                handleResponse(modes)
            }
        })
        mImageIconViewModel = ViewModelProvider(this).get(ImageIconViewModel::class.java)
        // Scene icons reach the adapter only when the list is non-empty; a null or empty emission
        // leaves the icons already set.
        mImageIconViewModel!!.listImageScene.observe(viewLifecycleOwner, object : Observer<List<ImageIcon>?> {
            override fun onChanged(list: List<ImageIcon>?) {
                if (!list.isNullOrEmpty()) {
                    mAdapter!!.addImageIconScenes(list.toMutableList())
                }
            }
        })
        // search
        val search = requireView().findViewById<SearchEditText>(R.id.action_search)
        addLeftRightDrawable(search)
        search?.onRightDrawableClicked { it.text.clear() }
        // Filters on every keystroke with the raw text; the watcher added in initSearchView runs
        // afterwards with trimmed text, so the trimmed query decides the final list.
        search?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                handleSearch(s.toString())
            }
        })

        requireView().findViewById<AppCompatButton>(R.id.btn_done).setOnClickListener {
            // Ignores presses that come within TIME_CLICK of the previous accepted press, so one
            // tap cannot send two requests.
            if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
                return@setOnClickListener
            }
            lastClickTime = SystemClock.elapsedRealtime()
            if (mDeviceTokens == null) {
                mDeviceTokens = java.util.ArrayList()
            }
            // The filtered copy is used only for the emptiness check below; the request still
            // carries mDeviceTokens as passed in. For example, tokens ["a_persistence_gw"] filter
            // to an empty list, so with no scene checked the warning dialog opens.
            var listDevice = mDeviceTokens?.toMutableList()
            listDevice?.apply {
                if (this.isNotEmpty()) {
                    listDevice =
                        this.filter { !it.contains(DEVICE_DEFAULT_GW) && !it.contains(DEVICE_DEFAULT_AREA_STATUS) && !it.contains(DEVICE_DEFAULT_EMBER) }
                            .toMutableList()
                }
            }
            // Ids are made distinct so that each chosen scene is sent only once.
            mSceneSelected = mModeSelected.map { it.id }.distinct().toMutableList()
            // Nothing is sent unless at least one countable device or one scene is chosen;
            // otherwise a dialog explains why and only closes itself.
            if (listDevice.isNullOrEmpty() && mSceneSelected.isNullOrEmpty()) {
                val dialog = AcceptDialog.newInstance(
                    getString(R.string.notification),
                    getString(R.string.invite_member_warming_no_device_scene),
                    getString(R.string.close)
                )
                dialog.setConfirmListener(object : AcceptDialog.DialogConfirmListener {
                    override fun onConfirmed() {
                        dialog.dismiss()
                    }
                })
                dialog.show(this.requireFragmentManager(), "")
            } else {
                val token = AppTokenManager.getInstance().getAccessTokenOnly((context))
                // The sub claim of the current access token identifies the inviting user in a new
                // invitation.
                val jwt = JWT(token!!)
                val sub = jwt.getClaim("sub").asString()
                // With no invitation data, a new invitation is built from the invitee's user id
                // and the inviter's sub claim, both of which must be present.
                if (mInviteData == null) {
                    val inviteRequest = InviteRequest(
                        mAreaChecked,
                        mDeviceTokens,
                        ArrayList(mSceneSelected),
                        mHomeToken!!,
                        mUserData!!.id!!,
                        sub!!,
                        "MEMBER"
                    )
                    sendInvitationPeople(this.activity, inviteRequest)
                } else {
                    // In edit mode the invitee id comes from the existing invitation, no inviter
                    // is sent, and the invitation id travels separately as the update target.
                    val inviteId = mInviteData!!.invitee!!.id
                    val invitation = mInviteData!!.invitation!!.id
                    val inviteRequest =
                        InviteRequest(
                            mAreaChecked,
                            mDeviceTokens,
                            ArrayList(mSceneSelected),
                            mHomeToken!!,
                            inviteId,
                            null,
                            "MEMBER"
                        )
                    updateInvitationPeople(invitation, inviteRequest)
                }
            }
        }

        // Runs last, after the adapter and both observers are in place, so the network result has
        // somewhere to go.
        loadModes()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Registers the search focus, trimmed-text and cancel handlers once the view exists.
        initSearchView()
    }

    /**
     * Builds the visible list from mModeInfoDb. The name and query are both lowercased and passed
     * through StringUtils.unaccent, then a contains test keeps the matches, so an empty query
     * keeps everything. In search mode an empty query starts from an empty list instead, which
     * leads showMsgNoScene to show the keyword prompt.
     */
    private fun handleSearch(strSearch: String) {
        var targetList: List<ModeHomeInfo> = mModeInfoDb
        if (mModeInfoDb.isNotEmpty()) {
            if (this.searchModeEnable && strSearch.isEmpty()) {
                targetList = ArrayList()
            }

            // Null entries are dropped here, so they never reach the adapter.
            targetList = Stream.of(targetList)
                .filter { o ->
                    o != null && StringUtils.unaccent(o.name.lowercase(Locale.getDefault()))
                        .contains(StringUtils.unaccent(strSearch.lowercase(Locale.getDefault())))
                }
                .toList()
        }
        val totalSearchFound = targetList.size
        mAdapter!!.addAll(targetList)
        showMsgNoScene(targetList.size <= 0)
        // The result label only appears in search mode with at least one hit; 1 hit uses the
        // singular scene word and 3 hits the plural.
        if (searchModeEnable && totalSearchFound > 0) {
            val smartTextSearriFound = getString(
                R.string.search_found,
                totalSearchFound.toString(),
                (if (totalSearchFound > 1) getString(R.string.scenes) else getString(R.string.scene)).lowercase(Locale.getDefault())
            )
            requireView().findViewById<TextView>(R.id.txt_scene)?.visibility = View.VISIBLE
            // The template filled with empty strings and trimmed gives the length of its fixed
            // leading text, so the primary color covers the message from that offset to its end.
            StringUtils.setTextColorSpan(
                requireView().findViewById<TextView>(R.id.txt_scene),
                smartTextSearriFound,
                (resources.getString(R.string.search_found, "", "")).trim { it <= ' ' }.length,
                smartTextSearriFound.length,
                resources.getColor(R.color.colorPrimary)
            )
        }
    }

    /**
     * Picks one of four empty-state layouts: in search mode, either the not-found view or just
     * hiding the empty layout; outside search mode, either the no-data view or the scene count
     * label.
     */
    private fun showMsgNoScene(isShow: Boolean) {
        if (searchModeEnable) {
            if (isShow) {
                showNotFoundSmartWhenSearch()
            } else {
                requireView().findViewById<LinearLayout>(R.id.layout_no_data)?.visibility = View.GONE
            }
        } else {
            if (isShow) {
                showNotFoundSmartData()
            } else {
                showLabelCountSmart()
            }
        }
    }

    /**
     * Returns early when detached, because the view lookups below need an attached fragment.
     */
    private fun showNotFoundSmartData() {
        if (!isAdded) {
            return
        }
        requireView().findViewById<LinearLayout>(R.id.layout_no_data)?.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.txt_scene)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.no_data_yet)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.no_data_yet_dsc)?.visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.img_search)?.visibility = View.GONE

        if (isDataEmpty) {
            requireView().findViewById<ImageView>(R.id.img_no_data)?.visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.ln_add_scene)?.visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.img_no_data_found)?.visibility = View.GONE
        }
    }

    /**
     * Hides every empty-state view and shows the total count of this home's modes, not the
     * filtered count.
     */
    private fun showLabelCountSmart() {
        requireView().findViewById<LinearLayout>(R.id.layout_no_data)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.txt_scene)?.visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.img_no_data)?.visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.img_no_data_found)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.no_data_yet)?.visibility = View.GONE
        displayListSize()
    }

    /**
     * With no text typed it shows the search icon and asks for keywords; with text it shows the
     * not-found icon and message.
     */
    private fun showNotFoundSmartWhenSearch() {
        if (!isAdded) {
            return
        }
        requireView().findViewById<LinearLayout>(R.id.layout_no_data)?.visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.ln_add_scene)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.txt_scene)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.no_data_yet_dsc)?.visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.img_no_data)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.no_data_yet)?.visibility = View.VISIBLE
        // show icon search screen
        val textSearch = requireView().findViewById<SearchEditText>(R.id.action_search)?.text.toString()
        // The text comes from toString on a possibly null value, so a missing field gives the
        // string "null", which is not empty and takes the not-found branch.
        if (textSearch.isNullOrEmpty()) {
            requireView().findViewById<ImageView>(R.id.img_search)?.visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.img_no_data_found)?.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.no_data_yet)
                ?.text = getString(R.string.please_enter_search_keywords)
        } else {
            requireView().findViewById<ImageView>(R.id.img_search)?.visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.img_no_data_found)?.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.no_data_yet)
                ?.text = getString(R.string.no_scene_found)
        }
    }

    /**
     * Shows the progress dialog, then posts the new invitation through ApiCallListener with a
     * freshly read access token.
     */
    fun sendInvitationPeople(activity: Activity?, inviteRequest: InviteRequest) {
        if (isDestroyed()) return
        val token = AppTokenManager.getInstance().getAccessToken((context))
        showProcessDialog()
        ApiCallListener.callApi(
            activity,
            ApiUtils.getInvitationService().sendInvitationPeople(token, inviteRequest),
            API_NAME_SEND_INVITATION,
            object : ApiResponseListener<BaseResponse<Any>> {
                // After a token refresh for this API, the whole method runs again with the same
                // request, so the retry reads the new token.
                override fun refreshTokenCompleted(strApiName: String?) {
                    if (API_NAME_SEND_INVITATION == strApiName) {
                        sendInvitationPeople(activity, inviteRequest)
                    }
                }

                override fun success(strApiName: String, response: BaseResponse<Any>) {
                    dismissProcessDialog()
                    val dialogConfirm = AcceptDialog.newInstance(
                        getString(R.string.successfull),
                        getString(R.string.invite_message_successful),
                        getString(R.string.close)
                    )
                    dialogConfirm.setConfirmListener(object : AcceptDialog.DialogConfirmListener {
                        override fun onConfirmed() {
                            dialogConfirm.dismiss()
                            // On confirm, other screens are told of the success through an
                            // EventBus Message whose what field is INVITATION_SUCCESS, then four
                            // fragments are popped.
                            EventBus.getDefault()
                                .post(Message().apply { what = ParamsConstant.INVITATION_SUCCESS })

                            backFragment(4)
                        }
                    })
                    dialogConfirm.show(fragmentManager!!, "")
                }

                // Both server errors and transport failures close the progress dialog and show the
                // message, leaving the screen as it was so the user can press done again.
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
     * Same flow as sendInvitationPeople, but updates the invitation with the given id instead of
     * creating one.
     */
    fun updateInvitationPeople(invitationId: String, inviteRequest: InviteRequest) {
        if (isDestroyed()) return
        showProcessDialog()
        val token = AppTokenManager.getInstance().getAccessToken((context))
        val call: Call<BaseResponse<Any>> =
            ApiUtils.getInvitationService().updateInvitation(token, invitationId, inviteRequest)
        ApiCallListener.callApi(
            activity,
            call,
            API_NAME_UPDATE_INVITATION,
            object : ApiResponseListener<BaseResponse<Any>> {
                // Repeats the update with the same id and request once the token refresh for this
                // API has finished.
                override fun refreshTokenCompleted(strApiName: String?) {
                    if (API_NAME_UPDATE_INVITATION == strApiName) {
                        updateInvitationPeople(invitationId, inviteRequest)
                    }
                }

                override fun success(strApiName: String, response: BaseResponse<Any>) {
                    dismissProcessDialog()
                    val dialogConfirm = AcceptDialog.newInstance(
                        getString(R.string.successfull),
                        getString(R.string.edit_invite_message_successful),
                        getString(R.string.close)
                    )
                    dialogConfirm.setConfirmListener(object : AcceptDialog.DialogConfirmListener {
                        override fun onConfirmed() {
                            dialogConfirm.dismiss()
                            EventBus.getDefault()
                                .post(Message().apply { what = ParamsConstant.INVITATION_SUCCESS })

                            // Pops three fragments after the update, one fewer than after a new
                            // invitation.
                            backFragment(3)
                        }
                    })
                    dialogConfirm.show(fragmentManager!!, "")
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
     * Shows the total count of this home's modes, e.g. 1 gives the singular scene word, 0 or 4 the
     * plural.
     */
    private fun displayListSize() {
        val size = mModeInfoDb.size

        requireView().findViewById<TextView>(R.id.txt_scene)?.apply {
            visibility = View.VISIBLE
            text = "${size} ${if (size > 1) resources.getString(R.string.scenes) else resources.getString(R.string.scene)}"
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping the adapter makes late callbacks that reach handleResponse return early.
        mAdapter = null
    }

    /**
     * Starts the refresh spinner and asks the server for this home's modes; every callback stops
     * the spinner.
     */
    private fun loadModes() {
        if (isDestroyed()) return
        getSwipeLayout()?.isRefreshing = true
        val token = AppTokenManager.getInstance().getAccessToken((context))
        val call: Call<ModeHomeResponse> = ApiUtils.getModeService().getListMode(token, mHomeToken)
        ApiCallListener.callApi(
            activity, call, API_NAME_GET_LIST_SCENES,
            object : ApiResponseListener<ModeHomeResponse> {
                // A refreshed token restarts the load only when the refresh was for this API name.
                override fun refreshTokenCompleted(strApiName: String) {
                    if (API_NAME_GET_LIST_SCENES == strApiName) {
                        loadModes()
                    }
                }

                override fun success(strApiName: String, response: ModeHomeResponse?) {
                    getSwipeLayout()?.isRefreshing = false
                    response?.apply {
                        data?.apply {
                            if (this.isNotEmpty()) {
                                // A non-empty server list goes to the view model's syncData with
                                // the home token before it is shown.
                                handleSyncData(this)
                                handleResponse(this)
                                return
                            }
                        }
                    }
                    // A null response, null data or an empty list all take this path and show the
                    // no-scene message.
                    handleResponse(null)
                }

                // On error or failure the spinner stops, and the current list and messages stay as
                // they are.
                override fun error(strApiName: String, error: String) {
                    getSwipeLayout()?.isRefreshing = false
                }

                override fun failure(strApiName: String, message: String) {
                    getSwipeLayout()?.isRefreshing = false
                }
            })
    }

    /**
     * Applies a mode list to the screen. A null or empty list only shows the no-scene message and
     * leaves mModeInfoDb as it was. Otherwise the list is cut to this home, re-filtered with the
     * current search text, and the invitation's allowed scenes are checked again.
     */
    private fun handleResponse(datas: List<ModeHomeInfo>?) {
        // Returns when the view is gone or onDestroy has cleared the adapter, since both are used
        // below.
        if (view == null || mAdapter == null) return
        if (!datas.isNullOrEmpty()) {
            mModeInfoDb.clear()
            // The list is cut to the current home before it replaces mModeInfoDb.
            val modes: List<ModeHomeInfo> = getModesOfArea(datas)
            requireView().findViewById<TextView>(R.id.msg_no_scene).visibility = View.GONE

            mModeInfoDb.addAll(modes)
            if (mModeInfoDb.isNotEmpty()) {
                handleSearch(
                    requireView().findViewById<SearchEditText>(R.id.action_search)?.text.toString()
                )

                // Each call rebuilds the selection from the invitation's allowed scene ids that
                // are present in this home's modes, and sends it to the adapter.
                var listModeSelected = mInviteData?.invitation?.allowedScenes
                listModeSelected?.apply {
                    if (this.isNotEmpty()) {
                        mModeSelected = mModeInfoDb.filter { mModeInfo -> this.contains(mModeInfo.id) }.toMutableList()
                        mAdapter!!.addModeSelected(mModeSelected)
                        mSceneSelected = mModeSelected.map { it.id }.toMutableList()
                    }
                }
                requireView().findViewById<TextView>(R.id.num_scene).text =
                    getString(R.string.invite_scene_choose, mModeSelected.size, mModeInfoDb.size)
            } else {
                // Every mode belonged to another home: the adapter is emptied and the counter
                // shows zero.
                mAdapter?.clearAllData()
                requireView().findViewById<LinearLayout>(R.id.layout_no_data)?.visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.num_scene).text =
                    getString(R.string.number_scene, 0)
            }
        } else {
            requireView().findViewById<TextView>(R.id.msg_no_scene).visibility = View.VISIBLE
        }
    }

    private fun handleSyncData(api: List<ModeHomeInfo>) {
        mModeViewModel.syncData(api, mHomeToken)
    }

    /**
     * A mode with a null home token is compared as an empty string, so it is kept only when
     * mHomeToken is also empty.
     */
    private fun getModesOfArea(datas: List<ModeHomeInfo>): List<ModeHomeInfo> {
        return datas
            .filter { it.homeToken ?: "" == mHomeToken }
    }

    /**
     * Pull-to-refresh reloads from the server; stored modes only come back through the LiveData
     * observer.
     */
    override fun onRefresh() {
        loadModes()
    }

    private fun initSearchView() {
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)
            ?.setColorFilter(resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP)

        requireView().findViewById<SearchEditText>(R.id.action_search)?.onRightDrawableClicked {
            it.text.clear()
        }
        // Filters with the trimmed text after each change, e.g. "  bed " searches for "bed".
        requireView().findViewById<SearchEditText>(R.id.action_search)
            ?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    handleSearch(s.toString().trim { it <= ' ' })
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }

            })
        // Gaining focus is the only way into search mode; losing focus does not leave it.
        requireView().findViewById<SearchEditText>(R.id.action_search)
            ?.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    this.enableSearchMode()
                }
            }
        // Only the cancel label leaves search mode.
        requireView().findViewById<TextView>(R.id.txt_cancel_search)?.setOnClickListener {
            disableSearchMode()
        }
    }

    /**
     * Sets the flag before filtering, so the empty query shows the keyword prompt instead of the
     * full list.
     */
    private fun enableSearchMode() {
        searchModeEnable = true
        requireView().findViewById<TextView>(R.id.txt_cancel_search)?.visibility = View.VISIBLE;
        handleSearch("")
    }

    /**
     * Returns early when detached, because hiding the keyboard and the view lookups need an
     * attached fragment.
     */
    private fun disableSearchMode() {
        if (!isAdded) {
            return
        }
        // The flag is cleared before the text is reset, so the text watchers re-filter with an
        // empty query outside search mode and the full list comes back.
        searchModeEnable = false
        AppUtils.hideSoftKeyboard(requireActivity())
        requireView().findViewById<SearchEditText>(R.id.action_search)?.setText("")
        requireView().findViewById<SearchEditText>(R.id.action_search)?.clearFocus()
        requireView().findViewById<TextView>(R.id.txt_cancel_search)?.visibility = View.GONE
    }

    /**
     * Always reports false, so this screen never takes the dark mode handling of BaseFragment.
     */
    override fun getDarkMode(): Boolean {
        return false
    }
}
