/*
 * Shows the user's homes as a grid of tiles, plus a card for the active home with edit, invite and
 * delete rows, and lets the user switch, add, edit, invite to or delete a home. onViewCreated
 * wires the views and requests the home list and the role list through ApiCallListener; the
 * results come back through listener objects that receive this fragment and call handleResponse,
 * displayCardHomeRecently and updateHomeCount. Switching goes from the change button to
 * jumpToDashBoard and getLatestHome; a later success on mqttAccServer stores mHomeChange,
 * disconnects MQTT and reloads. Deleting goes from confirm dialog to network check, room count and
 * validateDeleteHome, and only a home with zero rooms is deleted. mAreaHomeEntities, currentHome,
 * mHomeToken and the shared lastClickTime debounce tie these paths together.
 */
package com.galrelia.smarthome.ui.setting.home

import android.app.Activity
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonObject
import com.mukesh.R as MukeshR
import com.galrelia.smarthome.R
import com.galrelia.smarthome.SmartApplication
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiRefreshResponseListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.api.ResultOf
import com.galrelia.smarthome.service.device.PersistenceService
import com.galrelia.smarthome.service.model.area.AreaEntity
import com.galrelia.smarthome.service.model.area.AreaEntityResponse
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.openid.Oauth2LoginData
import com.galrelia.smarthome.service.model.user.ListRoleResponse
import com.galrelia.smarthome.service.model.user.UserRefreshToken
import com.galrelia.smarthome.service.vm.AreaViewModel
import com.galrelia.smarthome.service.vm.FavDataViewModel
import com.galrelia.smarthome.service.vm.account.AccountViewModel
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.dashboard.DashboardActivity
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.ui.home.AddHomeFragment
import com.galrelia.smarthome.ui.setting.invitation.InvitePeopleFragment
import com.galrelia.smarthome.ui.toast.ToastQueue
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.UserPreferencesUtils
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh
import com.galrelia.smarthome.utils.view.setSafeOnClickListener
import com.yarolegovich.discretescrollview.DiscreteScrollView
import me.piruin.quickaction.ActionItem
import net.quavidex.mqttservice.MQTTServiceCommand
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as the adapter's item listener, as the DiscreteScrollView item-change listener (left
 * empty), and as the click listener for the edit, add-member and delete rows of the active-home
 * card.
 */
class SettingMyHomeFragment : BaseFragment(), SettingMyHomeAdapter.ItemClickListener,
    DiscreteScrollView.OnItemChangedListener<RecyclerView.ViewHolder?>,
    View.OnClickListener {

    /**
     * Backs the grid. Outside demo mode its last entry is a blank AreaEntity appended by
     * handleResponse as the add tile, so its size is one more than the real home count.
     * onHomeChosen indexes into it by adapter position, so its order has to match the adapter's.
     */
    var mAreaHomeEntities: MutableList<AreaEntity>? = null
    private var mListHome: RecyclerView? = null
    /**
     * Used only by setLayoutManager.
     */
    private val mRows = DeviceUtils.ROW_SIZE.TWO.row
    private var mBtnChange: Button? = null
    private var mHomeAdapter: SettingMyHomeAdapter? = null
    private var mLayoutManager: GridLayoutManager? = null
    /**
     * Read once in onCreate and not refreshed afterwards. displayCardHomeRecently compares it with
     * each entry to find the active home, onHomeChosen uses it to gate the change button, and the
     * room-count error path uses it to detect deletion of the active home.
     */
    var mHomeToken: String? = null
    private var mTxtHomeCount: TextView? = null
    /**
     * Set by displayCardHomeRecently to the entry whose token equals mHomeToken, and not cleared
     * when no entry matches. The edit, add-member and delete rows act on it and do nothing while
     * it is null.
     */
    private var currentHome: AreaEntity? = null

    var mAreaViewModel: AreaViewModel? = null
    lateinit var mDeviceViewModel: DeviceViewModel
    /**
     * Created lazily on first access and scoped to this fragment, so initVm and later reads share
     * one instance.
     */
    val mAccountViewModel : AccountViewModel? by lazy {
        ViewModelProvider(this).get(AccountViewModel::class.java)
    }

    /**
     * The home that updateHome persists when mqttAccServer reports success; this class only reads
     * it.
     */
    var mHomeChange: AreaEntity? = null
    internal var swipeContainer: CustomSwipeToRefresh? = null

    /**
     * Preparing the progress dialog here means any later showProcessDialog call in this class
     * finds it ready.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.initProgressDialog()
        mHomeToken = AppTokenManager.getInstance().getHomeToken(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_my_home_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to the fragment, so it lives as long as the fragment and not just its view.
        mDeviceViewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
        requireView().findViewById<LinearLayout>(R.id.linear_edit)?.setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.linear_add_member)?.setOnClickListener(this)
        requireView().findViewById<LinearLayout>(R.id.linear_delete)?.setOnClickListener(this)

        // Consume touches so they do not reach the screen below
        view.setOnTouchListener { _, _ -> true }
        mTxtHomeCount = view.findViewById(R.id.txt_home_count)
        mListHome = view.findViewById(R.id.list_my_home)
        // Two-column vertical grid; the same instance is kept in mLayoutManager so
        // setLayoutManager can reattach it.
        val layoutManager = GridLayoutManager(context, 2, RecyclerView.VERTICAL, false)
        mLayoutManager = layoutManager
        mListHome?.let {
            it.layoutManager = layoutManager
            it.setHasFixedSize(true)
        }
        mHomeAdapter = SettingMyHomeAdapter(context)
        mHomeAdapter?.addItemClickListener(this)
        mListHome?.adapter = mHomeAdapter
        // Stops one gesture from being split across two tiles, so two homes cannot be tapped at
        // once.
        mListHome?.setMotionEventSplittingEnabled(false)
        swipeContainer = view.findViewById<CustomSwipeToRefresh>(R.id.pull_to_refresh_view)
        setupSwipeRefresh(swipeContainer)
        mAreaViewModel = ViewModelProvider(this).get(AreaViewModel::class.java)
        // Acts on the cached home list only while isConnectedInternet is false and the list is
        // non-empty. Entries with a null or empty token are dropped before handleResponse appends
        // the add tile, so only real homes get past the filter.
        mAreaViewModel!!.areaHome.observe(viewLifecycleOwner, Observer {
            if (it != null && it.isNotEmpty() && !isConnectedInternet) {
                mAreaHomeEntities =
                    ArrayList(it.filter { area -> !area.token.isNullOrEmpty() } )
                handleResponse()
            }
        })
        mBtnChange = view.findViewById(R.id.change_home_setting_frag_btn_change)
        mBtnChange?.setText(R.string.change_home_title)
        mBtnChange?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // A null adapter ends the click; -1 means no tile has been chosen yet.
                val selectedPosition = mHomeAdapter?.selectedPosition ?: return
                if (selectedPosition != -1) {
                    // lastClickTime is shared with onAddHome and the three card rows, so a tap on
                    // any of them blocks the others for TIME_CLICK milliseconds.
                    if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK){
                        return
                    }
                    lastClickTime = SystemClock.elapsedRealtime()
                    val home = mHomeAdapter?.getItem(selectedPosition)
                    if (home != null) {
                        // A null token becomes empty, and only a non-empty token is written as the
                        // most recent home.
                        val token = home.token ?: ""
                        if (!TextUtils.isEmpty(token)){
                            PreferencesUtiles.updateHomeRecent(context, token)
                        }
                        (activity?.application as SmartApplication).isShownOtaUpdate = false

                        jumpToDashBoard(home)
                    }
                }
            }
        })
        // Both lists are requested before initVm registers the mqttAccServer observer.
        getListHome()
        getListRole()
        initVm()
        view.findViewById<View>(R.id.my_home_setting_frag_iv_add_home)?.run {
            setSafeOnClickListener {
                onAddHome()
            }
        }
        view.findViewById<View>(R.id.back)?.run {
            setSafeOnClickListener {
                backFragment(1)
            }
        }
    }

    /**
     * Initial visibility of the action rows from isOwner; displayCardHomeRecently later sets it
     * again from the active home's role.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if(isOwner){
            requireView().findViewById<LinearLayout>(R.id.linear_button)?.visibility = LinearLayout.VISIBLE
        }else{
            requireView().findViewById<LinearLayout>(R.id.linear_button)?.visibility = LinearLayout.GONE
        }
    }

    /**
     * Drops view references so they are not held after the view is gone, and stops the spinner
     * before the swipe layout is removed.
     */
    override fun onDestroyView() {
        mListHome = null
        mBtnChange = null
        mTxtHomeCount = null
        swipeContainer?.isRefreshing = false
        removeSwipeRefreshLayout()
        super.onDestroyView()
    }

    /**
     * On Success the order is: persist mHomeChange, mark the dashboard MQTT link as down,
     * disconnect MQTT, then reload. Because of this order, the stored token, name and area are
     * already the new home's when the reload task starts.
     */
    private fun initVm() {
        mAccountViewModel?.initRepo(activity)
        mAccountViewModel?.mqttAccServer?.observe(viewLifecycleOwner, Observer {
            if (it is ResultOf.Success){
                val mqttServer = it.value
                updateHome(mHomeChange)
                DashboardActivity.isMqttDashBoardConnected = false
                MQTTServiceCommand.disconnect(context)
                reloadScreenAfterChangeHome()
            }
            if (it is ResultOf.Failure) {
                // A Failure with a null message is passed on as an empty string.
                showError(it.message ?: "")
            }
        })
    }

    /**
     * Reattaches the grid stored in mLayoutManager; numberItem does not change the layout.
     */
    private fun setLayoutManager(numberItem: Int) {
        GridLayoutManager(context, mRows, RecyclerView.HORIZONTAL, false)
        mListHome?.layoutManager = mLayoutManager
    }

    /**
     * Members get no menu at all. Owners get edit, delete and invite in that order. Any other role
     * gets invite only. The menu uses a left-to-right gradient between color_start and color_end,
     * with colorPrimary passed as well.
     */
    private fun initQuickActionHome(homeToken: String?){
        if(UserPreferencesUtils.isMember(context, homeToken)){
            return
        }

        val items = ArrayList<ActionItem>()
        if(UserPreferencesUtils.isOwner(context, homeToken)){
            items.add(
                ActionItem(12,
                    getString(R.string.edit_home_title),
                    R.drawable.ic_quick_edit
                )
            )
            items.add(
                ActionItem(14,
                    getString(R.string.home_delete),
                    R.drawable.ic_quick_delete
                )
            )
        }
        items.add(
            ActionItem(13,
                getString(R.string.home_invite_people),
                R.drawable.invite_icon
            )
        )
        setupQuickActionHome(
            items,
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(
                ResourcesCompat.getColor(this.resources, R.color.color_start, null),
                ResourcesCompat.getColor(this.resources, R.color.color_end, null)
            ),
            ResourcesCompat.getColor(this.resources, R.color.colorPrimary, null)
        )
    }

    /**
     * The progress dialog stays up while getLatestHome's request runs; this method does not
     * dismiss it.
     */
    private fun jumpToDashBoard(home: AreaEntity){
        showProcessDialog()
        val homeToken = home.token
        val homeName = home.name
        LogUtils.d("homeToken: $homeToken, homeName: $homeName")
        getLatestHome(homeToken, homeName)
    }

    /**
     * Clears persisted devices and runs the reload task in lifecycleScope with launchWhenCreated.
     * That block runs only while the lifecycle is at least CREATED and is cancelled when the
     * fragment is destroyed.
     */
    private fun reloadScreenAfterChangeHome() {
        PersistenceService.removePersistenceDevice(null)
        val vmFav = ViewModelProvider(this).get(FavDataViewModel::class.java)
        lifecycleScope.launchWhenCreated {
            reloadScreenAfterChangeHomeTask(this@SettingMyHomeFragment, vmFav)
        }
    }

    /**
     * Returns silently when the fragment is detached. The area is fetched by home token and the
     * response goes to GetLatestHomeApiListener together with the token and name.
     */
    fun getLatestHome(homeToken: String, areaName: String) {
        if (context == null) return
        val userToken = AppTokenManager.getInstance().getAccessToken(context)
        val call =
            ApiUtils.getAreaService().getArea(userToken, homeToken)

        LogUtils.d("URL AreaApi: " + call.request().url())
        ApiCallListener.callApi(
            activity, call, API_NAME_GET_HOME,
            GetLatestHomeApiListener(this, homeToken, areaName)
        )
    }

    /**
     * A null home stores empty token, name and gateway values. The area view model is updated with
     * the same entity so its observers see the new home.
     */
    private fun updateHome(home: AreaEntity?) {
        AppTokenManager.getInstance().setHomeToken(context, home?.token ?: "")
        AppTokenManager.getInstance().setHomeName(context, home?.name ?: "")
        AppTokenManager.getInstance().setGatewayPw(context, home?.gatewayId ?: "")
        AppTokenManager.getInstance().setArea(context, mGson.toJson(home) ?: "")
        val vm = ViewModelProvider(this).get(AreaViewModel::class.java)
        vm.updateAreaEntity(home, null)
    }

    /**
     * Runs on the main thread through EventBus. A null event is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: Message?) {
        event?.let {
            // obj carries the deleted home. It is removed from both the list and the adapter, the
            // card is rebuilt, and the count is recomputed.
            if(it.what == ParamsConstant.HOME_DELETED){
                val currentHome = it.obj as AreaEntity
                mAreaHomeEntities!!.remove(currentHome)
                mHomeAdapter!!.removeHome(currentHome)
                displayCardHomeRecently()
                mHomeAdapter!!.notifyDataSetChanged()
                updateHomeCount()
                ToastQueue.getInstance().clearQueue()
                return
            }

            // Any message other than HOME_DELETED reloads the whole home list.
            getListHome()
        }
    }

    /**
     * Pull-to-refresh requests homes and roles again.
     */
    override fun onRefresh() {
        getListHome()
        getListRole()
    }

    /**
     * Get the list of homes
     */
    fun getListHome() {
        // Does nothing after the fragment is destroyed. The response is handled by
        // ListHomeApiListener, which receives this fragment.
        if (isDestroyed) return
        val userToken = AppTokenManager.getInstance().getAccessToken(context)
        val call = ApiUtils.getAreaService().getListHome(userToken)
        LogUtils.d("URL homeApi: " + call.request().url())

        swipeLayout?.isRefreshing = true
        ApiCallListener.callApi(activity, call, API_NAME_GET_LIST_HOME, ListHomeApiListener(this))
    }

    /**
     * Outside demo mode the add tile is subtracted. For example, 3 homes plus the tile gives size
     * 4, so the label is "3 " followed by home_n. A single home plus the tile gives 1, which uses
     * home_1 and disables the change button. A null list leaves the label unchanged.
     */
    private fun updateHomeCount() {
        if (mAreaHomeEntities != null) {
            val numberHome = if (isDemoAccount) mAreaHomeEntities!!.size else mAreaHomeEntities!!.size - 1
            var homeCountText = numberHome.toString() + " "
            if (numberHome == 1) {
                mBtnChange?.isEnabled = false
                homeCountText += getString(R.string.home_1)
            } else {
                homeCountText += getString(R.string.home_n)
            }
            mTxtHomeCount?.text = homeCountText
        }
    }

/**
 * Handle home when succeeded
 */
    fun handleResponse() {
        // Expects mAreaHomeEntities to be non-null and freshly built, because each call appends
        // another blank add tile outside demo mode.
        if(isDestroyed) return
        if (!isDemoAccount){
            val addHomeEntity = AreaEntity()
            mAreaHomeEntities!!.add(addHomeEntity)
        }
        updateHomeCount()
        setLayoutManager(mAreaHomeEntities!!.size)
        mHomeAdapter!!.addAll(mAreaHomeEntities)
    }

    override fun getDarkMode(): Boolean
        = false

/**
 * Call refresh token api
 * @param c activity
 */
    fun callApiRefreshToken(c: Activity) {
        // Sends the stored refresh token. New access and refresh tokens are saved only when a
        // result arrives and a home token is stored; error and failure are ignored.
        val oldRefreshToken = AppTokenManager.getInstance().getRefreshToken(c)
        val userRefreshToken = UserRefreshToken(oldRefreshToken)
        val call =
            ApiUtils.getUserServiceOauth2().refreshToken(userRefreshToken)
        ApiCallListener.callApiRefreshToken(call, "RefreshToken", object :
            ApiRefreshResponseListener<Oauth2LoginData> {
            override fun error(strApiName: String, errorMessage: String) {

            }

            override fun failure(strApiName: String, errorMessage: String) {

            }

            override fun success(strApiName: String, result: Oauth2LoginData?) {
                // Home-token check on success.
                if (result != null && !TextUtils.isEmpty(AppTokenManager.getInstance().getHomeToken(context))) {

                    // Save user token to share preferences
                    AppTokenManager.getInstance().setAccessToken(c, result.accessToken)
                    AppTokenManager.getInstance().setRefreshToken(c, result.refreshToken)
                }
            }
        })
    }

    /**
     * A null message becomes empty before it reaches the one-argument showError.
     */
    fun handleAreaHomeWhenError(message: String?) {
        showError(message.orEmpty())
    }

    /**
     * Show error
     * @param message message
     */
    fun showError(context: Context?, message: String?) {
        // A null or empty message shows nothing; otherwise the message is shown in an alert titled
        // notification and also logged as an error.
        if (!TextUtils.isEmpty(message)) {
            AppUtils.showAlertMsg(context, context?.getString(R.string.notification), message)
            LogUtils.e(message)
        }
    }

    /// Home selected
    override fun onCurrentItemChanged(viewHolder: RecyclerView.ViewHolder?, adapterPosition: Int) {
        //No need
    }

    override fun onHomeChosen(adapterPosition: Int) {
        // Skips the choice when the list is gone or a layout pass is running, since adapter
        // changes are not allowed during layout.
        if(mListHome == null || mListHome!!.isComputingLayout) {
            return
        }
        mHomeAdapter?.setHomeChoose(adapterPosition)
        val home: AreaEntity? = mAreaHomeEntities?.getOrNull(adapterPosition)
        // The change button is enabled only when the chosen tile's token differs from the active
        // one. Picking the active home therefore disables it, and picking another home enables it.
        mBtnChange?.isEnabled = mHomeToken != (home?.token ?: "")
    }

    override fun onHomeLongClicked(adapterPosition: Int, view: View) {
        //No need
    }

    /**
     * Opens AddHomeFragment with no home, so it starts empty, placed in MukeshR.id.content with
     * the final flag set to true.
     */
    override fun onAddHome() {
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK){
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()
        FragmentUtils.addFragment(fragmentManager, AddHomeFragment(), MukeshR.id.content, true)
    }

    //Show confirm dialog
    override fun showDialogConfirmDeleteHome(home: AreaEntity) {
        // Confirm dismisses the dialog and then checks for a home and a network before counting
        // rooms; cancel only dismisses.
        val confirmDialog = ChooseDialog.newInstance(getString(R.string.home_delete), getString(R.string.home_delete_confirm_message))
        confirmDialog.setOnConfirmListener(object : ChooseDialog.OnConfirmListener{
            override fun onConfirmed() {
                confirmDialog.dismiss()

                // Without a network, an alert is shown and nothing is sent.
                if (home == null) {
                    return
                }

                val isNetworkAvailable = AppUtils.isNetworkAvailable(requireContext())
                if (!isNetworkAvailable) {
                    AppUtils.showAlertMsg(
                        activity,
                        getString(R.string.notification),
                        getString(R.string.no_network)
                    )
                    return
                }
                getCountRoomInHome(home)
            }

            override fun onCancel() {
                confirmDialog.dismiss()
            }

        })
        confirmDialog.show(requireFragmentManager(), "DeleteConfirm")
    }

    /**
     * All three rows share the lastClickTime debounce and act on currentHome. A null currentHome
     * makes each row a no-op.
     */
    override fun onClick(p0: View?) {
        // Edit passes the home to AddHomeFragment.newInstance, add-member passes only its token to
        // InvitePeopleFragment, and delete asks for confirmation first.
        when(p0?.id) {
            R.id.linear_edit -> {
                if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK){
                    return
                }
                lastClickTime = SystemClock.elapsedRealtime()
                val home = currentHome
                if(home != null){
                    val addHomeFragment = AddHomeFragment.newInstance(home)
                    FragmentUtils.addFragment(
                        requireFragmentManager(),
                        addHomeFragment,
                        MukeshR.id.content,
                        true
                    )
                }
            }
            R.id.linear_add_member -> {
                if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK){
                    return
                }
                lastClickTime = SystemClock.elapsedRealtime()
                val home = currentHome

                if(home != null){
                    val token = home.token
                    val invitePeopleFragment = InvitePeopleFragment.newInstance(token)
                    FragmentUtils.addFragment(
                        requireFragmentManager(),
                        invitePeopleFragment,
                        MukeshR.id.content,
                        true
                    )
                }
            }
            R.id.linear_delete -> {
                if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK){
                    return
                }
                lastClickTime = SystemClock.elapsedRealtime()
                val home = currentHome

                if(home != null){
                    showDialogConfirmDeleteHome(home)
                }
            }
        }
    }

    //Get total room in home
    private fun getCountRoomInHome(home: AreaEntity) {
        // Counts rooms before deleting, because validateDeleteHome accepts only zero. A progress
        // dialog is shown for the duration of the request.
        if (isDestroyed) return
        showProcessDialog()
        val userToken = AppTokenManager.getInstance().getAccessToken(context)
        val call = ApiUtils.getAreaService().getListRoom(userToken, home.token)
        LogUtils.d("URL roomApi: " + call.request().url())
        ApiCallListener.callApi(
            activity,
            call,
            API_NAME_GET_LIST_ROOM,
            object : ApiResponseListener<AreaEntityResponse> {
                override fun success(strApiName: String, result: AreaEntityResponse?) {

                    // Success with data uses the server's room count. Success without data falls
                    // back to the count from the area view model for this home.
                    if (result != null && result.data != null) {
                        val listArea = result.data
                        val totalArea = listArea.size
                        validateDeleteHome(totalArea, home)
                    } else {
                        val totalRoom =
                            mAreaViewModel!!.getCountListRoom(context, home.token)
                        validateDeleteHome(totalRoom, home)
                    }
                }

                override fun error(strApiName: String, errorMessage: String) {
                    // An error message containing this home's token is treated as the home already
                    // being gone on the server.
                    if (!TextUtils.isEmpty(errorMessage) && errorMessage.contains(home.token)) {
                        dismissProcessDialog()

                        val appContext = context
                        // If it was the active home, the access and home tokens are cleared and a
                        // session-expired alert is shown. For any other home, an error is shown
                        // and both lists are reloaded.
                        if (mHomeToken == home.token) {
                            val activity = activity
                            AppTokenManager.getInstance().setAccessToken(appContext, "")
                            AppTokenManager.getInstance().setHomeToken(appContext, "")
                            AppUtils.showAlertMsgSessionExpired(
                                appContext,
                                getString(R.string.home_selected_is_deleted),
                                getString(R.string.session_expired_message),
                                ExpiredSessionConfirmListener(appContext, activity)
                            )
                        } else {
                            val message = getString(R.string.home_cannot_update_delete)
                            showError(context, message)
                            getListHome()
                            getListRole()
                        }
                        return
                    }
                    // Other errors and failures fall back to the locally held count. A null view
                    // model yields -1, which validateDeleteHome rejects.
                    val totalRoom = mAreaViewModel?.getCountListRoom(context, home.token)
                    validateDeleteHome(totalRoom ?: -1, home)
                }

                override fun failure(strApiName: String, errorMessage: String) {
                    val totalRoom =
                        mAreaViewModel?.getCountListRoom(context, home.token)
                    validateDeleteHome(totalRoom ?: -1, home)
                }

                // After a token refresh the same room request is sent again, so the delete flow
                // resumes without a new tap.
                override fun refreshTokenCompleted(strApiName: String) {
                    dismissProcessDialog()
                    if (API_NAME_GET_LIST_ROOM == strApiName) {
                        getCountRoomInHome(home)
                    }
                }
            })
    }

    /**
     * Example: 0 rooms goes on to the delete call with the progress dialog still up; 2 rooms or -1
     * dismisses it and shows home_delete_unsuccessfully.
     */
    private fun validateDeleteHome(totalRoom: Int, home: AreaEntity) {
        if (totalRoom == 0) {
            executeDeleteHome(activity, home)

        } else {
            dismissProcessDialog()
            AppUtils.showAlertMsg(activity, getString(R.string.notification), getString(R.string.home_delete_unsuccessfully))
        }
    }

    //Execute api to delete home
    fun executeDeleteHome(context: Activity?, home: AreaEntity) {
        // The response goes to ExecuteDeleteHomeApiListener with this fragment, the home and
        // requireActivity(), which throws if the fragment is detached at that moment.
        val userToken = AppTokenManager.getInstance().getAccessToken(context)
        val call = ApiUtils.getAreaService().deleteAreaHome(userToken, home.token)
        ApiCallListener.callApi(context, call, API_NAME_DELETE_HOME, ExecuteDeleteHomeApiListener(this, home, requireActivity()))
    }

    /**
     * Returns early when detached or destroyed, so no request is sent.
     */
    private fun getListRole(){
        if (context == null || isDestroyed) return
        val userToken = AppTokenManager.getInstance().getAccessToken(context)
        // The request body is an empty JSON object.
        val body = JsonObject()

        val call = ApiUtils.getUserService().getListRole(userToken, body)
        LogUtils.d("URL roleApi: " + call.request().url())

        swipeLayout?.isRefreshing = true
        ApiCallListener.callApi(activity, call, API_NAME_GET_LIST_ROLE, object : ApiResponseListener<ListRoleResponse> {
            override fun success(strApiName: String, result: ListRoleResponse?) {
                swipeContainer?.isRefreshing = false
                // Roles are stored only when the list is non-empty, so an empty or null reply
                // keeps the previous roles. The adapter is then asked to rebind every tile.
                if (result?.data != null && !result.data!!.isEmpty()){
                    val resultListRole = result.data!!
                    UserPreferencesUtils.setListRoleData(context, resultListRole)
                    mHomeAdapter?.notifyDataSetChanged()
                }
            }

            override fun failure(strApiName: String, errorMessage: String) {
                swipeContainer?.isRefreshing = false
            }
            override fun error(strApiName: String, errorMessage: String) {
                swipeContainer?.isRefreshing = false
            }

            // Retries only for the role call's own API name.
            override fun refreshTokenCompleted(strApiName: String) {
                swipeContainer?.isRefreshing = false
                if (API_NAME_GET_LIST_ROLE == strApiName) {
                    getListRole()
                }
            }
        })
    }

    /**
     * The card shows the first entry whose token equals mHomeToken, with its image URL or the
     * default icon when the URL is empty, plus its name and description. Nothing happens when the
     * token is null or the list is null or empty.
     */
    fun displayCardHomeRecently(){
        if (mHomeToken != null && !mAreaHomeEntities.isNullOrEmpty()){
            for (home: AreaEntity in mAreaHomeEntities!!){
                if(mHomeToken == home.token){
                    currentHome = home
                    val imageUrl = home.imageUrl

                    if(!imageUrl.isNullOrEmpty()){
                        requireView().findViewById<SimpleDraweeView>(R.id.home_recently_icon)?.setImageURI(home.imageUrl)
                    } else {
                        requireView().findViewById<SimpleDraweeView>(R.id.home_recently_icon)?.setActualImageResource(R.drawable.ic_home_default)
                    }

                    requireView().findViewById<TextView>(R.id.txt_home_name)?.text = home.name
                    requireView().findViewById<TextView>(R.id.txt_home_description)?.text = home.description
                    break
                }
            }

            // Holding the home is skipped for members.
            if(!UserPreferencesUtils.isMember(context, currentHome?.token)){
                setHomeHold(currentHome)
            }

            // Owner shows edit, add-member and delete rows with weightSum 10.
            if(UserPreferencesUtils.isOwner(context, currentHome?.token)) {
                requireView().findViewById<TextView>(R.id.txt_recently)?.text = "${context?.getString(R.string.recently)} (${context?.getString(R.string.owner)})"
                requireView().findViewById<LinearLayout>(R.id.linear_button)?.visibility = LinearLayout.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.linear_edit)?.visibility = LinearLayout.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.linear_add_member)?.visibility = LinearLayout.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.linear_delete)?.visibility = LinearLayout.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.linear_button)?.weightSum = 10f
            }
            else if(UserPreferencesUtils.isAdmin(context, currentHome?.token)) {
                // Admin hides edit and delete, keeps add-member visible, and sets weightSum to 5.
                requireView().findViewById<TextView>(R.id.txt_recently)?.text = "${context?.getString(R.string.recently)} (${context?.getString(R.string.admin)})"
                requireView().findViewById<LinearLayout>(R.id.linear_button)?.visibility = LinearLayout.GONE
                requireView().findViewById<LinearLayout>(R.id.linear_edit)?.visibility = LinearLayout.GONE
                requireView().findViewById<LinearLayout>(R.id.linear_add_member)?.visibility = LinearLayout.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.linear_delete)?.visibility = LinearLayout.GONE
                requireView().findViewById<LinearLayout>(R.id.linear_button)?.weightSum = 5f
            } else {
                // Any role that is neither owner nor admin gets the member label and the whole
                // button row hidden.
                requireView().findViewById<TextView>(R.id.txt_recently)?.text = "${context?.getString(R.string.recently)} (${context?.getString(R.string.member)})"
                requireView().findViewById<LinearLayout>(R.id.linear_button)?.visibility = LinearLayout.GONE
            }

            // Moving the active home first changes only the list order; the adapter is not
            // notified inside this method.
            moveCurrentHomeToFirst()
        }
    }

    /**
     * Does nothing when currentHome or the list is null.
     */
    private fun moveCurrentHomeToFirst() {
        if (currentHome != null) {
            val homesList = mAreaHomeEntities ?: return
            // remove works by equality. Reinsertion at index 0 happens only if the home was
            // actually found, so a home missing from the list is never added.
            if (homesList.remove(currentHome)) {
                homesList.add(0, currentHome!!)
            }
        }
    }

    /**
     * API names are passed to ApiCallListener and compared in refreshTokenCompleted to decide
     * which request to retry.
     */
    companion object {
        private const val API_NAME_GET_LIST_HOME = "GetListHome"
        private const val API_NAME_GET_LIST_ROOM = "GetListRoom"
        private const val API_NAME_GET_HOME = "GetAreaApi"
        private const val API_NAME_GET_LIST_ROLE = "GetRoles"
        private const val API_NAME_DELETE_HOME = "DeleteAreaHome"
    }
}
