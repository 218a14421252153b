/*
 * Lists a home's automation rules for a device screen in a two-column grid, with name search and a
 * switch on each rule to enable or disable it. onViewCreated reads the fragment arguments, wires
 * up the list, search box and swipe refresh, and fetches rules with the stored tokens, but only
 * for an owner or admin. The fetched list is kept in mListAutoRuleModel. Every reload and every
 * search keystroke runs handleSearch, which filters that list, installs a new adapter, sets the
 * empty-state views and updates the count label. Switch taps call the cloud enable endpoint, and
 * on error fall back to the OpenHab service when isOpenHabAvailable is set. EventBus rule messages
 * are forwarded to AutoViewModel.
 */
package com.galrelia.smarthome.ui.mode

import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Message
import android.os.SystemClock
import android.text.Editable
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.event.automation.MsgAddRule
import com.galrelia.smarthome.service.event.automation.MsgDeleteRule
import com.galrelia.smarthome.service.event.automation.MsgUpdateRule
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.automation.AutomationResponse
import com.galrelia.smarthome.service.model.automation.RuleModel
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.vm.AutoViewModel
import com.galrelia.smarthome.service.vm.ImageIconViewModel
import com.galrelia.smarthome.ui.automation.AddAutomationSceneFragment
import com.galrelia.smarthome.ui.automation.AutomationModeAdapter
import com.galrelia.smarthome.ui.automation.ModeAutomationFragment
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.CustomToast
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.StringUtils
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh
import com.galrelia.smarthome.utils.view.SearchEditText
import java.util.Locale
import java.util.Objects
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import me.piruin.quickaction.ActionItem
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AutoOfDeviceFragment : BaseFragment(), AutomationModeAdapter.ItemClickListener {

    private var mListAutoMode: RecyclerView? = null
    private var mLayoutManager: GridLayoutManager? = null
    internal var mAutoModeAdapter: AutomationModeAdapter? = null
    /**
     * Full, unfiltered result of the last load. The adapter only ever receives a filtered copy
     * built from it in handleSearch, so this list stays the source for every search and for the
     * uid lookups after a switch succeeds.
     */
    internal var mListAutoRuleModel: List<RuleModel>? = null
    private var mTxtNoAutomation: TextView? = null
    internal var isGateWay = false
    internal var mNumOfScene: TextView? = null
    internal var deviceName = ""
    /**
     * Set when the search box gains focus and cleared by the cancel action. It changes which
     * empty-state image showMsgNoAuto shows and whether updateNumberItem uses the search_found
     * format.
     */
    internal var searchModeEnable = false
    /**
     * True when the last response was null or carried no rules. showMsgNoAuto uses it to tell "no
     * automations at all", which shows the add layout, from "the search matched nothing".
     */
    internal var isEmptyData = false
    internal var mDeviceType: String = ""
    private var searchView: SearchEditText? = null
    /**
     * Replaced in onViewCreated by the serialized argument, which is null when the argument was
     * not supplied.
     */
    internal var mDeviceChannelMap: HashMap<String, List<String>>? = HashMap()
    private var mHomeToken: String? = null
    private var mAccessToken: String? = null
    /**
     * Lower-cased, non-empty rule names from the last non-empty load; this list is passed to
     * AddAutomationSceneFragment.
     */
    private var mModeNameMap: MutableList<String>? = null
    /**
     * Guards loadAutomationModes against overlapping requests. Every callback path of the list
     * request resets it.
     */
    private var isLoading = false
    private var mRootView: View? = null
    private var mAutoViewModel: AutoViewModel? = null
    /**
     * Lazy, so resources are read only on first use, after the fragment is attached.
     */
    private val textInputSearch by lazy { resources.getString(R.string.please_enter_search_keywords) }
    private val textNotFound by lazy { resources.getString(R.string.no_automation_found) }
    private var mNoDataYet: TextView? = null
    private var mNoDataDesc: TextView? = null
    private var mImageIconViewModel: ImageIconViewModel? = null
    private var mScreenSize = 0.0
    /**
     * Name of the rule whose switch was last accepted; updateStateAutomation puts it in the
     * success toast.
     */
    private var mAutomationName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lists are created here, before onViewCreated builds the first adapter, so that
        // adapter starts out with an empty list instead of null.
        initProgressDialog()
        mModeNameMap = ArrayList()
        mListAutoRuleModel = ArrayList()
        mScreenSize = sizeScreen
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false; the fragment manager adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_mode_of_device, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no arguments the value is null, and the elvis operator turns it into false.
        arguments?.getBoolean(IS_GATEWAY).also {
            isGateWay = it ?: false
        }
        mDeviceType = arguments?.getString(DEVICE_TYPE) ?: ""
        setMarginStatusBar(view, R.id.height_status_bar)
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener {
            backFragment(
                1
            )
        }
        mRootView = view
        // Any touch on this layout hides the keyboard and is consumed, because the listener
        // returns true.
        view.findViewById<View>(R.id.layout_scenes)?.setOnTouchListener { _, _ ->
            AppUtils.hideSoftKeyboard(requireActivity())
            true
        }
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener {
            backFragment(
                1
            )
        }
        setupSwipeRefresh(requireView().findViewById(R.id.refresh_layout))
        // The home token is read only here. The access token is read again before each request in
        // loadAutomationModes and enableAutomation, so a token refreshed in the meantime is picked
        // up.
        mAccessToken = AppTokenManager.getInstance().getAccessToken(context)
        mHomeToken = AppTokenManager.getInstance().getHomeToken(context)
        (mRootView?.findViewById<View>(R.id.txt_tab_scene) as TextView?)?.text =
            getString(R.string.automation_list)
        mTxtNoAutomation?.setText(R.string.no_automation_found)
        mNumOfScene = mRootView?.findViewById<View>(R.id.txt_scene) as TextView?
        mListAutoMode = mRootView?.findViewById<View>(R.id.list_modes) as RecyclerView?
        mListAutoMode?.isNestedScrollingEnabled = false
        // Returns false so the RecyclerView still handles scrolling and taps after the keyboard is
        // hidden.
        mListAutoMode?.setOnTouchListener { _: View?, _: MotionEvent? ->
            AppUtils.hideSoftKeyboard(requireActivity())
            false
        }
        mNoDataYet = mRootView?.findViewById<View>(R.id.no_data_yet) as TextView?
        mNoDataDesc = mRootView?.findViewById<View>(R.id.no_data_desc) as TextView?
        mNoDataYet?.setText(R.string.no_automation_yet)
        mLayoutManager = GridLayoutManager(context, 2, LinearLayoutManager.VERTICAL, false)
        mListAutoMode?.layoutManager = mLayoutManager
        mListAutoMode?.setHasFixedSize(true)
        // This first adapter holds the empty list from onCreate; handleSearch swaps in a new
        // adapter after each load.
        mAutoModeAdapter = AutomationModeAdapter(context, mListAutoRuleModel, isDemoAccount)
        mAutoModeAdapter?.setShouldHideThreeDot(true)
        mAutoModeAdapter?.setItemClickListener(this)
        mListAutoMode?.adapter = mAutoModeAdapter
        mImageIconViewModel = ViewModelProvider(this)[ImageIconViewModel::class.java]
        // Adds icons to whichever adapter is current when the LiveData changes. handleSearch also
        // copies the current value into every new adapter it creates, so the icons survive adapter
        // replacement.
        mImageIconViewModel?.listImageAuto?.observe(viewLifecycleOwner) { listImageIcon ->
            if (listImageIcon == null) return@observe
            if (listImageIcon.isNotEmpty())
                mAutoModeAdapter?.addImageIconScenes(listImageIcon)
        }
        mListAutoMode?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The cast works because GridLayoutManager extends LinearLayoutManager. Example:
                // once item 0 is scrolled partly out of view, pos becomes 1 or more and
                // pull-to-refresh is disabled. An empty list gives -1 (NO_POSITION), which also
                // disables it.
                val pos =
                    (Objects.requireNonNull(mListAutoMode!!.layoutManager) as LinearLayoutManager)
                        .findFirstCompletelyVisibleItemPosition()
                if (pos == 0) {
                    requireView().findViewById<CustomSwipeToRefresh>(R.id.refresh_layout)?.isEnabled =
                        true
                } else {
                    requireView().findViewById<CustomSwipeToRefresh>(R.id.refresh_layout)?.isEnabled =
                        false
                }
            }
        })
        searchView = mRootView?.findViewById(R.id.searchView)
        // Clearing the text fires the text watchers, so the search runs again with an empty
        // keyword.
        searchView?.onRightDrawableClicked { it.text.clear() }
        searchView?.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Trims every character up to and including the space, then filters by the result.
                handleSearch(s.toString().trim { it <= ' ' }, true)
            }

            override fun afterTextChanged(s: Editable) {}
        })
        mDeviceChannelMap =
            arguments?.getSerializable(DEVICE_ITEM_CHANNEL) as HashMap<String, List<String>>?
        if (isOwnerOrAdmin()) {
            loadAutomationModes()
        } else {
            mNoDataYet?.setText(R.string.automation_no_permission)
            mNoDataDesc?.visibility = View.VISIBLE
            mNoDataDesc?.setText(R.string.automation_not_available)
        }
        // Until this assignment mAutoViewModel is null, so the rule event handlers do nothing.
        mAutoViewModel = ViewModelProvider(this)[AutoViewModel::class.java]
        deviceName = arguments?.getString(DEVICE_NAME) ?: ""
        setTitle(view, getString(R.string.auto_of) + " " + deviceName)
        val arrowBackDark = requireView().findViewById<AppCompatImageButton>(R.id.btn_back)
        // Tints the back button black with SRC_ATOP, so the icon keeps its shape and takes the
        // tint colour.
        arrowBackDark?.setColorFilter(resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP)
        requireView().findViewById<ImageView>(R.id.img_no_data)?.setImageResource(R.drawable.bg_auto_empty)
    }

    /**
     * Runs after onViewCreated, so searchView is already bound when initSearchView adds its
     * listeners.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initSearchView()
    }

    /**
     * Fetches every automation rule for the stored home token. The callbacks update isEmptyData
     * and pass a non-null data list to handleResponse.
     */
    private fun loadAutomationModes() {
        // A pull-to-refresh during a running request is ignored here.
        if (isLoading) {
            return
        }
        toggleCheckBoxListener(false)
        if (!isDestroyed()) {
            isLoading = true
            if (swipeLayout != null) {
                Objects.requireNonNull(swipeLayout)?.isRefreshing = true
            }
            mAccessToken = AppTokenManager.getInstance().getAccessToken(context)
            val call = ApiUtils.getAutomationSceneService()
                .getListAutomationSiteWhere(mAccessToken, mHomeToken)
            ApiCallListener.callApi(
                activity,
                call,
                API_NAME_LIST_AUTO_SCENES,
                object : ApiResponseListener<AutomationResponse> {
                    override fun success(strApiName: String, response: AutomationResponse?) {
                        isLoading = false
                        swipeLayout?.isRefreshing = false
                        // A null response only marks the data as empty; the list and views are
                        // left as they were. An empty data list still goes to handleResponse,
                        // which clears the list and shows the add layout.
                        if (response != null) {
                            val datas = response.data
                            isEmptyData = datas.isNullOrEmpty()
                            datas?.let { handleResponse(it) }
                        } else {
                            isEmptyData = true
                        }
                    }

                    override fun error(strApiName: String, error: String) {
                        isLoading = false
                        showError(error)
                    }

                    override fun failure(strApiName: String, message: String) {
                        isLoading = false
                        showError(message)
                    }

                    // The flag is cleared before the recursive call, because otherwise the
                    // isLoading guard would drop the retry.
                    override fun refreshTokenCompleted(strApiName: String) {
                        isLoading = false
                        swipeLayout?.isRefreshing = false
                        if (API_NAME_LIST_AUTO_SCENES == strApiName) {
                            loadAutomationModes()
                        }
                    }
                })
        }
    }

    /**
     * POSTING delivers each event on the thread that posted it. Events without a rule model are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(event: MsgAddRule) {
        val ruleModel = event.ruleModel
        if (ruleModel != null) {
            mAutoViewModel?.insertAuto(ruleModel)
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(event: MsgUpdateRule) {
        val ruleModel = event.ruleModel
        if (ruleModel != null) {
            mAutoViewModel?.updateAuto(ruleModel)
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(event: MsgDeleteRule) {
        val ruleModel = event.ruleModel
        if (ruleModel != null) {
            mAutoViewModel?.deleteAuto(ruleModel)
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(update: Message?) {
        // Only messages whose what equals TYPE_DIMENSION_CHANGE redraw every item; any other
        // Message is ignored.
        if (update != null && update.what == ParamsConstant.TYPE_DIMENSION_CHANGE) {
            mAutoModeAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Ignored once the fragment is destroyed. An IndexOutOfBoundsException during the update is
     * logged and swallowed, and toggleCheckBoxListener(true) still runs afterwards.
     */
    private fun handleResponse(datas: List<RuleModel>) {
        if (!isDestroyed()) {
            try {
                if (datas.isNotEmpty()) {
                    // The entry animation is set only when there are rules to animate.
                    val animation =
                        AnimationUtils.loadLayoutAnimation(context, R.anim.list_layout_anim)
                    mListAutoMode?.layoutAnimation = animation
                }
                mListAutoRuleModel = datas
                // The lower-cased name list is rebuilt as a new list and later handed to
                // AddAutomationSceneFragment. It is left untouched when the response is empty.
                if (datas.isNotEmpty()) mModeNameMap = datas.filter { !it.name.isNullOrEmpty() }
                    .mapTo(ArrayList()) { it.name.lowercase(Locale.getDefault()) }
                // Reapplies the text currently in the box, so an active search stays filtered
                // after a reload.
                handleSearch(searchView?.text.toString().trim { it <= ' ' }, false)
            } catch (e: IndexOutOfBoundsException) {
                LogUtils.e("Mode Current not exist!")
            }
            toggleCheckBoxListener(true)
        }
    }

    override fun onEnableAutomation(mode: RuleModel, isEnabled: Boolean) {
        // Debounce shared with onAddModeClick through lastClickTime: a tap within TIME_CLICK ms of
        // the last accepted tap is dropped. lastClickTime moves only when a tap is accepted.
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()
        if (context != null && !isDestroyed()) {
            val ruleId = mode.uid
            // A rule without a uid is ignored and the switch is left as the user set it.
            if (TextUtils.isEmpty(ruleId)) {
                return
            }
            // With the gateway offline no request is sent; an alert is shown and the switch goes back.
            if (isGwOnline()) {
                mAutomationName = mode.name
                enableAutomation(ruleId, isEnabled)
            } else {
                AppUtils.showAlertMsg(
                    activity,
                    getString(R.string.notification),
                    getString(R.string.gw_offline)
                )
                // Sets the item back to its previous state, because no request was made.
                mAutoModeAdapter?.setEnableItem(mode, !isEnabled)
            }
        }
    }

    /**
     * Sends the enable or disable request for one rule, keeping the progress dialog up until a
     * callback arrives. After a token refresh the whole method runs again, with a freshly read
     * access token.
     */
    private fun enableAutomation(ruleId: String, isEnabled: Boolean) {
        if (context != null && !isDestroyed()) {
            mAccessToken = AppTokenManager.getInstance().getAccessToken(context)
            showProcessDialog()
            val call =
                ApiUtils.getAutomationSceneService().enableAutomationSiteWhere(
                    mAccessToken, ruleId, isEnabled
                )
            ApiCallListener.callApi(
                activity,
                call,
                API_NAME_ENABLE_AUTO_SCENE,
                object : ApiResponseListener<BaseResponse<RuleModel>> {
                    override fun success(
                        strApiName: String,
                        response: BaseResponse<RuleModel>?
                    ) {
                        Log.d(TAG, "$strApiName response: $response")
                        dismissProcessDialog()
                        updateStateAutomation(isEnabled)
                        // Looks the rule up by uid in the full list, not the filtered adapter
                        // list. Its status is set to null and the adapter shows the requested
                        // state.
                        mListAutoRuleModel?.firstOrNull { it.uid == ruleId }?.let { it.status = null; mAutoModeAdapter?.setEnableItem(it, isEnabled) }
                    }

                    override fun error(strApiName: String, error: String) {
                        Log.d(TAG, "$strApiName error: $error")
                        dismissProcessDialog()
                        // When OpenHab is available, a cloud error is retried through OpenHab and
                        // the toast is skipped. Otherwise the toast is shown and the adapter is
                        // redrawn from its model state.
                        if (isOpenHabAvailable) {
                            enableAutomationOpenHab(ruleId, isEnabled)
                        } else if (!isDestroyed()) {
                            CustomToast.makeText(
                                requireActivity(),
                                getString(R.string.process_failed),
                                Toast.LENGTH_SHORT,
                                CustomToast.TypeToast.ERROR
                            ).show()
                            mAutoModeAdapter?.notifyDataSetChanged()
                        }
                    }

                    override fun failure(strApiName: String, message: String) {
                        Log.d(TAG, "$strApiName failure: $message")
                        dismissProcessDialog()
                        if (isOpenHabAvailable) {
                            enableAutomationOpenHab(ruleId, isEnabled)
                        } else if (!isDestroyed()) {
                            CustomToast.makeText(
                                requireActivity(),
                                getString(R.string.process_failed),
                                Toast.LENGTH_SHORT,
                                CustomToast.TypeToast.ERROR
                            ).show()
                            mAutoModeAdapter?.notifyDataSetChanged()
                        }
                    }

                    override fun refreshTokenCompleted(strApiName: String) {
                        Log.d(TAG, "$strApiName refreshTokenCompleted")
                        if (API_NAME_ENABLE_AUTO_SCENE == strApiName) {
                            enableAutomation(ruleId, isEnabled)
                        }
                    }
                })
        }
    }

    /**
     * Same state change sent to the OpenHab service at serverOpenHabIp, without the access token.
     * Its success path matches the cloud one; an error or failure only shows the process_failed
     * toast.
     */
    private fun enableAutomationOpenHab(ruleId: String, isEnabled: Boolean) {
        showProcessDialog()
        val call =
            ApiUtils.getAutomationSceneServiceOpenHab(serverOpenHabIp)
                .enableAutomation(ruleId, isEnabled)
        ApiCallListener.callApi(
            activity,
            call,
            API_NAME_ENABLE_AUTO_SCENE,
            object : ApiResponseListener<String> {

                override fun success(strApiName: String, response: String?) {
                    Log.d(TAG, "$strApiName response: $response")
                    dismissProcessDialog()
                    updateStateAutomation(isEnabled)
                    mListAutoRuleModel?.firstOrNull { it.uid == ruleId }?.let { it.status = null; mAutoModeAdapter?.setEnableItem(it, isEnabled) }
                }

                override fun error(strApiName: String, error: String) {
                    Log.d(TAG, "$strApiName error: $error")
                    dismissProcessDialog()
                    if (!isDestroyed()) CustomToast.makeText(
                        requireActivity(),
                        getString(R.string.process_failed),
                        Toast.LENGTH_SHORT,
                        CustomToast.TypeToast.ERROR
                    ).show()
                }

                override fun failure(strApiName: String, message: String) {
                    Log.d(TAG, "$strApiName failure: $message")
                    dismissProcessDialog()
                    if (!isDestroyed()) CustomToast.makeText(
                        requireActivity(),
                        getString(R.string.process_failed),
                        Toast.LENGTH_SHORT,
                        CustomToast.TypeToast.ERROR
                    ).show()
                }
            }, "error"
        )
    }

    /**
     * Opens the add screen with the lower-cased names from the last non-empty load, after the same
     * debounce as the switch.
     */
    fun onAddModeClick() {
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()
        val fragment = AddAutomationSceneFragment.newInstance(mModeNameMap, null)
        FragmentUtils.replaceFragment(fragmentManager, fragment, R.id.content, true)
    }

    /**
     * For users who are not owner or admin, a swipe refresh loads nothing.
     */
    override fun onRefresh() {
        if (isOwnerOrAdmin()) {
            loadAutomationModes()
        }
    }

    private fun updateStateAutomation(isActive: Boolean) {
        // Returns when the fragment is detached, since the toast needs an activity.
        val activity = activity ?: return
        if (!isDestroyed()) {
            // isActive picks the enabled or disabled message; both are success toasts with
            // mAutomationName filled in.
            if (isActive) {
                CustomToast.makeText(
                    activity, getString(
                        R.string.exec_auto_completed, mAutomationName
                    ), Toast.LENGTH_SHORT, CustomToast.TypeToast.SUCCESS
                ).show()
            } else {
                CustomToast.makeText(
                    activity,
                    getString(R.string.exec_auto_disable, mAutomationName),
                    Toast.LENGTH_SHORT,
                    CustomToast.TypeToast.SUCCESS
                ).show()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mAutoModeAdapter = null
    }

    /**
     * Filters case-insensitively with the default locale. Example: rules "Night Light", "Door" and
     * "Garage Light" with text "LI" give the keyword "li" and two matches, so the count shows 2
     * automations. An empty keyword matches every rule with a non-null name; rules with a null
     * name never match. launch is called on the fragment itself, so it must be a coroutine scope.
     */
    private fun handleSearch(text: String, fromSearch: Boolean): Job {
        return launch {
            // Filter the loaded automations by name and refresh the list and counters
            val keyword = text.lowercase(Locale.getDefault())
            val filtered = mListAutoRuleModel?.filter {
                it.name?.lowercase(Locale.getDefault())?.contains(keyword) == true
            } ?: emptyList()
            // A new adapter is built on every call instead of updating the old one, so the click
            // listener, the hidden three-dot menu and the icons are applied again here.
            mAutoModeAdapter = AutomationModeAdapter(context, filtered, isDemoAccount)
            mAutoModeAdapter?.setShouldHideThreeDot(true)
            mAutoModeAdapter?.setItemClickListener(this@AutoOfDeviceFragment)
            mImageIconViewModel?.listImageAuto?.value?.let {
                if (it.isNotEmpty()) mAutoModeAdapter?.addImageIconScenes(it)
            }
            mListAutoMode?.adapter = mAutoModeAdapter
            showMsgNoAuto(filtered.isEmpty(), text)
            updateNumberItem(filtered.size)
        }
    }

    /**
     * isShow is true when the filtered list is empty. Example: with no rules at all, isEmptyData
     * is true, so only layout_no_data and ln_add_scene show. With rules loaded, search mode on and
     * no match for "xyz", layout_no_data, img_no_data_found and no_data_yet show, and no_data_yet
     * reads textNotFound.
     */
    internal fun showMsgNoAuto(isShow: Boolean, textSearch: String) {
        requireView().findViewById<TextView>(
            R.id.txt_scene
        )?.visibility = if (!isShow && !isEmptyData) View.VISIBLE else View.GONE
        requireView().findViewById<LinearLayout>(R.id.layout_no_data)?.visibility =
            if (isShow) View.VISIBLE else View.GONE
        requireView().findViewById<ImageView>(
            R.id.img_search
        )?.visibility =
            if (isShow && searchModeEnable && textSearch.isEmpty() && !isEmptyData) View.VISIBLE else View.GONE
        requireView().findViewById<ImageView>(
            R.id.img_no_data_found
        )?.visibility =
            if (isShow && searchModeEnable && textSearch.isNotEmpty() && !isEmptyData) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(
            R.id.no_data_yet
        )?.visibility = if (isShow && !isEmptyData) View.VISIBLE else View.GONE
        // Set whether or not the view is visible. It replaces whatever text onViewCreated put in
        // no_data_yet.
        requireView().findViewById<TextView>(
            R.id.no_data_yet
        )?.text =
            if (isShow && searchModeEnable && textSearch.isNotEmpty() && !isEmptyData) textNotFound else textInputSearch
        requireView().findViewById<LinearLayout>(
            R.id.ln_add_scene
        )?.visibility = if (isShow && isEmptyData) View.VISIBLE else View.GONE
    }

    /**
     * Adds a second watcher, which searches on afterTextChanged; sets the hint; turns search mode
     * on when the box gains focus; and wires the cancel action.
     */
    private fun initSearchView() {
        searchView?.onRightDrawableClicked { it.text.clear() }
        searchView?.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                handleSearch(s.toString().trim { it <= ' ' }, true)
            }
        })
        searchView?.hint = getString(R.string.search_automation)
        searchView?.setOnFocusChangeListener { v: View?, hasFocus: Boolean ->
            if (hasFocus) {
                enableSearchMode()
            }
        }
        requireView().findViewById<TextView>(R.id.txt_cancel_search)
            ?.setOnClickListener { disableSearchMode() }
    }

    /**
     * Runs an empty-keyword search so the list and empty-state views take on their search-mode
     * form at once.
     */
    private fun enableSearchMode() {
        searchModeEnable = true
        requireView().findViewById<TextView>(R.id.txt_cancel_search)?.visibility = View.VISIBLE
        handleSearch("", true)
    }

    private fun disableSearchMode() {
        // requireActivity and requireView throw when the fragment is detached, so the method
        // returns early in that case.
        if (!isAdded) return
        // The flag is cleared before setText, so the searches that the watchers start render the
        // normal layout.
        searchModeEnable = false
        AppUtils.hideSoftKeyboard(requireActivity())
        searchView?.setText("")
        handleSearch("", true)
        searchView?.clearFocus()
        requireView().findViewById<TextView>(R.id.txt_cancel_search)?.visibility = View.GONE
    }

    /**
     * Builds the count label. Any number above 1 takes the plural word, and 0 or 1 the singular.
     * Example: 3 gives "3 automations" and 0 gives "0 automation".
     */
    @SuppressLint("StringFormatMatches")
    internal fun updateNumberItem(number: Int) {
        if (searchModeEnable) {
            val numberFound = resources.getString(
                R.string.search_found,
                number.toString(),
                if (number > 1) getString(R.string.automations).lowercase(Locale.getDefault()) else getString(R.string.automation).lowercase(Locale.getDefault())
            )
            // The colour span starts at the length of search_found formatted with two empty
            // arguments and trimmed. From there to the end of numberFound the text is coloured
            // with colorPrimary.
            StringUtils.setTextColorSpan(
                requireView().findViewById<TextView>(R.id.txt_scene),
                numberFound,
                resources.getString(R.string.search_found, "", "").trim { it <= ' ' }.length,
                numberFound.length,
                resources.getColor(R.color.colorPrimary)
            )
        } else {
            requireView().findViewById<TextView>(R.id.txt_scene)?.text = "$number ${
                if (number > 1) getString(R.string.automations).lowercase(Locale.getDefault()) else getString(R.string.automation).lowercase(Locale.getDefault())
            }"
        }
    }

    private fun toggleCheckBoxListener(isActive: Boolean) {

    }

    override fun onAddAutoClicked() {

    }

    override fun onEditModeClick(mode: RuleModel) {
    }

    override fun onAutomationActionClick(action: ActionItem) {

    }

    override fun getDarkMode(): Boolean = false

    override fun onItemLongClicked(mode: RuleModel, view: View) {
    }

    /**
     * The API names label each request for ApiCallListener and decide in refreshTokenCompleted
     * whether to retry. The other keys are the argument names that newInstance writes and
     * onViewCreated reads.
     */
    companion object {
        private val TAG = ModeAutomationFragment::class.java.simpleName

        private const val API_NAME_LIST_AUTO_SCENES = "GetListAutomationScenes"
        private const val API_NAME_DELETE_AUTOMATION_SCENE = "DeleteAutomationScene"
        private const val API_NAME_ENABLE_AUTO_SCENE = "EnableAutoScene"
        private const val DEVICE_NAME = "device_name"
        private const val DEVICE_TYPE = "device_type"
        private const val IS_GATEWAY = "is_gateway"
        private const val DEVICE_ITEM_CHANNEL = "device_channel"
        /**
         * A null channel map or name is stored as null. onViewCreated turns a missing name into an
         * empty string.
         */
        fun newInstance(
            deviceChannelMap: HashMap<String, List<String>>?,
            deviceName: String?,
            isGateway: Boolean,
            deviceType: String
        ): AutoOfDeviceFragment {

            val fragment = AutoOfDeviceFragment()
            val args = Bundle()
            args.putSerializable(DEVICE_ITEM_CHANNEL, deviceChannelMap)
            args.putString(DEVICE_NAME, deviceName)
            args.putBoolean(IS_GATEWAY, isGateway)
            args.putString(DEVICE_TYPE, deviceType)
            fragment.arguments = args
            return fragment
        }
    }
}
