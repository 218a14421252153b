/*
 * Shows the scenes of one home as a two-column grid filtered by a search box, and lets the user
 * run, edit or add a scene. loadModes fetches the list from the server and hands it to
 * handleResponse, which keeps only the current home's scenes in mModeInfoServer. handleSearch then
 * filters that list into the adapter, and showLayoutNoScene and updateNumberItem update the count
 * and empty-state views. The locally stored copy in mModeInfoDb is shown when the device is
 * offline or the request fails. Running a scene tries a local openHAB server first and falls back
 * to the cloud API, and results arrive both as API callbacks and as EventBus messages.
 */
package com.galrelia.smarthome.ui.mode

import android.annotation.SuppressLint
import android.graphics.PorterDuff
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.annimon.stream.Stream
import com.annimon.stream.function.Consumer
import com.google.gson.Gson
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.event.mode.MsgAddMode
import com.galrelia.smarthome.service.event.mode.MsgDeleteMode
import com.galrelia.smarthome.service.event.mode.MsgSyncScene
import com.galrelia.smarthome.service.event.mode.MsgUpdateMode
import com.galrelia.smarthome.service.event.scene.MsgExecSceneResult
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.mode.ExecuteSceneResult
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo
import com.galrelia.smarthome.service.model.mode.ModeHomeResponse
import com.galrelia.smarthome.service.scene.SceneService
import com.galrelia.smarthome.service.vm.ImageIconViewModel
import com.galrelia.smarthome.service.vm.ModeAreaViewModel
import com.galrelia.smarthome.ui.dashboard.DashboardActivity
import com.galrelia.smarthome.ui.mode.add.AddModeFragment
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.CustomToast
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.StringUtils
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh
import com.galrelia.smarthome.utils.view.SearchEditText

import java.util.Locale

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import me.piruin.quickaction.ActionItem

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call

@SuppressLint("ClickableViewAccessibility")
class ModeOfDeviceFragment : BaseFragment(), ModeAdapter.ItemClickListener {
    private var mRootView: View? = null
    private var mListMode: RecyclerView? = null
    private var mLayoutNoData: View? = null
    private var mLayoutManager: GridLayoutManager? = null
    var mModeAdapter: ModeAdapter? = null
    private var mImageIconViewModel: ImageIconViewModel? = null

    /**
     * Job that refreshes the adapter after a successful run; it is cancelled and replaced on each
     * success and cancelled again when an execution result message arrives.
     */
    private var mJobExecuteScene: Job? = null
    /**
     * Set by executeMode and never cleared, so after the first cloud execution every later run
     * skips the openHAB attempt.
     */
    private var isExecuteSw = false
    /**
     * Guards loadModes against overlapping requests; every API callback resets it, and
     * onAddModeClick refuses to open while it is set.
     */
    private var isLoading = false


    var searchModeEnable = false
    private var searchView: SearchEditText? = null
    /**
     * Set for two seconds after an execution result is shown, so duplicate result messages in that
     * window are ignored; onActiveModeSelect clears it before each new run.
     */
    var isExecuteSceneCompleted = false

    /**
     * Name of the scene last started, used in every toast built by updateStateMode; an empty value
     * makes updateStateMode skip its toasts.
     */
    var mModeName: String = ""
    /**
     * Lazy so that resources are read only on first use, after the fragment is attached.
     */
    private val textInputSearch: String by lazy {
        resources.getString(R.string.please_enter_search_keywords)
    }
    private val textNotFound: String by lazy {
        resources.getString(R.string.no_scene_found)
    }

    var mDeviceToken: String = ""
    var mDeviceType: String = ""
    var mDeviceChannelMap: HashMap<String, List<String>>? = HashMap()
    /**
     * Scenes read through ModeAreaViewModel from local storage; shown directly only when offline,
     * and used as a fallback when the list request fails.
     */
    private var mModeInfoDb: List<ModeHomeInfo>? = null
    /**
     * Current home's scenes as last accepted by handleResponse; the source list that every search
     * filters.
     */
    var mModeInfoServer: List<ModeHomeInfo>? = null


    /**
     * Names of the existing scenes, rebuilt by handleResponse and passed to AddModeFragment.
     */
    private var mModeNameMap: MutableList<String>? = null
    private var mModeAreaViewModel: ModeAreaViewModel? = null
    private var editModeFragment: EditModeFragment? = null
    /**
     * True when the home has no scenes at all, as opposed to a search that matches nothing;
     * showLayoutNoScene uses it to choose between the add-scene prompt and the search views.
     */
    var isEmptyData = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mModeNameMap = ArrayList<String>()
        mModeInfoDb = ArrayList<ModeHomeInfo>()
        mModeInfoServer = ArrayList<ModeHomeInfo>()
        initProgressDialog(false)
        checkOpenHabAvailable()
        initQuickAction()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_mode_of_device, container, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        mRootView = view
        view.findViewById<TextView>(R.id.no_data_yet_dsc)?.text = getString(R.string.no_scene_yet)
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener {
            backFragment(1)
        }
        setupSwipeRefresh(requireView().findViewById(R.id.refresh_layout))

        // Touching the empty area around the list hides the keyboard and consumes the touch.
        mRootView?.findViewById<View>(R.id.layout_scenes)?.setOnTouchListener { _, _ ->
            AppUtils.hideSoftKeyboard(
                requireActivity()
            )
            true
        }
        mListMode = mRootView?.findViewById(R.id.list_modes)
        mListMode?.isNestedScrollingEnabled = false
        // Returns false so the RecyclerView still scrolls after the keyboard is hidden.
        mListMode?.setOnTouchListener { _, _ ->
            AppUtils.hideSoftKeyboard(
                requireActivity()
            )
            false
        }
        mListMode?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The cast holds because GridLayoutManager extends LinearLayoutManager.
                // Pull-to-refresh is allowed only when item 0 is fully visible; an empty list
                // yields NO_POSITION (-1), which disables it.
                val position = (mListMode?.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
                val swipe = requireView().findViewById<CustomSwipeToRefresh>(R.id.refresh_layout)
                swipe?.isEnabled = position == 0
            }
        })

        mLayoutNoData = mRootView?.findViewById(R.id.layout_no_data)

        val columnCount = 2

        mLayoutManager = GridLayoutManager(context, columnCount, GridLayoutManager.VERTICAL, false)
        mListMode?.layoutManager = mLayoutManager
        mListMode?.setHasFixedSize(true)
        mModeAdapter = ModeAdapter(context, isDemoAccount)
        mModeAdapter?.setItemClickListener(this)
        mListMode?.adapter = mModeAdapter

        searchView = mRootView?.findViewById(R.id.et_search_scene)
        searchView?.onRightDrawableClicked { it.text?.clear() }
        searchView?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Each edit refilters the loaded list at once, without a new request.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                handleSearch(s.toString().trim(), true)
            }
        })

        mImageIconViewModel = ViewModelProvider(this).get(ImageIconViewModel::class.java)
        mImageIconViewModel?.getListImageScene()?.observe(viewLifecycleOwner, { imageIcons ->
            if (imageIcons == null) {
                return@observe
            }
            if (imageIcons.isNotEmpty()) {
                mModeAdapter?.addImageIconScenes(imageIcons)
            }
        })

        // newInstance stores the token and type with putString; reading them with getSerializable
        // works because String is Serializable, but a missing argument makes the String cast
        // throw.
        mDeviceChannelMap = arguments?.getSerializable(DEVICE_ITEM_CHANNEL) as HashMap<String, List<String>>?
        mDeviceToken = arguments?.getSerializable(DEVICE_TOKEN) as String
        mDeviceType = arguments?.getSerializable(DEVICE_TYPE) as String
        val token = AppTokenManager.getInstance().getHomeToken(context)
        mModeAreaViewModel = ViewModelProvider(this).get(ModeAreaViewModel::class.java)
        // Each local-storage emission only updates the cache. The list is rendered from it only
        // when there is no network, because otherwise loadModes renders the server result.
        mModeAreaViewModel?.getAllModes(token)?.observe(viewLifecycleOwner, { modes ->
            mModeInfoDb = modes
            if (!AppUtils.isConnectedToNetwork(context)) {
                handleResponse(modes)
            }
        })

        if (arguments != null) {
            val deviceName = arguments?.getString(DEVICE_NAME) ?: ""
            setTitle(view, getString(R.string.scene_of) + " " + deviceName)
        }

        initQuickActionScene()

        // Started on every view creation; the isLoading flag drops repeated calls while a request
        // is in flight.
        loadModes()

        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.apply {
            setColorFilter(resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initSearchView()
    }

    private fun initQuickActionScene() {
        // Ids 8 and 9 tag the edit and delete actions of the quick-action menu.
        val items: MutableList<ActionItem> = ArrayList()
        items.add(
            ActionItem(
                8,
                getString(R.string.edit_scene),
                R.drawable.ic_quick_edit
            )
        )
        items.add(
            ActionItem(
                9,
                getString(R.string.delete_scene),
                R.drawable.ic_quick_delete
            )
        )

        val bgColor = intArrayOf(
            ResourcesCompat.getColor(resources, R.color.bg_quick_scene, null),
            ResourcesCompat.getColor(resources, R.color.bg_quick_scene, null)
        )
        setupQuickActionScene(
            items,
            GradientDrawable.Orientation.LEFT_RIGHT,
            bgColor,
            ResourcesCompat.getColor(resources, R.color.bg_quick_scene, null),
            R.color.colorPrimary
        )
    }

    /**
     * Delivered on a background thread, so the reload is posted to the UI thread. Only "create"
     * and "delete" sync actions (compared lower-cased) trigger it, and nothing happens once the
     * fragment has no activity.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onMessageEvent(msg: MsgSyncScene?) {
        if (msg == null) {
            return
        }
        if (msg.data == null) {
            return
        }
        val sceneInfo = msg.data
        when (sceneInfo.action.lowercase(Locale.getDefault())) {
            "create", "delete" -> {
            }

            else -> return
        }
        activity ?: return
        activity?.runOnUiThread { loadModes() }
    }

    /**
     * Runs on the posting thread; data must be non-null, because the !! throws otherwise.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(event: MsgExecSceneResult?) {
        if (event == null) {
            return
        }
        showExecuteSceneResult(event.data!!)
    }

    /**
     * Counts every device whose result is not "SUCCESS" (case-insensitive) as failed. For results
     * {a: SUCCESS, b: FAILED, c: success}, only b fails, so the singular device-error text is
     * used; two or more failures use the counted text. With no results map or no failures, a
     * success toast is shown instead.
     */
    private fun showExecuteSceneResult(data: String) {
        // The progress dialog is closed before parsing, so it closes even when the JSON is
        // unusable or the result is a duplicate.
        dismissProcessDialog()

        LogUtils.d("commandGroupExecResult Data: $data")
        val executeSceneResult =
            Gson().fromJson<ExecuteSceneResult>(data, ExecuteSceneResult::class.java)
                ?: return
        // Drops a second result for the same run; the flag resets after 2000 ms.
        if (isExecuteSceneCompleted) {
            return
        }
        val mapResults = executeSceneResult.results
        var listDeviceFailure: List<String>? = null
        if (mapResults != null) {
            listDeviceFailure = mapResults.filterValues { value ->
                !"SUCCESS".equals(value, ignoreCase = true)
            }.map {
                it.key
            }
        }
        if (listDeviceFailure == null || listDeviceFailure.isEmpty()) {
            CustomToast.makeText(
                requireActivity(),
                "\"" + executeSceneResult.name + "\" " + getString(R.string.exec_successfully).lowercase(
                    Locale.getDefault()
                ),
                Toast.LENGTH_SHORT,
                CustomToast.TypeToast.SUCCESS
            ).show()
        } else {
            val numberDeviceFailure = listDeviceFailure.size
            val textNumberDeviceFailure: String = "\"" + executeSceneResult.name + "\"" +
                    if (numberDeviceFailure == 1) {
                        " " + getString(R.string.exec_successfully_device_error)
                    } else {
                        " " + getString(R.string.exec_successfully_device_error_n, numberDeviceFailure)
                    }
            activity?.let {
                val typeImage = getString(R.string.scene) + ": " + executeSceneResult.name
                (it as DashboardActivity).displayAlertExecSceneFailed(
                    textNumberDeviceFailure,
                    listDeviceFailure as ArrayList<String>,
                    typeImage,
                    "")
                launch {
                    removeAlertAfterDelay(it)
                }
            }
        }
        //Stop Job
        mJobExecuteScene?.cancel()
        isExecuteSceneCompleted = true
        // Clears the duplicate guard two seconds later, so a later run's result can be shown.
        mHandler?.postDelayed({ isExecuteSceneCompleted = false }, 2000)
    }

    /**
     * Fetches the home's scene list with the access and home tokens. Every callback clears
     * isLoading and the refresh spinner first, so that a later call is not blocked.
     */
    private fun loadModes() {
        if (isLoading || isDestroyed) {
            return
        }
        isLoading = true
        showSwipeRefresh()
        val apiName = API_NAME_GET_LIST_SCENES
        val token = AppTokenManager.getInstance().getHomeToken(context)
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        val call = ApiUtils.getModeService().getListMode(accessToken, token)
        ApiCallListener.callApi(activity, call, apiName, object :
            ApiResponseListener<ModeHomeResponse?> {
            override fun success(apiName: String, response: ModeHomeResponse?) {
                isLoading = false
                hideSwipeRefresh()
                // An empty or missing list empties both the adapter and mModeInfoServer, so
                // handleResponse(null) ends in the no-scene layout.
                if (response == null || response.data.isNullOrEmpty()) {
                    mModeInfoServer = null
                    mModeAdapter?.addAll(ArrayList<ModeHomeInfo>())
                    handleResponse(null)
                } else {
                    val modes = response.data ?: return
                    // The server list is written to local storage before rendering.
                    handleSyncData(modes)
                    handleResponse(modes)
                }
            }

            override fun error(apiName: String, error: String) {
                isLoading = false
                hideSwipeRefresh()
               showError(error)
                // On an API error, the cached local list is shown if there is one; otherwise the
                // screen keeps what it already shows.
                if (mModeInfoDb != null && !mModeInfoDb.isNullOrEmpty()) {
                    handleResponse(mModeInfoDb)
                }
            }

            override fun failure(apiName: String, error: String) {
                isLoading = false
                hideSwipeRefresh()
                showError(error)
                if (mModeInfoDb != null && !mModeInfoDb.isNullOrEmpty()) {
                    handleResponse(mModeInfoDb)
                }
            }

            // After a token refresh the request is retried; isLoading was reset just before, so
            // the retry is not dropped.
            override fun refreshTokenCompleted(apiName: String) {
                isLoading = false
                hideSwipeRefresh()
                if (API_NAME_GET_LIST_SCENES == apiName) {
                    loadModes()
                }
            }
        }
        )
    }

    /**
     * Creates the view model if it is missing, then passes the server list and the home token to
     * syncData.
     */
    private fun handleSyncData(api: List<ModeHomeInfo>) {
        if (mModeAreaViewModel == null) {
            mModeAreaViewModel = ViewModelProvider(this).get(ModeAreaViewModel::class.java)
        }
        val token = AppTokenManager.getInstance().getHomeToken(context)
        mModeAreaViewModel?.syncData(api, token)
    }

    /**
     * Any successful add, delete or update elsewhere reloads the list from the server.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(result: MsgAddMode) {
        if (result.isAddSuccess) {
            loadModes()
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(mode: MsgDeleteMode) {
        if (mode.isDeleted) {
            loadModes()
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(mode: MsgUpdateMode) {
        if (mode.isUpdate) {
            loadModes()
        }
    }

    /**
     * Android Message events are used only for the dimension-change code, which redraws the cards.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(update: Message?) {
        update ?: return
        if (ParamsConstant.TYPE_DIMENSION_CHANGE == update.what) {
            mModeAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Keeps only the non-null entries whose homeToken equals the current home token, converts any
     * custom icon strings with StringUtils.getCustomIconsRaw, and stores the result in
     * mModeInfoServer. A null or empty input leaves mModeInfoServer unchanged, so the previous
     * list is rendered again.
     */
    private fun handleResponse(datas: List<ModeHomeInfo>?) {
        if (isDestroyed) {
            return
        }
        try {
            if (datas != null && datas.isNotEmpty()) {
                val token = AppTokenManager.getInstance().getHomeToken(context)
                // Filtering by token drops scenes of other homes that may be present in local
                // storage.
                val modeInfos: List<ModeHomeInfo> = Stream.of(datas).filter { modeHomeInfo: ModeHomeInfo? ->
                    modeHomeInfo != null && modeHomeInfo.homeToken == token
                }
                    .toList()
                Stream.of(modeInfos).forEach(Consumer { modeInfo: ModeHomeInfo ->
                    if (modeInfo != null && modeInfo.customIcons != null && modeInfo.customIcons.isNotEmpty()) {
                        modeInfo.customIcons =
                            StringUtils.getCustomIconsRaw(modeInfo.customIcons)
                    }
                })
                mModeInfoServer = modeInfos
            }
            // Reached with a non-empty search text; since isEmptyData is true, showLayoutNoScene
            // hides both search images and shows the add-scene prompt.
            if (mModeInfoServer == null || mModeInfoServer?.isEmpty() == true) {
                isEmptyData = true
                showLayoutNoScene(true, "d")
            } else {
                isEmptyData = false
                mLayoutNoData?.visibility = View.GONE
                // The current search text is reapplied, so a reload does not undo an active
                // filter.
                handleSearch(searchView?.text?.toString()?.trim() ?: "", false)
                // Rebuilds the list of existing scene names as a new list, which AddModeFragment
                // receives. Entries without a name are skipped.
                mModeNameMap = mModeInfoServer?.mapNotNullTo(ArrayList<String>()) { it.name }
            }
        } catch (e: IndexOutOfBoundsException) {
            LogUtils.e("Mode Current not exist!")
        }
    }

    protected override fun getDarkMode(): Boolean
        = false


    /**
     * Clicks closer together than TIME_CLICK are ignored. The edit screen replaces this one in
     * R.id.content and is added to the back stack.
     */
    override fun onEditModeClick(mode: ModeHomeInfo) {
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()
        val token = AppTokenManager.getInstance().getHomeToken(context)
        editModeFragment = EditModeFragment.newInstance(mode, token) as EditModeFragment
        val fragmentManager = getFragmentManager()
        editModeFragment?.let {
            FragmentUtils.replaceFragment(fragmentManager,
                it, R.id.content, true)
        } ?: run {
            FragmentUtils.replaceFragment(fragmentManager,
                EditModeFragment.newInstance(mode, token), R.id.content, true)
        }
    }

    /**
     * Runs in this order: debounce, reset the duplicate-result guard, reject a failed scene, then
     * require the gateway online. mModeName is stored before execution because the result toasts
     * read it.
     */
    override fun onActiveModeSelect(mode: ModeHomeInfo) {
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()
        isExecuteSceneCompleted = false
        if (SceneService.isSceneFail(mode)) {
            showError(getString(R.string.scene_fail))
            return
        }
        if (isGwOnline()) {
            // restartTopic runs before the command is sent.
            restartTopic()
            mModeName = mode.name
            val id = mode.id
            executeScenesOpenHab(id)
        } else {
            AppUtils.showAlertMsg(
                activity, getString(R.string.notification),
                getString(R.string.gw_offline)
            )
        }
    }

    override fun addAddModeClicked() {
        onAddModeClick()
    }

    /**
     * Ignored while a list load is in flight, so AddModeFragment receives the name list of the
     * last completed load. mModeNameMap is set in onCreate and only ever replaced with a list, so
     * the !! does not throw.
     */
    private fun onAddModeClick() {
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()
        if (isLoading) {
            return
        }
        val fragmentManager = getFragmentManager()
        FragmentUtils.replaceFragment(fragmentManager,
            AddModeFragment.newInstance(mModeNameMap!!, ""), R.id.content, true)
    }

    override fun onLongSceneClick(mode: ModeHomeInfo, view: View) {
        // Do nothing
    }

    override fun onRefresh() {
        loadModes()
    }

    /**
     * Runs the scene through the cloud API. Success and both error kinds go to updateStateMode,
     * and a token refresh retries the same id.
     */
    private fun executeMode(modeId: String) {
        isExecuteSw = true
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        val call = ApiUtils.getModeService().executeMode(accessToken, modeId)
        ApiCallListener.callApi(activity, call, API_NAME_EXECUTE_SCENE, object :
            ApiResponseListener<BaseResponse<*>?> {
            override fun success(apiName: String, response: BaseResponse<*>?) {
                updateStateMode(true, "")
            }

            override fun error(apiName: String, error: String) {
                updateStateMode(false, error)
            }

            override fun failure(apiName: String, error: String) {
                updateStateMode(false, error)
            }

            override fun refreshTokenCompleted(apiName: String) {
                if (API_NAME_EXECUTE_SCENE == apiName) {
                    executeMode(modeId)
                }
            }
        })

    }

    /**
     * Tries the local openHAB server when an "openhab_ip" preference is stored and
     * isOpenHabAvailable is true; otherwise, or once isExecuteSw is set, it uses executeMode. The
     * progress dialog is shown first and is closed by updateStateMode or by the execution result
     * message.
     */
    private fun executeScenesOpenHab(modeId: String) {
        showProcessDialog(false)
        if (isExecuteSw) {
            executeMode(modeId)
            return
        }
        isExecuteSw = false
        if (!TextUtils.isEmpty(PreferencesUtiles.getSpString(context, "openhab_ip", ""))
            && isOpenHabAvailable
        ) {
            val callOpenHab =
                ApiUtils.getModeServiceOpenHab(serverOpenHabIp).executeModeOpenHab(modeId)
            ApiCallListener.callApi(activity, callOpenHab, "exec_scene_openhab", object :
                ApiResponseListener<Void?> {
                override fun success(apiName: String, data: Void?) {
                    updateStateMode(true, "")
                }

                override fun error(apiName: String, code: Int) {
                    // HTTP 503 and 404 from the local server are reported as no response from the
                    // device, without trying the cloud.
                    if (code == 503 || code == 404) {
                        updateStateMode(false, getString(R.string.no_response_from_device))
                    }
                }

                // Other local errors and network failures fall back to the cloud API.
                override fun error(apiName: String, error: String) {
                    Log.d(TAG, "$apiName error: $error")
                    executeMode(modeId)
                }

                override fun failure(apiName: String, error: String) {
                    Log.d(TAG, "$apiName failure: $error")
                    executeMode(modeId)
                }
            }, "error"
            )
        } else {
            executeMode(modeId)
        }
    }

    /**
     * Does nothing once the fragment is detached or destroyed. The dialog close is scheduled for
     * one second later in every remaining case, even when mModeName is empty and no toast is
     * shown.
     */
    private fun updateStateMode(isActive: Boolean, msg: String) {
        if (isDestroyed || isDetached || !isAdded) {
            return
        }
        mHandler?.postDelayed({ dismissProcessDialog() }, 1000)
        if (TextUtils.isEmpty(mModeName)) {
            return
        }
        if (isActive) {
            CustomToast.makeText(
                requireActivity(),
                "\"" + mModeName + "\" " + getString(R.string.send_command_success).lowercase(
                    Locale.getDefault()
                ),
                Toast.LENGTH_SHORT,
                CustomToast.TypeToast.SUCCESS
            ).show()
            // The previous refresh job is cancelled before a new one starts, so at most one is
            // held.
            if (mJobExecuteScene != null) {
                mJobExecuteScene?.cancel()
                mJobExecuteScene = null
            }
            mJobExecuteScene = launch {
                mModeAdapter?.notifyDataSetChanged()
            }
        } else {
            // On failure the dialog closes at once. The server message is shown if there is one,
            // otherwise the generic process-failed text.
            dismissProcessDialog()
            if (TextUtils.isEmpty(msg)) {
                CustomToast.makeText(
                    requireActivity(),
                    "\"" + mModeName + "\" " + getString(R.string.process_failed),
                    Toast.LENGTH_SHORT,
                    CustomToast.TypeToast.ERROR
                ).show()
            } else {
                CustomToast.makeText(
                    requireActivity(),
                    "\"" + mModeName + "\" " + msg,
                    Toast.LENGTH_SHORT,
                    CustomToast.TypeToast.ERROR
                ).show()
            }
        }
    }

    /**
     * Case-insensitive substring match on the name; scenes with a null name never match, and empty
     * text matches every named scene. For example, "liv" matches "Living Room". The filtered list
     * replaces the adapter contents, then the count and empty-state views follow the result size.
     */
    private fun handleSearch(text: String, fromSearch: Boolean): Job {
        return launch {
            // Filter the loaded scenes by name and refresh the list state
            val modes = mModeInfoServer.orEmpty().filter {
                it.name?.contains(text, ignoreCase = true) == true
            }
            mModeAdapter?.addAll(modes)
            updateNumberItem(modes.size)
            showLayoutNoScene(modes.isEmpty(), text)
        }
    }

    /**
     * With isEmptyData true, only the no-data layout and the add-scene prompt can be shown.
     * Otherwise, when nothing matches in search mode, empty text shows the search image and
     * non-empty text shows the not-found image and text. The count label is visible only when
     * something is listed.
     */
    internal fun showLayoutNoScene(isShow: Boolean, textSearch: String) {
        requireView().findViewById<TextView>(R.id.txt_scene)?.visibility =
            if (!isShow && !isEmptyData) View.VISIBLE else View.GONE
        requireView().findViewById<LinearLayout>(R.id.layout_no_data)?.visibility =
            if (isShow) View.VISIBLE else View.GONE
        requireView().findViewById<ImageView>(R.id.img_search)?.visibility =
            if (isShow && searchModeEnable && textSearch.isEmpty() && !isEmptyData) View.VISIBLE else View.GONE
        requireView().findViewById<ImageView>(R.id.img_no_data_found)?.visibility =
            if (isShow && searchModeEnable && textSearch.isNotEmpty() && !isEmptyData) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.no_data_yet)?.visibility =
            if (isShow && !isEmptyData) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.no_data_yet)?.text =
            if (isShow && searchModeEnable && textSearch.isNotEmpty() && !isEmptyData) textNotFound else textInputSearch
        requireView().findViewById<LinearLayout?>(R.id.ln_add_scene)?.visibility =
            if (isShow && isEmptyData) View.VISIBLE else View.GONE
    }

    /**
     * The hint, the focus behaviour and the cancel button are set here, where requireView is
     * available.
     */
    private fun initSearchView() {
        searchView?.onRightDrawableClicked { it.text?.clear() }
        searchView?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                handleSearch(s.toString().trim(), true)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        searchView?.hint = getString(R.string.search_scene)
        // Focusing the box enters search mode.
        searchView?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                enableSearchMode()
            }
        }
        requireView().findViewById<TextView>(R.id.txt_cancel_search)
            ?.setOnClickListener { disableSearchMode() }
    }

    /**
     * Shows the cancel button and relists all scenes with the search-style count.
     */
    private fun enableSearchMode() {
        searchModeEnable = true
        requireView().findViewById<TextView>(R.id.txt_cancel_search)?.visibility = View.VISIBLE
        handleSearch("", true)
    }

    /**
     * The search mode flag is cleared before the final handleSearch, so the count goes back to the
     * plain form. Clearing the text also fires the text watchers.
     */
    private fun disableSearchMode() {
        if (!isAdded) return
        searchModeEnable = false
        AppUtils.hideSoftKeyboard(requireActivity())
        searchView?.setText("")
        handleSearch("", true)
        searchView?.clearFocus()
        requireView().findViewById<TextView>(R.id.txt_cancel_search)?.visibility = View.GONE
    }

    /**
     * In search mode the text comes from the search_found template, and the colour span starts at
     * the length of that template formatted with empty arguments and trimmed. The word is plural
     * only above 1, so 0 and 1 both read "scene", e.g. "0 scene" and "3 scenes".
     */
    internal fun updateNumberItem(number: Int) {
        if (searchModeEnable) {
            val text = resources.getString(
                R.string.search_found,
                "$number",
                if (number > 1) getString(R.string.scenes).lowercase(Locale.getDefault()) else getString(R.string.scene).lowercase(Locale.getDefault())
            )
            StringUtils.setTextColorSpan(
                requireView().findViewById<TextView>(R.id.txt_scene), text,
                resources.getString(R.string.search_found, "", "").trim().length,
                text.length,
                resources.getColor(R.color.colorPrimary)
            )
        } else {
            requireView().findViewById<TextView>(R.id.txt_scene)?.text =
                "$number " + if (number > 1) {
                    getString(R.string.scenes).lowercase(Locale.getDefault())
                } else {
                    getString(R.string.scene).lowercase(Locale.getDefault())
                }
        }
    }

    companion object {
        private val TAG = ModeFragment::class.java.simpleName


        private const val API_NAME_EXECUTE_SCENE = "ExecuteScene"
        const val API_NAME_GET_LIST_SCENES = "GetListScenes"

        /**
         * Argument keys shared by newInstance and onViewCreated.
         */
        private const val DEVICE_NAME = "device_name"
        private const val DEVICE_TOKEN = "device_token"
        private const val DEVICE_TYPE = "device_type"
        private const val DEVICE_ITEM_CHANNEL = "device_channel"

        /**
         * Stores the channel map as Serializable and the name, token and type as strings;
         * onViewCreated reads them back under the same keys.
         */
        fun newInstance(
            deviceChannelMap: HashMap<String, List<String>>?,
            deviceName: String?,
            deviceToken: String,
            deviceType: String
        ): ModeOfDeviceFragment {
            val fragment = ModeOfDeviceFragment()
            val bundle = Bundle()
            bundle.putSerializable(DEVICE_ITEM_CHANNEL, deviceChannelMap)
            bundle.putString(DEVICE_NAME, deviceName)
            bundle.putString(DEVICE_TOKEN, deviceToken)
            bundle.putString(DEVICE_TYPE, deviceType)
            fragment.arguments = bundle
            return fragment
        }
    }
}
