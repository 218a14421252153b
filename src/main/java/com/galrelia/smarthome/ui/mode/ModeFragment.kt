/*
 * Shows the current home's scenes as a two-column grid, keeps that list in step with the server
 * and runs a scene when its tile is tapped. loadModes asks the server for the list, stores the
 * reply locally through handleSyncData and renders it through handleResponse. When the device is
 * offline, on a demo account or after a failed request, the locally stored list in mModeInfoDb is
 * rendered instead. handleResponse keeps only this home's scenes in mModeInfoServer, and
 * handleSearch filters that list into ModeAdapter, adding an add-scene tile for owners and admins.
 * Running a scene goes over OpenHAB or the cloud API and ends in updateStateMode, which shows a
 * toast and polls device states. isLoading, lastClickTime and isExecuteSceneCompleted keep
 * reloads, clicks and execution results from overlapping.
 */
package com.galrelia.smarthome.ui.mode

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Message
import android.os.SystemClock
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.annimon.stream.Stream
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson
import com.mukesh.R as MukeshR
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.common.OpenhabConnectService
import com.galrelia.smarthome.service.device.PersistenceService
import com.galrelia.smarthome.service.event.device.MsgAddDevice
import com.galrelia.smarthome.service.event.device.MsgDeleteDevice
import com.galrelia.smarthome.service.event.mode.MsgAddMode
import com.galrelia.smarthome.service.event.mode.MsgDeleteMode
import com.galrelia.smarthome.service.event.mode.MsgRefreshScene
import com.galrelia.smarthome.service.event.mode.MsgSyncScene
import com.galrelia.smarthome.service.event.mode.MsgUpdateMode
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.ExecuteSceneResult
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo
import com.galrelia.smarthome.service.model.mode.ModeHomeResponse
import com.galrelia.smarthome.service.scene.SceneService
import com.galrelia.smarthome.service.vm.ImageIconViewModel
import com.galrelia.smarthome.service.vm.ModeAreaViewModel
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.dashboard.DashboardActivity
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.mode.add.AddModeFragment
import com.galrelia.smarthome.ui.mode.base.BaseModeAutomationFragment
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.CustomToast
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.StringUtils
import com.galrelia.smarthome.utils.demo.DemoDataUtils
import com.galrelia.smarthome.utils.searching.DeviceEntitySearchUtil
import com.galrelia.smarthome.utils.view.SearchEditText
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.piruin.quickaction.ActionItem
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.lang.ref.WeakReference
import java.util.Locale

class ModeFragment : BaseModeAutomationFragment(), ModeAdapter.ItemClickListener {

    private var mModeAdapter: ModeAdapter? = null
    private var mLayoutManager: GridLayoutManager? = null
    private var mListMode: RecyclerView? = null
    /**
     * True from the moment loadModes sends its request until any of its four callbacks runs.
     * loadModes, onRefresh, onAddModeClick and the MsgAddMode handler all check it, so only one
     * list request is in flight at a time.
     */
    private var isLoading = false
    private var mImageIconViewModel: ImageIconViewModel? = null
    private var mModeAreaViewModel: ModeAreaViewModel? = null
    private var mRootView: View? = null
    /**
     * Despite the name, this is a list of the names of the scenes in mModeInfoServer.
     * handleResponse rebuilds it, and onAddModeClick hands it to AddModeFragment.
     */
    private var mModeNameMap: MutableList<String>? = null
    private var mNumOfScene: TextView? = null
    /**
     * Measured once in onCreate. onViewCreated compares it with 9.9 on tablets and 5.5 on phones
     * to pick mRows.
     */
    private var mScreenSize = 0.0
    /**
     * The latest list from the local store observed through ModeAreaViewModel. It is rendered
     * directly when offline or on a demo account, and it is the fallback when the server request
     * fails. It is emptied when a gateway is added or removed.
     */
    private var mModeInfoDb: List<ModeHomeInfo>? = null
    /**
     * This home's scenes as last rendered, and the only source handleSearch filters. It is set to
     * null when the server returns no scenes.
     */
    private var mModeInfoServer: MutableList<ModeHomeInfo>? = null
    /**
     * Replaced as a whole each time the DeviceViewModel observer fires. Only the demo path in
     * onActiveModeSelect reads it, to find which devices a scene touches.
     */
    private var listAllDevice: ArrayList<DeviceEntity> = arrayListOf()
    private var mDeviceViewModel: DeviceViewModel? = null
    /**
     * The coroutine that polls device states after a scene ran. Only one is kept: a new run
     * cancels the previous one, and handleExecSceneResult cancels it once a result arrives.
     */
    private var mJobExecuteScene: Job? = null
    /**
     * Set by executeMode and never cleared anywhere in this class. After one cloud execution,
     * executeScenesOpenHab goes straight to the cloud API.
     */
    private var isExecuteSw = false

    /**
     * Name of the scene last tapped, used in every execution toast. updateStateMode shows no toast
     * while it is empty.
     */
    internal var mModeName = ""
    /**
     * When set, it receives forwarded visibility hints and back presses. onDestroy drops it.
     */
    private var addModeFragment: WeakReference<AddModeFragment>? = null

    /**
     * Set false when the edit or add screen replaces this one, and true again on back. While
     * false, focusing the search field does not enter search mode and sendBackClick does not
     * handle search.
     */
    private var isFragmentVisible = true
    /**
     * Read from the arguments. When non-empty, handleSearch shows only scenes that hold a command
     * for this device token; when empty, it shows all scenes.
     */
    private var mDeviceToken = ""

    /**
     * Cleared when a scene is tapped and set once its result has been handled or the demo command
     * was sent. It is cleared again 2 s after a handled result. While it is true,
     * handleExecSceneResult ignores incoming results.
     */
    internal var isExecuteSceneCompleted = false

    /**
     * Starts at FOUR. onViewCreated changes it to FIVE for phones larger than 5.5.
     */
    private var mRows = DeviceUtils.ROW_SIZE.FOUR.row
    /**
     * True while the search field has focus. While it is set, handleSearch drops the add tile,
     * shows a found-count label, and shows no tiles for an empty query.
     */
    var searchModeEnable = false
    private var searchView: SearchEditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The three lists start empty rather than null, so the first handleResponse and
        // onAddModeClick have something to read before any data arrives.
        mModeNameMap = ArrayList()
        mModeInfoDb = ArrayList()
        mModeInfoServer = ArrayList()
        initProgressDialog(false)

        checkOpenHabAvailable()
        initQuickAction()

        mScreenSize = getSizeScreen()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_mode, container, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mRootView = view
        setupSwipeRefresh(requireView().findViewById(R.id.refresh_layout))
        // This touch listener returns true, so touches on the empty scenes area are consumed after
        // the keyboard is hidden. The list's listener below returns false so that scrolling and
        // tile clicks still reach the RecyclerView.
        mRootView?.findViewById<View>(R.id.layout_scenes)?.setOnTouchListener { _, _ ->
            AppUtils.hideSoftKeyboard(requireActivity())
            true
        }
        val mLabelNoScene = requireView().findViewById<TextView>(R.id.no_data_yet_dsc)
        mLabelNoScene.text = resources.getString(R.string.control_device_over_scene)
        mNumOfScene = mRootView?.findViewById(R.id.txt_scene_count)
        mListMode = mRootView?.findViewById(R.id.list_modes)
        mListMode?.isNestedScrollingEnabled = false
        // Add Touch Listener to dismiss Keyboard
        mListMode?.setOnTouchListener { _, _ ->
            AppUtils.hideSoftKeyboard(requireActivity())
            false
        }
        // Examples: a 6.1-inch phone gets FIVE and a 5.0-inch phone keeps FOUR. A tablet above 9.9
        // is set to FOUR, which equals the default.
        if (isTablet()) {
            if (mScreenSize > 9.9) {
                mRows = DeviceUtils.ROW_SIZE.FOUR.row
            }
        } else {
            if (mScreenSize > 5.5) {
                mRows = DeviceUtils.ROW_SIZE.FIVE.row
            }
        }
        // The grid always has two columns, whatever mRows holds.
        mLayoutManager = GridLayoutManager(context, 2,
            GridLayoutManager.VERTICAL,
            false
        )
        mListMode?.layoutManager = mLayoutManager
        mListMode?.setHasFixedSize(true)
        // Lets up to 20 normal scene tiles be pooled for reuse, so that rebinding the whole list
        // after a search or a reload does not inflate new views.
        mListMode?.recycledViewPool?.setMaxRecycledViews(ModeAdapter.ItemLayoutType.TYPE_NORMAL.ordinal, 20)
        mModeAdapter = ModeAdapter(context, isDemoAccount())
        mModeAdapter?.setItemClickListener(this)
        mListMode?.adapter = mModeAdapter

        searchView = mRootView?.findViewById(R.id.ev_search_all)

        // Update Current ImageIcon
        val mImageIconViewModel = ViewModelProvider(this).get(ImageIconViewModel::class.java)
        this.mImageIconViewModel = mImageIconViewModel
        // Icons reach the adapter only when the list is non-null and non-empty; an empty update
        // leaves the current icons in place.
        mImageIconViewModel.listImageScene?.observe(viewLifecycleOwner, Observer {
            if (it == null) return@Observer
            if (it.isNotEmpty()) mModeAdapter?.addImageIconScenes(it)
        })

        val homeToken = AppTokenManager.getInstance().getHomeToken(context)

        mModeAreaViewModel = ViewModelProvider(this).get(ModeAreaViewModel::class.java)
        // Every emission updates the offline cache. It is rendered only when there is no
        // connection or on a demo account; otherwise the server reply from loadModes drives the
        // list, and rendering here as well would overwrite it.
        mModeAreaViewModel?.getAllModes(homeToken)?.observe(viewLifecycleOwner, Observer {
            mModeInfoDb = it
            if (!isConnectedInternet || isDemoAccount()) this.handleResponse(it)
        })

        /**
         * for list device in scene
         */
        arguments?.let {
            mDeviceToken = it.getString(DEVICE_TOKEN) ?: ""
        }


        // Quick Action
        initQuickActionScene()
        // The first load shows the swipe spinner and, through handleResponse, the list animation.
        loadModes(true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val searchToast = getString(R.string.no_scene_found)
        setMessageNotFoundSearch(searchToast)
        initSearchView()
        requireView().findViewById<Button>(R.id.btn_create_smart).setOnClickListener {
            onAddModeClick()
        }

        // Observes every device of the home. The list is kept for demo scene execution.
        mDeviceViewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
        mDeviceViewModel?.getDeviceHome(AppTokenManager.getInstance().getHomeToken(activity))?.observe(viewLifecycleOwner, Observer {
            listAllDevice.clear()
            listAllDevice.addAll(it)
        })
        setNetworkChangeListener(object : BaseFragment.NetworkChangeListener {
            override fun handleWifiConnected() {
                // Reconnecting triggers a reload only when nothing is shown yet, so a populated
                // list is not reloaded on each Wi-Fi change.
                if (mModeInfoServer.isNullOrEmpty()) onRefresh()
            }

            override fun handleWifiNotConnected() {}
        })

    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Forwarded to the add screen as well, so it knows whether the tab is showing.
        isFragmentVisible = isVisibleToUser
        addModeFragment?.get()?.setUserVisibleHint(isVisibleToUser)
    }

    override fun onBottomMenuSwitchChanged(isEnable: Boolean, data: Any?) {}

    override fun onBottomMenuItemClick(itemID: Int, data: Any?){
        if (data == null) return
        // Item 0 opens the edit screen. Item 1 removes the scene from favourites first and then
        // asks whether to delete it. Any other id, or data that is not a ModeHomeInfo, does
        // nothing.
        when (itemID) {
            0 -> {
                if (data is ModeHomeInfo) {
                    onEditModeClick(data)
                }
            }
            1 -> {
                if (data is ModeHomeInfo) {
                    removeSceneFav(data)
                    showPopupDeleteScene(data)
                }
            }
            else -> {

            }
        }
    }
    
    override fun onAddAddButtonClick() = onAddModeClick()

    override fun sendBackClick(): Boolean{
        // While the tab is showing and searching, the first back press only leaves search mode and
        // is reported as handled. Otherwise the add screen, if any, decides, and the press is not
        // handled here.
        return if (isFragmentVisible && searchModeEnable) {
            disableSearchMode()
            true
        } else addModeFragment?.get()?.onBackPressed() ?: false
    }

    override fun needClearSearchText() = disableSearchMode()

    override fun onBackPressed(): Boolean {
        // Returning from edit or add makes the tab visible again, and clearing focus keeps the
        // search field from re-entering search mode on its own.
        blockingFunction(100) {
            isFragmentVisible = true
            searchView?.clearFocus()
        }
        return super.onBackPressed()
    }
    
    fun getListSceneIDOfAdapter(): List<String>? = mModeAdapter?.listSceneID

    private fun initQuickActionScene() {
        // Ids 8 and 9 label the edit and delete entries. Both gradient colours are the same, so
        // the quick action background is a flat colour.
        val items = mutableListOf<ActionItem>()
        items.apply {
            add(
                ActionItem(
                    8,
                    getString(R.string.edit_scene),
                    R.drawable.ic_quick_edit
                )
            )
            add(
                ActionItem(
                    9,
                    getString(R.string.delete_scene),
                    R.drawable.ic_quick_delete
                )
            )
        }
        val color = ResourcesCompat.getColor(resources, R.color.bg_quick_scene, null)
        val colorArr = intArrayOf(color, color)
        setupQuickActionScene(items, GradientDrawable.Orientation.LEFT_RIGHT, colorArr, color, R.color.colorPrimary)
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onMessageEvent(syncScene: MsgSyncScene?) {
        // Delivered on a background thread, so the reload is posted to the UI thread. Only
        // "create" and "delete" actions, in any letter case, reload the list, without the spinner;
        // other actions are ignored.
        if (syncScene == null) return
        syncScene.data?.let{
            when (it.action.toLowerCase()) {
                "create", "delete" ->
                    activity?.runOnUiThread {
                        Log.d(TAG, "onMessageEvent - MsgSyncScene")
                        loadModes(isShowProcess = false)
                    }
                else -> {
                    //nothing
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(msg: MsgRefreshScene) {
        // Only refresh requests addressed to the edit screen's companion class are handled; all
        // other MsgRefreshScene targets are ignored.
        if (msg.toClass == EditModeFragment.Companion.javaClass) {
            Log.d(TAG, "onMessageEvent - MsgRefreshScene")
            this.onRefresh()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onMessageEvent(device: MsgDeleteDevice) {
        // When the removed device is a gateway, the shown and cached scenes are emptied before
        // reloading. loadModes then finds no gateway and shows the no-gateway layout instead of
        // the old gateway's scenes.
        if (device.isSuccess) {
            if (device.deviceTypeToken == ThingType.Gateway.type) {
                setDataEmpty(true)
                mModeInfoServer?.clear()
                mModeInfoDb = emptyList()
            }
            onRefresh()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onMessageEvent(result: MsgAddDevice) {
        // Only a newly added gateway matters here. The scenes of the previous gateway are cleared
        // before the reload fetches the new ones.
        if (result.isAdded && ThingType.Gateway.type == result.deviceType) {
            setDataEmpty(true)
            mModeInfoServer?.clear()
            mModeInfoDb = emptyList()

            onRefresh()
        }
    }

    /**
     * API & SYNC-DATA
     */

    private fun loadModes(isShowProcess: Boolean) {

        // No request is sent for demo accounts or after destruction, and none is sent while
        // another is still pending.
        if (isLoading || isDemoAccount() || isDestroyed) return

        val gwId = AppTokenManager.getInstance().getGatewayPw(context)

        // Without a gateway there can be no scenes. The adapter is emptied, the no-gateway layout
        // is shown and no request is sent. With a gateway, only the empty-state label is reset
        // before loading.
        if (TextUtils.isEmpty(gwId)) {
            mModeAdapter?.clearAllData()
            handleLayoutWithGw(gwId)
            return
        } else {
            handleLayoutWithGw(gwId)
        }

        Log.d(TAG, "loadModes")

        // Set before the request so that events arriving during the call cannot start a second
        // one. Every callback below resets it.
        isLoading = true
        if (isShowProcess) {
            showSwipeRefresh()
        }

        val mHomeToken = AppTokenManager.getInstance().getHomeToken(context)
        val token = AppTokenManager.getInstance().getAccessToken(context)
        val call = ApiUtils.getModeService().getListMode(token, mHomeToken)

        ApiCallListener.callApi(activity, call, API_NAME_GET_LIST_SCENES, object : ApiResponseListener<ModeHomeResponse> {
                override fun success(strApiName: String, response: ModeHomeResponse?) {
                    isLoading = false
                    hideSwipeRefresh()
                    // A non-empty reply is written to the local store first and then rendered,
                    // animating only when the spinner was shown. An empty or missing reply nulls
                    // mModeInfoServer, so handleResponse shows the no-scene layout rather than the
                    // old list.
                    if (response != null && !response.data.isNullOrEmpty()) {
                        handleSyncData(response.data!!)
                        handleResponse(response.data, isShowProcess)
                    } else {
                        mModeInfoServer = null
                        handleResponse(null, false)
                    }
                }

                override fun error(strApiName: String, error: String) {
                    isLoading = false
                    hideSwipeRefresh()
                    this@ModeFragment.showError(error)
                    // On a server error the message is shown and the cached local list, if any, is
                    // rendered in place of the server data.
                    if (mModeInfoDb?.isNotEmpty() == true) {
                        handleResponse(mModeInfoDb, isShowProcess)
                    }
                }

                override fun failure(strApiName: String, message: String) {
                    isLoading = false
                    hideSwipeRefresh()
                    this@ModeFragment.showError(message)
                    if (mModeInfoDb?.isNotEmpty() == true) {
                        handleResponse(mModeInfoDb, isShowProcess)
                    }
                }

                // After a token refresh the same load runs again. The name check limits the retry
                // to this request.
                override fun refreshTokenCompleted(strApiName: String) {
                    isLoading = false
                    hideSwipeRefresh()
                    if (API_NAME_GET_LIST_SCENES == strApiName) loadModes(isShowProcess)
                }

            })
    }

    private fun handleLayoutWithGw(gwId: String?) {
        // Shown when the home has no gateway. Only owners and admins are told to add one; other
        // users see a not-authorized message. The create button is hidden in both cases.
        if (TextUtils.isEmpty(gwId)) {
            getSwipeLayout()?.isRefreshing = false
            showNotFoundSmartData()
            requireView()
                .findViewById<Button>(R.id.btn_create_smart)
                ?.visibility = View.GONE
            val tv = requireView().findViewById<TextView>(R.id.no_data_yet_dsc)
            if (tv != null) {
                val text = if (isOwnerOrAdmin()) {
                    resources.getString(R.string.add_gateway_to_add_scene)
                } else {
                    resources.getString(R.string.you_are_not_authorized)
                }
                tv.text = text
            }
        } else {
            val mLabelNoScene = requireView().findViewById<TextView>(R.id.no_data_yet_dsc)
            mLabelNoScene?.text = resources.getString(R.string.control_device_over_scene)
        }
    }

    private fun handleSyncData(api: List<ModeHomeInfo>) {

        // Created here if onViewCreated has not yet done so, so that syncing never depends on the
        // view having been built.
        if (mModeAreaViewModel == null) mModeAreaViewModel =
            ViewModelProvider(this).get(ModeAreaViewModel::class.java)

        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        // Writes the server list into the local store for this home, which the getAllModes
        // observer then reports back as mModeInfoDb.
        mModeAreaViewModel?.syncData(api, homeToken)
    }

    /**
     * Action Add/Edit Mode Done Event
     */

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(result: MsgAddMode) {
        if (result.isAddSuccess) {
            Log.d(TAG, "onMessageEvent - MsgAddMode")
            // Skipped while a load is running or while the RecyclerView is computing a layout.
            // RecyclerView does not allow adapter changes during a layout pass.
            if (!isLoading && (mListMode?.isComputingLayout != true)) loadModes(false)
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(mode: MsgDeleteMode) {
        // Deletion and update reloads run without the spinner. loadModes itself ignores the call
        // while a load is in flight.
        if (mode.isDeleted) {
            Log.d(TAG, "onMessageEvent - MsgDeleteMode")
            this@ModeFragment.loadModes(false)
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(mode: MsgUpdateMode) {
        if (mode.isUpdate) {
            Log.d(TAG, "onMessageEvent - MsgUpdateMode")
            this@ModeFragment.loadModes(false)
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(update: Message?) {
        update?.run {
            // A dimension-change message only rebinds the existing tiles; no data is reloaded.
            if (ParamsConstant.TYPE_DIMENSION_CHANGE == what) {
                mModeAdapter?.notifyDataSetChanged()
                return
            }
        }
    }

    /**
     * Init SearchView or Clear Keyword Search
     */

    private fun initSearchView() {
        // Clearing the text fires afterTextChanged, which reruns handleSearch with an empty query.
        searchView?.onRightDrawableClicked { it.text.clear() }
        searchView?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // The trim removes spaces and control characters at both ends, so a query of only
                // spaces acts as an empty one.
                handleSearch(s.toString().trim { it <= ' ' }, true)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                //not action
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                //not action
            }
        })
        searchView?.onFocusChangeListener = View.OnFocusChangeListener { _: View, hasFocus: Boolean ->
            if (hasFocus && isFragmentVisible) {
                enableSearchMode()
            }
        }
        requireView().findViewById<TextView>(R.id.txt_cancel_search)?.setOnClickListener { disableSearchMode() }
    }

    /**
     * Show Data Response
     */

    private fun handleResponse(datas: List<ModeHomeInfo>?, isShowAnimation: Boolean = true) {
        // Returns early once the fragment is destroyed; the server and local-store callbacks can
        // arrive after that.
        if (isDestroyed) return
        try {
            Log.d(TAG, "handleResponse - Start")
            // The empty flag reflects the input before the home filter. A list whose scenes all
            // belong to other homes is not flagged empty, yet it leaves mModeInfoServer empty.
            setDataEmpty(datas.isNullOrEmpty())
            if (!isDataEmpty()) {
                showLabelCountSmart()
                val homeToken = AppTokenManager.getInstance().getHomeToken(context)
                // Example: three scenes arrive and one has the current home token. mModeInfoServer
                // becomes that one scene.
                val mListMode = Stream.of(datas!!).filter { it.homeToken == homeToken }.toList()
                // Members who are neither owner nor admin get every scene marked not editable.
                if (!isOwnerOrAdmin()) {
                    Stream.of(mListMode).forEach { it.isEdited = false }
                }

                mModeInfoServer = mListMode
                if (isShowAnimation) {
                    this.mListMode?.layoutAnimation = AnimationUtils.loadLayoutAnimation(
                        context,
                        R.anim.list_layout_anim
                    )
                }
            }
            // mModeInfoServer may still hold the previous list when the input was empty. In that
            // case handleSearch sees the empty flag and shows the no-scene layout itself.
            if (!mModeInfoServer.isNullOrEmpty()) {
                showLabelCountSmart()
                handleSearch(search_txt = searchView?.text.toString().trim { it <= ' ' }, filter = false)
            } else {
                showLayoutNoScene()
                if (isOwnerOrAdmin() && !isDemoAccount()) {
                    // Owners and admins get an empty list pushed to the adapter while no scene
                    // exists.
                    val list = arrayListOf<ModeHomeInfo>()
                    mModeAdapter?.addAll(list)
                }
            }
            try {
                // Rebuilt after every render, so the add screen always receives the names of the
                // scenes shown.
                mModeNameMap = mModeInfoServer?.map { it.name }?.toMutableList() ?: arrayListOf()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (e: IndexOutOfBoundsException) {
            LogUtils.e("Mode Current not exist!")
        }
    }

    private fun showLayoutNoScene() {
        // Resets the counter and empties the adapter before showing the empty-state layout.
        mNumOfScene?.text = "0"
        mModeAdapter?.clearAllData()
        showNotFoundSmartData()
    }

    private fun getFilterMode(datas: List<ModeHomeInfo>): List<ModeHomeInfo> {
        // Keeps only the scenes whose homeToken equals the current home token; an empty input
        // gives an empty list.
        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        return Stream.of(datas).filter { it.homeToken == homeToken }.toList()
    }

    override fun onEditModeClick(mode: ModeHomeInfo) {
        //setup delay click event
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK || !isAdded || isDemoAccount()) return
        lastClickTime = SystemClock.elapsedRealtime()

        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        val fragment = EditModeFragment.newInstance(mode, homeToken)
        FragmentUtils.replaceFragment(fragmentManager, fragment, MukeshR.id.content, true)
        // Marks this tab as covered, so search focus and back handling stay with the edit screen.
        isFragmentVisible = false
    }

    override fun onActiveModeSelect(mode: ModeHomeInfo) {
        if (!isAdded) return

        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) return
        lastClickTime = SystemClock.elapsedRealtime()

        // The name and the cleared flag must be set before any result arrives, because toasts and
        // handleExecSceneResult read them.
        mModeName = mode.name
        isExecuteSceneCompleted = false

        if (isDemoAccount()){
            // Demo accounts send nothing to a gateway. The scene's devices are resolved from
            // listAllDevice, a demo command is published on the persistence topic, and success is
            // reported at once.
            val mListDevice = DeviceEntitySearchUtil.getInstance().getDevicesInSceneObject(mode, listAllDevice)
            DemoDataUtils.getInstance().sendDemoCommandSence(PersistenceService.persistenceTopic, mListDevice, mode)
            isExecuteSceneCompleted = true
            updateStateMode(true, "")
            return
        }

        // A failed scene, or an offline gateway, stops execution with an error message before any
        // request is sent.
        if (SceneService.isSceneFail(mode)) {
            val t = this.getString(R.string.scene_fail)
            showError(t)
            return
        }
        if (!isGwOnline()) {
            val t = this.getString(R.string.gw_offline)
            showError(t)
            return
        }
        restartTopic()

        val mInstance = OpenhabConnectService.getInstance()
        // With an open OpenHAB connection the local path is tried first; otherwise the cloud API
        // runs the scene behind a progress dialog.
        if (mInstance.isConnectOpen) executeScenesOpenHab(mode.id) else {
            showProcessDialog(false)
            executeMode(mode.id)
        }
    }

    override fun onLongSceneClick(mode: ModeHomeInfo, view: View) {
        // Only owners and admins on a real account get the long-press menu. The tile's current
        // image and label are passed along so the menu can show them.
        if (mModeAdapter == null) return
        if (!isOwnerOrAdmin()) return
        if (!isAdded || isDemoAccount()) return
        val img = view.findViewById<SimpleDraweeView>(R.id.img_mode)
        val lbl = view.findViewById<TextView>(R.id.txt_ModeName)
        showAndHandleMenuItemLongClick(requireContext(), img?.drawable, mode.imageUrl, lbl?.text?.toString() ?: "", false, mode)
    }

    override fun addAddModeClicked() {
        onAddModeClick()
    }

    private fun onAddModeClick() {
        // Prevent multi clicks
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) return
        lastClickTime = SystemClock.elapsedRealtime()

        // Blocked while a load runs, so the add screen never receives a stale name list.
        if (isLoading) return

        if (mModeNameMap == null) mModeNameMap = ArrayList()
        val f = AddModeFragment.newInstance(mModeNameMap!!, "")
        FragmentUtils.replaceFragment(fragmentManager, f, MukeshR.id.content, true)
        isFragmentVisible = false
    }

    override fun onRefresh() {
        // Demo accounts never load, so the spinner a pull gesture started is hidden here.
        if (isAdded && isDemoAccount()) hideSwipeRefresh()
        // Ignored while a load runs or while the list is computing a layout.
        if (isLoading || (mListMode?.isComputingLayout == true)) return
        loadModes(isShowProcess = true)
    }

    private fun executeMode(modeId: String) {
        // Marks that the cloud path has been used; from then on executeScenesOpenHab calls this
        // method directly.
        isExecuteSw = true
        showProcessDialog(false)
        val token = AppTokenManager.getInstance().getAccessToken(context)
        val call = ApiUtils.getModeService().executeMode(token, modeId)
        ApiCallListener.callApi(activity, call, API_NAME_EXECUTE_SCENE, object : ApiResponseListener<BaseResponse<*>?> {
                override fun success(strApiName: String, response: BaseResponse<*>?) {
                    updateStateMode(true, "")
                }

                override fun error(strApiName: String, error: String) {
                    updateStateMode(false, error)
                }

                override fun failure(strApiName: String, message: String) {
                    updateStateMode(false, message)
                }

                // After a token refresh the same scene is requested again; the name check keeps
                // other requests from retrying it.
                override fun refreshTokenCompleted(strApiName: String) {
                    if (API_NAME_EXECUTE_SCENE == strApiName) executeMode(modeId)
                }
            })
    }

    private fun executeScenesOpenHab(modeId: String) {
        showProcessDialog(false)
        if (isExecuteSw) {
            executeMode(modeId)
            return
        }
        isExecuteSw = false
        // The local call runs only when an OpenHAB address is saved and the service is available;
        // otherwise the cloud path is used.
        if (!TextUtils.isEmpty(PreferencesUtiles.getSpString(context, "openhab_ip", "")) && isOpenHabAvailable()) {
            val call = ApiUtils
                .getModeServiceOpenHab(getServerOpenHabIp())
                .executeModeOpenHab(modeId)
            ApiCallListener.callApi(activity, call, "exec_scene_openhab", object : ApiResponseListener<Void?> {
                        override fun success(strApiName: String, response: Void?) {
                            updateStateMode(true, "")
                        }

                        override fun error(strApiName: String, error: String) {
                            Log.d(TAG, "$strApiName error: $error")
                            // A message containing "404" means the scene does not exist on
                            // OpenHAB. The user is told, the dialog is closed and no cloud
                            // fallback follows. Any other error falls back to the cloud API.
                            if (error.contains("404")) {
                                CustomToast.makeText(
                                    requireActivity() as Activity,
                                    "\"$mModeName\" ${getString(R.string.scene_not_exits).toLowerCase()}",
                                    Toast.LENGTH_SHORT,
                                    CustomToast.TypeToast.ERROR
                                ).show()
                                isExecuteSceneCompleted = false
                                dismissProcessDialog()
                            } else {
                                executeMode(modeId)
                            }
                        }

                        override fun error(apiName: String, code: Int) {
                            // Codes 404 and 503 report that the device did not respond. Other
                            // codes are ignored here.
                            when (code) {
                                404, 503 -> updateStateMode(false, getString(R.string.no_response_from_device))
                                else -> {}
                            }
                        }

                        // A transport failure on the local path falls back to the cloud API.
                        override fun failure(strApiName: String, message: String) {
                            Log.d(TAG, "$strApiName failure: $message")
                            executeMode(modeId)
                        }
                    }, "error")
        } else {
            executeMode(modeId)
        }
    }

    fun handleExecSceneResult(data: String) {
        LogUtils.d("commandGroupExecResult Data: $data")
        // Parses the execution result sent back for a scene, which names the scene, carries a sync
        // id and holds a result value per device.
        val result = Gson().fromJson(data, ExecuteSceneResult::class.java)
        // Results that arrive while the flag is set are ignored. The flag is set by the demo path,
        // or for 2 s after a result has been handled.
        if (!isExecuteSceneCompleted) {
            // A device fails when its value is anything other than "SUCCESS", in any letter case.
            // Example: {a: SUCCESS, b: TIMEOUT} gives [b], so the singular device-error message is
            // used.
            val listDeviceIdError = result.results?.filter { !"SUCCESS".equals(it.value, true) }?.map { it.key }
            if (listDeviceIdError.isNullOrEmpty()) {
                if (requireActivity() != null) {
                    LogUtils.d("ModeFragment exec_success")
                    // The success toast is shown only when the result's sync id matches a scene in
                    // this list.
                    if (mModeAdapter?.containsSyncById(result.syncId) == true) {
                        CustomToast.makeText(
                            requireActivity() as Activity,
                            "\"${result.name}\" ${getString(R.string.exec_successfully).lowercase(
                                Locale.getDefault()
                            )}",
                            Toast.LENGTH_SHORT, CustomToast.TypeToast.SUCCESS
                        ).show()
                    }
                }
            } else {
                val deviceCountsFailed = listDeviceIdError.size
                var msg = "\"${result.name}\""
                // The message depends on the count: one failed device uses the singular text, more
                // than one uses the plural text with the count filled in.
                msg += if (deviceCountsFailed == 1) {
                    " " + getString(R.string.exec_successfully_device_error)
                } else {
                    " " + getString(R.string.exec_successfully_device_error_n, deviceCountsFailed)
                }
                val activity = activity
                if (activity != null) {
                    val pushTitle = "${getString(R.string.scene)}: ${result.name}"
                    // The alert lists the failed device ids under the title "<scene label>:
                    // <name>". It is removed again by removeAlertAfterDelay in a coroutine.
                    if (mModeAdapter?.containsSyncById(result.syncId) == true) {
                        (activity as DashboardActivity).displayAlertExecSceneFailed(msg, listDeviceIdError as ArrayList<String>, pushTitle, "")
                        launch {
                            removeAlertAfterDelay(activity)
                        }

                    }
                }
            }
            // reset executeScene flag
            mJobExecuteScene?.cancel()
            isExecuteSceneCompleted = true
            // Blocks results for 2000 ms and then accepts them again.
            mHandler?.postDelayed({
                isExecuteSceneCompleted = false
            }, 2000)
        }
    }

    private fun updateStateMode(isActive: Boolean, msg: String) {
        // Execution callbacks can arrive after the fragment is gone, so nothing is shown then.
        if (isDestroyed || isDetached || !isAdded) return
        val activity = requireActivity()
        // The dialog closes one second later, even when the method returns early below because no
        // scene name is set.
        mHandler!!.postDelayed({ dismissProcessDialog() }, 1000)
        if (TextUtils.isEmpty(mModeName)) return
        if (isActive) {
            CustomToast.makeText(
                activity as Activity,
                "\"$mModeName\" ${getString(R.string.send_command_success).lowercase(Locale.getDefault())}",
                Toast.LENGTH_SHORT, CustomToast.TypeToast.SUCCESS
            ).show()
            // Only one polling job runs; a previous one is cancelled before a new one starts.
            if (mJobExecuteScene != null) {
                mJobExecuteScene?.cancel()
                mJobExecuteScene = null
            }
            mJobExecuteScene = launch {
                // Asks for device states three times, one second apart, so the tiles catch up with
                // what the scene changed.
                repeat(3) {
                    activity.getDeviceById(PersistenceService.persistenceTopic)
                    delay(1000)
                }
            }
        } else {
            dismissProcessDialog()
            // Without a message a generic failed text is shown; with one, the message follows the
            // quoted scene name.
            if (TextUtils.isEmpty(msg)) {
                CustomToast.makeText(
                    activity as Activity,
                    "\"$mModeName\" ${getString(R.string.process_failed).lowercase(Locale.getDefault())}",
                    Toast.LENGTH_SHORT, CustomToast.TypeToast.ERROR
                ).show()
            } else {
                CustomToast.makeText(activity as Activity, "\"$mModeName\" $msg", Toast.LENGTH_SHORT, CustomToast.TypeToast.ERROR).show()
            }
        }
    }

    private fun handleSearch(search_txt: String?, filter: Boolean) {
        Log.d(TAG, "handleSearch - Start")
        // Check List Empty
        var filteredList: MutableList<ModeHomeInfo>? = null
        val mModeInfoServerList = mModeInfoServer?.toMutableList()
        // With no data, the scene label and counter are hidden and the counter reset to 0 before
        // filtering.
        if (mModeInfoServerList.isNullOrEmpty() || isDataEmpty()) {
            requireView().findViewById<TextView>(R.id.txt_scene)?.visibility = View.GONE
            mNumOfScene?.visibility = View.GONE
            mNumOfScene?.text = "0"
        }
        if (mDeviceToken.isEmpty()) {
            if (TextUtils.isEmpty(search_txt)) {
                // An empty query keeps every scene with an id, except in search mode, where an
                // empty query keeps nothing. The grid stays blank until the user types.
                filteredList = mModeInfoServer?.filter { !((searchModeEnable && search_txt.isNullOrEmpty()) || it.id == null) }?.toMutableList()
            } else {
                // Matching is case-insensitive, run on both sides after StringUtils.unaccent, and
                // uses substring search. Example: "KIT" matches "Kitchen Night".
                filteredList = mModeInfoServer?.filter {
                    (it.id != null && StringUtils.unaccent(it.name.toLowerCase())
                        .contains(StringUtils.unaccent(search_txt!!.toLowerCase())))
                }?.toMutableList()
            }
        } else {
            // Flags every scene that holds a command for mDeviceToken. The flag is only ever set
            // to true here, and the filter below keeps only flagged scenes.
            mModeInfoServer?.forEach {
                it.commands?.let { cs ->
                    if (cs.isNotEmpty()) {
                        cs.forEach { c ->
                            if ((c.deviceToken ?: "") == mDeviceToken) {
                                it.isChoose = true
                            }
                        }
                    }
                }
            }
            filteredList = if (!TextUtils.isEmpty(search_txt)) {
                mModeInfoServer?.filter {
                    (it.id != null && it.isChoose) &&
                            StringUtils.unaccent(it.name.toLowerCase())
                                .contains(StringUtils.unaccent(search_txt!!.toLowerCase()))
                }?.toMutableList()
            } else {
                mModeInfoServer?.filter { it.id != null && it.isChoose }?.toMutableList()
            }
        }
        // Add New Button
        if (isOwnerOrAdmin() && !searchModeEnable && !isDemoAccount() && !isDataEmpty()) {
            filteredList?.add(ModeHomeInfo())
        }
        mModeAdapter?.addAll(filteredList)
        // Counts real scenes by leaving out the add tile. Example: an owner outside search with
        // three scenes has a list of four and a count of 3. A list holding only the add tile
        // counts as 0.
        val itemsIsEmpty = if (filteredList.isNullOrEmpty()) 0 else if (isOwnerOrAdmin() && filteredList.size == 1 && !searchModeEnable) 0 else {
            if (isOwnerOrAdmin() && !searchModeEnable && !isDemoAccount()) filteredList.size - 1 else filteredList.size
        }
        // Check Size Empty Data
        if (itemsIsEmpty <= 0 && searchModeEnable) {
            showNotFoundSmartWhenSearch()
        } else {
            if (isDataEmpty()) {
                showLayoutNoScene()
            } else {
                showLabelCountSmart()
                if (searchModeEnable) {
                    requireView().findViewById<TextView>(R.id.txt_scene)?.visibility = View.GONE
                    // In search mode no add tile is added, so the list size is the number of
                    // scenes found, and the word is singular or plural to match.
                    val searchFound = resources.getString(
                        R.string.search_found,
                        filteredList!!.size.toString(),
                        (if (filteredList.size > 1) getString(R.string.scenes) else getString(R.string.scene)).toLowerCase()
                    )
                    // The highlighted part starts after the fixed text of the format
                    val prefixLength = resources.getString(R.string.search_found, "", "").trim { it <= ' ' }.length
                    StringUtils.setTextColorSpan(mNumOfScene, searchFound, prefixLength, searchFound.length, resources.getColor(R.color.colorPrimary))
                } else {
                    // Outside search the counter shows the real scene count, followed by "scene"
                    // or "scenes" to match.
                    mNumOfScene?.text = itemsIsEmpty.toString()
                    requireView().findViewById<TextView>(R.id.txt_scene)?.text = (if (itemsIsEmpty > 1) getString(R.string.scenes) else getString(R.string.scene)).toLowerCase()
                    requireView().findViewById<TextView>(R.id.txt_scene)?.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun enableSearchMode() {
        searchModeEnable = true
        requireView().findViewById<TextView>(R.id.txt_cancel_search)?.visibility = View.VISIBLE
        // Refiltering at once with an empty field clears the grid until the user types.
        handleSearch(search_txt = searchView?.text.toString().trim(), filter = true)
    }

    private fun disableSearchMode() {
        if (!isAdded) return
        // The flag is cleared before the text is emptied. setText("") then fires the watcher, and
        // handleSearch rebuilds the full list with the add tile.
        searchModeEnable = false
        AppUtils.hideSoftKeyboard(requireActivity())
        searchView?.setText("")
        searchView?.clearFocus()
        requireView().findViewById<TextView>(R.id.txt_cancel_search)?.visibility = View.GONE
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the add screen reference so it is no longer forwarded to.
        addModeFragment = null
    }

    companion object {
        private const val TAG = "ModeFragment"
        /**
         * These names tag requests, so that refreshTokenCompleted retries only the request they
         * belong to.
         */
        private const val API_NAME_GET_LIST_SCENES = "GetListScenes"
        private const val API_NAME_EXECUTE_SCENE = "ExecuteScene"
        private const val DEVICE_TOKEN = "device_token"

        /**
         * An empty device token shows every scene; a non-empty one limits the list to scenes that
         * hold a command for that device.
         */
        fun newInstance(deviceToken: String): ModeFragment {

            val fragment = ModeFragment()
            val args = Bundle()
            args.putString(DEVICE_TOKEN, deviceToken)
            fragment.arguments = args
            return fragment
        }
    }
}

/**
 * Asks the server again for the home's devices, so that the tiles show the states a scene has just
 * set. Nothing is asked while the home has no state (persistence) topic.
 */
private fun FragmentActivity.getDeviceById(topic: String) {
    if (topic.isEmpty()) return
    // Scoped to the activity, so each of the three polling calls gets the same view model, which
    // initRepo prepares before the fetch.
    val deviceViewModel = ViewModelProvider(this)[DeviceViewModel::class.java]
    deviceViewModel.initRepo(this)
    deviceViewModel.getListDeviceServer(
        AppTokenManager.getInstance().getAccessToken(this) ?: "",
        AppTokenManager.getInstance().getHomeToken(this) ?: ""
    )
}
