/*
 * Shows a two-column grid of the current home's scenes so the user can pick one as a "run scene"
 * rule action, then posts the result over EventBus and pops back. Scenes reach the grid in two
 * ways: a Room-style observer from ModeAreaViewModel.getAllModes feeds handleResponse, and
 * loadModes fetches from the server and passes results to the view model's syncData.
 * handleResponse keeps only the scenes whose home token matches mHomeToken, stores them in
 * mModeInfoDb, pre-selects the scene referenced by the edited action, and re-runs handleSearch.
 * handleSearch filters mModeInfoDb into the adapter and chooses between the count label and the
 * empty-state views, depending on searchModeEnable. The item name written into the action comes
 * from the persistence device, either cached in PersistenceService or observed from
 * DeviceViewModel.
 */
package com.galrelia.smarthome.ui.automation

import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Message
import android.text.Editable
import android.text.TextUtils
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
import com.annimon.stream.function.Predicate
import com.google.gson.Gson
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.PersistenceService
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.area.ImageIcon
import com.galrelia.smarthome.service.model.automation.Action
import com.galrelia.smarthome.service.model.automation.BaseRule
import com.galrelia.smarthome.service.model.automation.Configuration
import com.galrelia.smarthome.service.model.automation.RuleType
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo
import com.galrelia.smarthome.service.model.mode.ModeHomeResponse
import com.galrelia.smarthome.service.vm.ImageIconViewModel
import com.galrelia.smarthome.service.vm.ModeAreaViewModel
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.StringUtils
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh
import com.galrelia.smarthome.utils.view.SearchEditText
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Arguments come from one of the two newInstance factories. In onViewCreated the observers and the
 * search field are set up before loadModes starts the network refresh.
 */
class ChooseSceneFragment : BaseFragment() {
    private var mHomeToken: String? = null
    
    /**
     * Holds the current home's scenes after getModesOfArea filtering. It is the unfiltered source
     * that every handleSearch call narrows into the adapter.
     */
    private lateinit var mModeInfoDb: MutableList<ModeHomeInfo>
    private val mDeviceViewModel: DeviceViewModel by lazy {
        ViewModelProvider(this).get(DeviceViewModel::class.java)
    }
    private var mAdapter: ActionChooseSceneAdapter? = null
    private var mLayoutManager: GridLayoutManager? = null
    private var isDataEmpty = false
    /**
     * True while the search field has focus and until cancel is tapped. It changes how an empty
     * query is treated in handleSearch and which empty-state views showMsgNoScene picks.
     */
    var searchModeEnable: Boolean = false
    private var mIsUpdateRule: Boolean = false
    /**
     * Action being edited, or the first action in mActions whose item name matches mItemName. Its
     * configuration.command is compared with scene ids to pre-select a scene.
     */
    private var mAction: Action? = null
    /**
     * Set only by the persistenceItemName getter, when one of mActions already targets mItemName.
     */
    private var mIsExistRule = false
    /**
     * Existing rule actions passed by the list factory. They are searched by item name in
     * persistenceItemName.
     */
    private var mActions: List<BaseRule>? = null
    private var mScreenSize = 0.0
    private lateinit var mModeViewModel: ModeAreaViewModel
    private var mImageIconViewModel: ImageIconViewModel? = null
    /**
     * First executeScene entry of the persistence device's channel links, or "" when missing. It
     * becomes configuration.itemName of the action built in addChooseRunScene.
     */
    private var mItemName: String? = null

    companion object {
        private const val KEY_ACTION = "action"
        private const val KEY_IS_UPDATE = "is_update_rule"
        private const val KEY_LIST_ACTION = "list_action"
        private const val API_NAME_GET_LIST_SCENES = "GetListScenes"
        /**
         * Factory used when editing one action. isUpdateRule chooses which message code
         * addChooseRunScene posts.
         */
        fun newInstance(action: Action, isUpdateRule: Boolean): Fragment {
            val fragment: Fragment = ChooseSceneFragment()
            val bundle = Bundle()
            bundle.putSerializable(KEY_ACTION, action)
            bundle.putBoolean(KEY_IS_UPDATE, isUpdateRule)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Factory used with the rule's existing actions, so the fragment can find an action that
         * already targets the same item. The list is stored as a Serializable under
         * KEY_LIST_ACTION.
         */
        fun newInstance(actions: ArrayList<BaseRule?>?): Fragment {
            val fragment: Fragment = ChooseSceneFragment()
            val bundle = Bundle()
            bundle.putSerializable(KEY_LIST_ACTION, actions)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before any observer can call handleResponse, which clears and refills this list.
        mModeInfoDb = ArrayList()
        setMGson(Gson())
        // Each key is read only if present, so either factory's bundle works; absent keys leave
        // the defaults (null action, not updating, null list).
        if (arguments != null) {
            if (requireArguments().containsKey(KEY_ACTION)) {
                mAction = requireArguments().getSerializable(KEY_ACTION) as Action
            }
            if (requireArguments().containsKey(KEY_IS_UPDATE)) {
                mIsUpdateRule = requireArguments().getBoolean(KEY_IS_UPDATE, false)
            }
            if (requireArguments().containsKey(KEY_LIST_ACTION)) {
                mActions = requireArguments().getSerializable(KEY_LIST_ACTION) as ArrayList<BaseRule>
            }
        }
        mScreenSize = sizeScreen
        initProgressDialog()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_invite_scenes, container, false)
    }

    override fun getDarkMode(): Boolean {
        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mHomeToken = AppTokenManager.getInstance().getHomeToken(context)
        // Returning true consumes every touch on the root view, so touches are not passed on to
        // whatever lies beneath this fragment's view.
        view.setOnTouchListener { v, event -> true }
        setMarginStatusBar(view, R.id.height_status_bar)
        val string = getString(R.string.action_run_scene)
        setTitle(view, string)
        val btnBack = requireView().findViewById<AppCompatImageButton>(R.id.btn_back)
        btnBack.setOnClickListener { view -> backFragment(1) }
        val mRefreshLayout = requireView().findViewById<CustomSwipeToRefresh?>(R.id.refresh_layout)
        setupSwipeRefresh(mRefreshLayout)
        // Uses the cached persistence device when there is one. Otherwise it observes the database
        // and caches the first non-null device it sees, so later screens skip the lookup.
        val persistenceDevice = PersistenceService.persistenceDevice
        if (persistenceDevice != null) {
            mItemName =
                persistenceDevice.itemChannelLinkClass?.executeScene?.getOrNull(0) ?: ""
            // Reading this Unit property runs its getter. mItemName must be assigned first because
            // the getter matches actions against it.
            persistenceItemName
        } else {
            mDeviceViewModel.getDeviceByDeviceTypeToken(
                ThingType.Persistence.type,
                mHomeToken
            ).observe(viewLifecycleOwner, object : Observer<DeviceEntity?> {
                override fun onChanged(deviceEntity: DeviceEntity?) {
                    if (deviceEntity != null) {
                        PersistenceService.persistenceDevice = deviceEntity
                        mItemName =
                            deviceEntity.itemChannelLinkClass?.executeScene?.getOrNull(0) ?: ""
                        persistenceItemName
                    }
                }
            })
        }
        // Two columns, vertical scrolling, not reversed.
        mLayoutManager = GridLayoutManager(context, 2, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_scenes).layoutManager = mLayoutManager
        requireView().findViewById<RecyclerView>(R.id.list_scenes).setHasFixedSize(true)
        requireView().findViewById<TextView>(R.id.num_scene).visibility = View.INVISIBLE
        mAdapter = ActionChooseSceneAdapter(requireContext())
        requireView().findViewById<RecyclerView>(R.id.list_scenes).adapter = mAdapter
        mModeViewModel = ViewModelProvider(this).get(ModeAreaViewModel::class.java)
        mModeViewModel.getAllModes(mHomeToken).observe(viewLifecycleOwner,
            object : Observer<List<ModeHomeInfo?>?> {
                override fun onChanged(modes: List<ModeHomeInfo?>?) {
                    // The `!!` means a null emission throws here. An empty list simply returns
                    // inside handleResponse.
                    handleResponse(modes!!)
                }
            })
        mImageIconViewModel = ViewModelProvider(this).get(ImageIconViewModel::class.java)
        mImageIconViewModel!!.getListImageScene()
            .observe(viewLifecycleOwner, object : Observer<List<ImageIcon>?> {
                override fun onChanged(imageIcons: List<ImageIcon>?) {
                    // Icons are handed to the adapter only when the list is non-empty, so an empty
                    // emission keeps any icons already added.
                    if (imageIcons != null && !imageIcons.isEmpty()) {
                        mAdapter!!.addImageIconScenes(imageIcons)
                    }
                }
            })
        val mActionSearch = requireView().findViewById<SearchEditText>(R.id.action_search)
        addLeftRightDrawable(mActionSearch)
        val editText = requireView().findViewById<SearchEditText?>(R.id.action_search)
        editText?.onRightDrawableClicked { clickedText ->
            clickedText.text.clear()
        }
        val searchText = requireView().findViewById<SearchEditText?>(R.id.action_search)
        searchText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Runs a search on every text change; the watcher added in initSearchView also
            // searches on afterTextChanged, using the trimmed text.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                handleSearch(s.toString())
            }

            override fun afterTextChanged(s: Editable) {}
        })
        val btnDone = requireView().findViewById<AppCompatButton>(R.id.btn_done)
        btnDone.setOnClickListener { view -> addChooseRunScene() }
        // Starts the network refresh. Its result is not shown directly but goes through syncData
        // into the view model.
        loadModes()
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back).setColorFilter(
            resources.getColor(R.color.black),
            PorterDuff.Mode.SRC_ATOP
        )
    }

    /**
     * Runs after onViewCreated, so requireView() is available for the search wiring in
     * initSearchView.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initSearchView()
    }

    /**
     * A property whose getter does the work: it finds the first action in mActions whose
     * configuration.itemName equals mItemName, makes it mAction and sets mIsExistRule. It does
     * nothing when mActions is null or empty or mItemName is empty. Every element's configuration
     * is cast to Configuration, so a different type throws a ClassCastException.
     */
    private val persistenceItemName: Unit
        private get() {
            if (mActions != null && !mActions!!.isEmpty() && !TextUtils.isEmpty(mItemName)) {
                val actions = mActions!!.filter {
                    val itemName = mItemName
                    val configuration = it.configuration as Configuration
                    itemName == configuration.itemName
                }
                if (actions.isNotEmpty()) {
                    mAction = actions[0] as Action
                    mIsExistRule = true
                }
            }
        }

    /**
     * POSTING delivers the event on the thread that posted it. The subscriber only receives events
     * if it is registered with EventBus.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(update: Message?) {
        if (update != null) {
            when (update.what) {
                // A dimension change redraws every grid item. Once onDestroy has cleared the
                // adapter, the event is ignored.
                ParamsConstant.TYPE_DIMENSION_CHANGE -> if (mAdapter != null) mAdapter!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * Turns the adapter's selected scene into an Action: the label is the "scene" string, the
     * description is the scene name, itemName is mItemName and command is the scene id. It then
     * posts it as a Message and pops one fragment. With nothing selected, it shows an alert and
     * stays on screen.
     */
    private fun addChooseRunScene() {
        if (mAdapter!!.modeSelected != null) {
            val scene: ModeHomeInfo = mAdapter!!.modeSelected!!
            val action = Action()
            action.label = getString(R.string.scene)
            action.description = scene.name
            val configuration = Configuration()
            configuration.itemName = mItemName
            configuration.command = scene.id
            action.configuration = configuration
            action.type = RuleType.RULE_ACTION_STATE.type
            val msg = Message()
            // The receiver tells an edit of an existing action from a new one by msg.what alone,
            // so this has to follow the factory's isUpdateRule flag.
            if (mIsUpdateRule) {
                msg.what = ParamsConstant.RULE_ACTION_SCENE_UPDATED
            } else {
                msg.what = ParamsConstant.RULE_ACTION_SCENE
            }
            msg.obj = action
            EventBus.getDefault().post(msg)
            backFragment(1)
        } else {
            AppUtils.showAlertMsg(
                context, getString(R.string.no_scene_selected),
                getString(R.string.scene_selected_invalid)
            )
        }
    }

    /**
     * Narrows mModeInfoDb to the scenes whose lowercased, unaccented name contains the lowercased,
     * unaccented query, and pushes the result to the adapter with addAll. Outside search mode an
     * empty query matches every scene, because contains("") is true. In search mode an empty query
     * matches none, so focusing the field empties the grid until the user types.
     */
    private fun handleSearch(query: String) {
        var v: Int
        var listNumScenes: List<ModeHomeInfo> = mModeInfoDb
        // An empty mModeInfoDb skips filtering and sends an empty list, which leads to the
        // no-scene state.
        if (listNumScenes.isNotEmpty()) {
            listNumScenes = Stream.of(mModeInfoDb)
                .filter(object : Predicate<ModeHomeInfo> {
                    override fun test(mode: ModeHomeInfo?): Boolean {
                        if (searchModeEnable) {
                            return if (query.isEmpty()) {
                                false
                            } else mode != null && StringUtils.unaccent(mode.name.lowercase(Locale.getDefault()))
                                .contains(StringUtils.unaccent(query.lowercase(Locale.getDefault())))
                        }
                        return mode != null && StringUtils.unaccent(mode.name.lowercase(Locale.getDefault()))
                            .contains(
                                StringUtils.unaccent(query.lowercase(Locale.getDefault()))
                            )
                    }
                }).toList()
        }
        v = listNumScenes.size
        if (mAdapter != null) {
            mAdapter!!.addAll(listNumScenes)
        }
        showMsgNoScene(listNumScenes.size <= 0)
        // Example: three matches give v = 3 and use the plural noun. Formatting search_found with
        // "" for both arguments and trimming it gives the length of its fixed prefix. The color
        // span starts there and runs to the end of the full message, so only the count and the
        // noun are colored.
        if (searchModeEnable && v > 0) {
            val txtData = requireView().findViewById<TextView?>(R.id.txt_scene)
            txtData?.visibility = View.VISIBLE
            val sho = resources.getString(
                R.string.search_found,
                v.toString(),
                (if (v > 1) getString(R.string.scenes) else getString(R.string.scene)).lowercase(
                    Locale.getDefault()
                )
            )

            val s2 = requireView().findViewById<TextView?>(R.id.txt_scene)
            val result = resources.getString(R.string.search_found, "", "")
            StringUtils.setTextColorSpan(
                s2,
                sho,
                result.trim { it <= ' ' }.length,
                sho.length,
                resources.getColor(R.color.colorPrimary)
            )
        }
    }

    /**
     * Four outcomes. In search mode, no results means the "not found / type something" view, and
     * results just hide the no-data layout. Outside search mode, no scenes shows the no-data view
     * and scenes show the count label.
     */
    private fun showMsgNoScene(isShow: Boolean) {
        if (searchModeEnable) {
            if (isShow) {  //Search mà không có kết quả
                showNotFoundSmartWhenSearch()
            } else {
                val layoutNoData = requireView().findViewById<LinearLayout>(R.id.layout_no_data)
                layoutNoData?.visibility = View.GONE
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
     * The isAdded check returns early if the fragment is no longer attached, before requireView()
     * could throw. The "no scenes" message, image and add-scene entry are shown only when
     * isDataEmpty is true.
     */
    private fun showNotFoundSmartData() {
        if (!isAdded) return
        val layoutNoData = requireView().findViewById<LinearLayout>(R.id.layout_no_data)
        layoutNoData?.visibility = View.VISIBLE
        val txtData = requireView().findViewById<TextView?>(R.id.txt_scene)
        txtData?.visibility = View.GONE
        val noDataYet = requireView().findViewById<TextView?>(R.id.no_data_yet)
        noDataYet?.visibility = View.GONE
        val noDataYetDsc = requireView().findViewById<TextView?>(R.id.no_data_yet_dsc)
        noDataYetDsc?.visibility = View.VISIBLE
        val imgSearch = requireView().findViewById<ImageView>(R.id.img_search)
        imgSearch?.visibility = View.GONE


        if (isDataEmpty) {
            val textNoItem = requireView().findViewById<TextView>(R.id.msg_no_scene)
            textNoItem?.visibility = View.VISIBLE
            val noData = requireView().findViewById<ImageView>(R.id.img_no_data)
            noData?.visibility = View.VISIBLE
            val addScene = requireView().findViewById<LinearLayout>(R.id.ln_add_scene)
            addScene?.visibility = View.VISIBLE
            val imgNoDataFound = requireView().findViewById<ImageView>(R.id.img_no_data_found)
            imgNoDataFound?.visibility = View.GONE
        }
    }

    /**
     * Hides every empty-state view and shows the total scene count for the home.
     */
    private fun showLabelCountSmart() {
        val layoutNoData = requireView().findViewById<LinearLayout>(R.id.layout_no_data)
        layoutNoData?.visibility = View.GONE
        val txtData = requireView().findViewById<TextView?>(R.id.txt_scene)
        txtData?.visibility = View.VISIBLE
        val noData = requireView().findViewById<ImageView>(R.id.img_no_data)
        noData?.visibility = View.GONE
        val noDataYetDsc = requireView().findViewById<TextView?>(R.id.no_data_yet_dsc)
        noDataYetDsc?.visibility = View.GONE
        val imgNoDataFound = requireView().findViewById<ImageView>(R.id.img_no_data_found)
        imgNoDataFound?.visibility = View.GONE
        val noDataYet = requireView().findViewById<TextView?>(R.id.no_data_yet)
        noDataYet?.visibility = View.GONE
        val textNoItem = requireView().findViewById<TextView>(R.id.msg_no_scene)
        textNoItem?.visibility = View.GONE
        displayListSize()
    }

    /**
     * Used only in search mode with no matches. An empty field shows the search icon and the
     * "please enter keywords" prompt, while typed text shows the not-found image and the "no scene
     * found" text.
     */
    private fun showNotFoundSmartWhenSearch() {
        if (!isAdded) return
        val layoutNoData = requireView().findViewById<LinearLayout>(R.id.layout_no_data)
        layoutNoData?.visibility = View.VISIBLE
        val addScene = requireView().findViewById<LinearLayout>(R.id.ln_add_scene)
        addScene?.visibility = View.GONE
        val txtData = requireView().findViewById<TextView>(R.id.txt_scene)
        txtData?.visibility = View.GONE
        val noDataYetDsc = requireView().findViewById<TextView?>(R.id.no_data_yet_dsc)
        noDataYetDsc?.visibility = View.GONE
        val noData = requireView().findViewById<ImageView>(R.id.img_no_data)
        noData?.visibility = View.GONE
        val noDataYet = requireView().findViewById<TextView?>(R.id.no_data_yet)
        noDataYet?.visibility = View.VISIBLE
        val textNoItem = requireView().findViewById<TextView>(R.id.msg_no_scene)
        textNoItem?.visibility = View.GONE
        val searchEditText = requireView().findViewById<SearchEditText>(R.id.action_search)
        // With the safe call, a missing view gives the string "null", which is not empty, so the
        // not-found branch is taken.
        val text = searchEditText?.text.toString()
        if (text.isEmpty()) {
            val imgSearch = requireView().findViewById<ImageView>(R.id.img_search)
            imgSearch?.visibility = View.VISIBLE
            val imgNoDataFound = requireView().findViewById<ImageView>(R.id.img_no_data_found)
            imgNoDataFound?.visibility = View.GONE
            val txtNoDataYet = requireView().findViewById<TextView>(R.id.no_data_yet)
            txtNoDataYet?.text = getString(R.string.please_enter_search_keywords)
        } else {
            val imgSearch = requireView().findViewById<ImageView>(R.id.img_search)
            imgSearch?.visibility = View.GONE
            val imgNoDataFound = requireView().findViewById<ImageView>(R.id.img_no_data_found)
            imgNoDataFound?.visibility = View.VISIBLE
            val txtNoDataYet = requireView().findViewById<TextView>(R.id.no_data_yet)
            txtNoDataYet?.text = getString(R.string.no_scene_found)
        }
    }

    /**
     * Counts all home scenes, not the filtered ones. Example: 1 gives "1 " plus the singular, 4
     * gives "4 " plus the plural, and 0 also uses the singular because only counts above 1 are
     * plural.
     */
    private fun displayListSize() {
        val nums = mModeInfoDb!!.size
        val txtData = requireView().findViewById<TextView?>(R.id.txt_scene)
        txtData?.visibility = View.VISIBLE
        txtData?.text = nums.toString() + " " + if (nums > 1) resources.getString(R.string.scenes) else resources.getString(
            R.string.scene
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping the adapter makes the null checks in handleSearch, handleResponse and
        // onMessageEvent skip their updates.
        mAdapter = null
    }

    /**
     * Shows the refresh spinner and requests the home's scene list with the stored access and home
     * tokens. Every callback stops the spinner except refreshTokenCompleted.
     */
    private fun loadModes() {
        if (isDestroyed) return
        val mSwipeLayout = swipeLayout
        mSwipeLayout?.setRefreshing(true)
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        val mCall = ApiUtils.getModeService().getListMode(accessToken, homeToken)
        ApiCallListener.callApi(activity, mCall, API_NAME_GET_LIST_SCENES, object :
            ApiResponseListener<ModeHomeResponse?> {
            override fun success(API_NAME: String, response: ModeHomeResponse?) {
                val mSwipeLayout = swipeLayout
                mSwipeLayout?.setRefreshing(false)
                // Non-empty data goes to the view model's sync, and the grid changes only when the
                // getAllModes observer emits. Null or empty data calls handleResponse(null), which
                // returns at once and keeps the scenes already shown.
                if (response?.data != null && !response.data!!.isEmpty()) {
                    handleSyncData(response.data!!)
                } else {
                    handleResponse(null)
                }
            }

            override fun error(API_NAME: String, error: String) {
                val mSwipeLayout = swipeLayout
                mSwipeLayout?.setRefreshing(false)
            }

            override fun failure(API_NAME: String, message: String) {
                val mSwipeLayout = swipeLayout
                mSwipeLayout?.setRefreshing(false)
            }

            override fun refreshTokenCompleted(API_NAME: String) {
                // After a token refresh the request is retried only when it was this one, matched
                // by API name.
                if (API_NAME_GET_LIST_SCENES == API_NAME) {
                    loadModes()
                }
            }
        })
    }

    /**
     * Null or empty input returns before clearing, so an empty emission keeps the previous list.
     * Otherwise it rebuilds mModeInfoDb from the home's scenes and marks the first scene whose id
     * equals the action's command. It then searches again with the field's current text, so an
     * active filter survives the update.
     */
    private fun handleResponse(modes: List<ModeHomeInfo?>?) {
        if (modes == null || modes.isEmpty()) {
            return
        }
        mModeInfoDb!!.clear()
        val modeInfos = getModesOfArea(modes)
        mModeInfoDb!!.addAll(modeInfos)
        if (mAction?.configuration?.command != null) {
            if ((mAction!!.configuration == null) || (mAction!!.configuration!!.command == null)) {
                return
            }
            //Scene mw duoc chon
            val idSceneSelected = mAction!!.configuration!!.command
            val modesSelected = mModeInfoDb!!.filter { m -> idSceneSelected == m.id }
            if (modesSelected.isNotEmpty()) {
                if (mAdapter != null) mAdapter!!.addModeSelected(modesSelected[0])
            }
        }
        // If every scene belonged to another home, the adapter is cleared and the no-data layout
        // shown without going through handleSearch.
        if (!mModeInfoDb!!.isEmpty()) {
            val mActionSearch = requireView().findViewById<SearchEditText?>(R.id.action_search)
            handleSearch(mActionSearch?.text.toString())
        } else {
            if (mAdapter != null) mAdapter!!.clearAllData()
            val layoutNoData = requireView().findViewById<LinearLayout>(R.id.layout_no_data)
            layoutNoData?.visibility = View.VISIBLE
        }
    }

    private fun handleSyncData(api: List<ModeHomeInfo?>) {
        mModeViewModel.syncData(api, mHomeToken)
    }

    /**
     * Keeps modes whose homeToken equals mHomeToken, treating a null homeToken as "". For example,
     * a mode with homeToken null is kept only if mHomeToken is "". A null element in the list
     * throws because of the `!!`.
     */
    private fun getModesOfArea(modes: List<ModeHomeInfo?>): List<ModeHomeInfo> {
        val modesOfHome: MutableList<ModeHomeInfo?> = ArrayList()
        for (mode in modes) {
            val homeTokenOfMode = if (mode!!.homeToken == null) "" else mode.homeToken
            if (homeTokenOfMode == mHomeToken) {
                modesOfHome.add(mode)
            }
        }
        return modesOfHome.toList() as List<ModeHomeInfo>
    }

    /**
     * Swipe-to-refresh runs the same network load as the first display.
     */
    override fun onRefresh() {
        loadModes()
    }

    /**
     * Adds a second text watcher that searches on the trimmed text after each edit. It also enters
     * search mode on focus and leaves it through the cancel label.
     */
    private fun initSearchView() {
        val imgBack = requireView().findViewById<AppCompatImageButton>(R.id.btn_back)
        imgBack?.setColorFilter(
            resources.getColor(R.color.black),
            PorterDuff.Mode.SRC_ATOP
        )
        val editText = requireView().findViewById<SearchEditText?>(R.id.action_search)
        editText?.onRightDrawableClicked { clickedText ->
            clickedText.text.clear()
        }
        val searchText = requireView().findViewById<SearchEditText?>(R.id.action_search)
        searchText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                val query = s.toString().trim { it <= ' ' }
                handleSearch(query)
            }
        })
        val searchEditText = requireView().findViewById<SearchEditText?>(R.id.action_search)
        if (searchEditText != null) {
            searchEditText.onFocusChangeListener = object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View?, hasFocus: Boolean) {
                    if (hasFocus) enableSearchMode()
                }
            }
        }
        val cancelSearch = requireView().findViewById<TextView?>(R.id.txt_cancel_search)
        cancelSearch?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                disableSearchMode()
            }
        })
    }

    /**
     * Shows the cancel label and searches with an empty query, which in search mode matches
     * nothing and brings up the "enter keywords" prompt.
     */
    private fun enableSearchMode() {
        searchModeEnable = true
        val txtCancelSearch = requireView().findViewById<TextView?>(R.id.txt_cancel_search)
        if (txtCancelSearch != null) {
            txtCancelSearch.visibility = View.VISIBLE
        }
        handleSearch("")
    }

    /**
     * searchModeEnable is set to false before the text is cleared. Then, when setText("") fires
     * the watchers, handleSearch treats the empty query as "show all" and restores the full list
     * and count label. Clearing focus keeps the focus listener from turning search mode back on.
     */
    private fun disableSearchMode() {
        if (!isAdded) return
        searchModeEnable = false
        AppUtils.hideSoftKeyboard(requireActivity())
        val searchText = requireView().findViewById<SearchEditText?>(R.id.action_search)
        searchText?.setText("")
        val edText = requireView().findViewById<SearchEditText?>(R.id.action_search)
        edText?.clearFocus()
        val txtCancelSearchView = requireView().findViewById<TextView?>(R.id.txt_cancel_search)
        txtCancelSearchView?.visibility = View.GONE
    }
}
