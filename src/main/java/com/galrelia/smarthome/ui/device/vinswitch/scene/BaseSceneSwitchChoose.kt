/*
 * Lets the user pick one scene and bind it to a numbered slot of a scene-switch device, with
 * concrete subclasses supplying only the add/edit flag and how a scene list is rendered.
 * onViewCreated reads the chosen slot and device token from the arguments, then watches the home's
 * devices to find the matching device. It also shows locally stored scenes when offline and
 * requests the scene list from the API, which is saved locally and handed to displaySceneFilter.
 * Ticking a scene marks it as the only chosen entry in mListScene and enables Done. Done writes
 * the scene id into the device's gateway configuration and sends it through the openHAB service,
 * then a success dialog posts an event and navigates back.
 */
package com.galrelia.smarthome.ui.device.vinswitch.scene

import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.adddevice.AddDeviceOpenhabImpl
import com.galrelia.smarthome.service.adddevice.AddDeviceOpenhabListener
import com.galrelia.smarthome.service.adddevice.AddDeviceOpenhabService
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.event.device.MsgAddDevice
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo
import com.galrelia.smarthome.service.model.mode.ModeHomeResponse
import com.galrelia.smarthome.service.model.thing.VinThingInfo
import com.galrelia.smarthome.service.vm.ImageIconViewModel
import com.galrelia.smarthome.service.vm.ModeAreaViewModel
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.dialog.AcceptDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.StringUtils
import com.galrelia.smarthome.utils.view.setSafeOnClickListener
import kotlinx.android.synthetic.main.fragment_invite_scenes.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

/**
 * Subclasses implement displaySceneFilter and isAddScene; this class receives item taps as the
 * adapter's check-change listener.
 */
abstract class BaseSceneSwitchChoose : BaseFragment(), ChooseSceneSwitchAdapter.ItemCheckChangeListener {

    protected var mAdapter: ChooseSceneSwitchAdapter? = null
    protected var mListId: List<String>? = null
    /**
     * Found by device token in the device observer and null until then or when nothing matches;
     * attemptAddOrEditScene refuses to save while it is null.
     */
    internal var mSceneDevice: DeviceEntity? = null
    private var mImageIconViewModel: ImageIconViewModel? = null
    private var isDataEmpty: Boolean = false
    /**
     * True from the moment the search field gains focus until cancel is tapped; it changes how
     * handleSearch treats empty text and which empty-state layout showMsgNoScene picks.
     */
    var searchModeEnable = false
    private var mModeAreaViewModel: ModeAreaViewModel? = null

    /**
     * Lazy because requireContext needs an attached fragment; the first real use is inside
     * doAddOrEdit.
     */
    private val mOpenhabService: AddDeviceOpenhabService? by lazy {
        AddDeviceOpenhabImpl(requireContext())
    }
    /**
     * Full scene list behind search, the count label and the single-choice flags set in
     * onItemCheckChange.
     */
    protected var mListScene: MutableList<ModeHomeInfo> = arrayListOf()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Used in doAddOrEdit to turn the device's gateway configuration into an editable JSON
        // tree.
        mGson = Gson()
        mListId = arrayListOf()

        initProgressDialog(getString(R.string.processing), false)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_invite_scenes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        // init actionbar
        setTitle(view, getString(R.string.select_scene))
        setupSwipeRefresh(refresh_layout)
        // init back button
        btn_back?.setColorFilter(
            ContextCompat.getColor(requireContext(), R.color.black),
            PorterDuff.Mode.SRC_ATOP
        )
        btn_back?.setSafeOnClickListener {
            backFragment(1)
        }
        // Stays disabled until onItemCheckChange finds a chosen scene.
        btn_done?.isEnabled = false
        btn_done?.setBackgroundResource(R.drawable.selector_btn_save_my_infor)
        // init save button
        btn_done?.setSafeOnClickListener {
            attemptAddOrEditScene()
        }
        setupSearch()
        val gridLayoutManager = GridLayoutManager(context, 2, RecyclerView.VERTICAL, false)
        list_scenes?.layoutManager = gridLayoutManager
        list_scenes?.setHasFixedSize(true)

        mAdapter = ChooseSceneSwitchAdapter(requireContext())
        mAdapter?.setItemCheckChangeListener(this)
        list_scenes?.adapter = mAdapter

        // load all icons
        mImageIconViewModel = ViewModelProvider(this)[ImageIconViewModel::class.java]
        mImageIconViewModel!!.listImageScene.observe(viewLifecycleOwner, { list ->
            if (!list.isNullOrEmpty()) {
                mAdapter!!.addImageIconScenes(list)
            }
        })

        // All data loading depends on arguments; without them no scenes load and mEditPos stays
        // -1, so Done only shows a system error.
        arguments?.let {
            mListId = it.getStringArray(SCENES_CHOSEN)?.toMutableList()
            // Zero-based slot index; -1 when the key is absent, which attemptAddOrEditScene treats
            // as invalid.
            mEditPos = it.getInt(SCENE_CHOSEN_POS, -1)
            val deviceToken = it.getString(DEVICE_SCENE, "")
            val areaToken = AppTokenManager.getInstance().getHomeToken(context)

            // Show locally stored scenes when offline
            mModeAreaViewModel = ViewModelProvider(this)[ModeAreaViewModel::class.java]
            // Cached modes are displayed only when the list is non-empty and there is no network;
            // online, the API result from loadScenes drives the display instead.
            mModeAreaViewModel?.getAllModes(areaToken)?.observe(viewLifecycleOwner, { list ->
                if (!list.isNullOrEmpty() && !AppUtils.isConnectedToNetwork(context)) {
                    displaySceneFilter(list)
                }
            })

            // Shown until the device list first emits; every path through the observer below
            // dismisses it.
            showProcessDialog()
            val allDevice = ViewModelProvider(this)[DeviceViewModel::class.java].getDeviceHome(
                areaToken
            )
            allDevice.observe(viewLifecycleOwner, { list ->
                if (list.isNullOrEmpty()) {
                    dismissProcessDialog()
                    return@observe
                }

                // Without a device token no device can match, so mSceneDevice stays null and
                // saving is blocked.
                if (deviceToken == null || TextUtils.isEmpty(deviceToken)) {
                    dismissProcessDialog()
                    return@observe
                }


                LogUtils.s("Start filter")
                // first throws NoSuchElementException when no device carries the token, which
                // becomes null here; with tokens "a" and "b" in the list and "c" requested,
                // mSceneDevice is null.
                mSceneDevice = try {
                    list.first {
                        LogUtils.s(
                            String.format(
                                "DeviceToken: %s-%s",
                                it?.deviceToken,
                                deviceToken
                            )
                        )
                        it?.deviceToken == deviceToken
                    }
                } catch (e: NoSuchElementException) {
                    null
                }
                LogUtils.s(String.format("DeviceToken: %s", deviceToken))
                LogUtils.s("End filter")

                dismissProcessDialog()
            })

            // Starts right away, alongside the observers, so the scene list loads while the device
            // lookup is still pending.
            loadScenes()
        }
    }

    /**
     * Pull-to-refresh runs the same API load as the first display.
     */
    override fun onRefresh() {
        super.onRefresh()
        loadScenes()
    }

    fun setEnableBtnSave(isEnable: Boolean) {
        btn_done?.isEnabled = isEnable
    }

    private fun setupSearch() {
        action_search?.onRightDrawableClicked {
            it.text.clear()
        }
        addLeftRightDrawable(action_search)
        action_search?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Runs on every edit, including the setText("") in disableSearchMode, which replays
            // handleSearch with search mode already off.
            override fun afterTextChanged(s: Editable?) {
                val searchText = s?.toString() ?: ""
                doSearchScene(searchText)
            }

            private fun doSearchScene(searchText: String) {
                handleSearch(searchText)
            }

        })
        action_search?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                enableSearchMode()
            }
        }
        txt_cancel_search?.setOnClickListener {
            disableSearchMode()
        }
    }

    private fun handleSearch(searchText: String) {
        // Names and query are lower-cased and unaccented before a substring test. In search mode
        // an empty query matches nothing, so the keyword prompt appears. Outside it an empty query
        // matches every name, because "" is contained in every string, which restores the full
        // list after cancel.
        val searchResult = if (mListScene.isEmpty()) mListScene else mListScene.filter {
            if (searchModeEnable && searchText.isEmpty()) false
            else StringUtils.unaccent(it.name.toLowerCase())
                .contains(StringUtils.unaccent(searchText.toLowerCase()))
        }.toMutableList()

        val numberScenes = searchResult.size

        // The adapter shows only the filtered results; the full list stays in mListScene.
        mAdapter!!.addDatas(searchResult)
        showMsgNoScene(searchResult.size <= 0)

        // The span starts at the length of the template formatted with empty arguments and
        // trimmed. It therefore colours the tail of the label, which lines up with the count and
        // noun when both placeholders end the template.
        if (searchModeEnable && numberScenes > 0) {
            txt_scene?.visibility = View.VISIBLE
            val labelScene =
                if (numberScenes > 1) getString(R.string.scenes) else getString(R.string.scene)
            val labelSceneLowerCase = labelScene.toLowerCase()
            val label =
                resources.getString(
                    R.string.search_found,
                    numberScenes.toString(),
                    labelSceneLowerCase
                )
            val txtSearchNumberScene = txt_scene
            val textCompose = resources.getString(R.string.search_found, "", "").trim { it <= ' ' }
            StringUtils.setTextColorSpan(
                txtSearchNumberScene,
                label,
                textCompose.length,
                label.length,
                resources.getColor(
                    R.color.colorPrimary
                )
            )
        }
    }

    /**
     * Picks one of four layouts: search prompt or not-found, hidden empty view, empty-data prompt,
     * or the count label.
     */
    private fun showMsgNoScene(isShow: Boolean) {
        if (searchModeEnable) {
            if (isShow) {
                showNotFoundSmartWhenSearch()
            } else {
                layout_no_data?.visibility = View.GONE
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
     * Outside search mode with nothing to show, the add-scene prompt and its image appear only if
     * the full list itself is empty.
     */
    private fun showNotFoundSmartData() {
        // Guard because this can run from async callbacks after the fragment is detached.
        if (!isAdded) return
        layout_no_data?.visibility = View.VISIBLE
        txt_scene?.visibility = View.GONE
        no_data_yet?.visibility = View.GONE
        no_data_yet_dsc?.visibility = View.VISIBLE
        img_search?.visibility = View.GONE
        isDataEmpty = mListScene.isEmpty()
        if (isDataEmpty) {
            img_no_data?.visibility = View.VISIBLE
            ln_add_scene?.visibility = View.VISIBLE
            img_no_data_found?.visibility = View.GONE
        }
    }

    private fun showLabelCountSmart() {
        layout_no_data?.visibility = View.GONE
        txt_scene?.visibility = View.VISIBLE
        img_no_data?.visibility = View.GONE
        img_no_data_found?.visibility = View.GONE
        no_data_yet?.visibility = View.GONE
        displayListSize()
    }

    private fun showNotFoundSmartWhenSearch() {
        if (!isAdded) return
        layout_no_data?.visibility = View.VISIBLE
        ln_add_scene?.visibility = View.GONE
        txt_scene?.visibility = View.GONE
        no_data_yet_dsc?.visibility = View.GONE
        img_no_data?.visibility = View.GONE
        no_data_yet?.visibility = View.VISIBLE
        val searchText = action_search?.text.toString()
        // An empty field means search mode was just entered, so it asks for keywords rather than
        // reporting no match.
        if (searchText.isEmpty()) {
            img_search?.visibility = View.VISIBLE
            img_no_data_found?.visibility = View.GONE
            no_data_yet?.text = getString(R.string.please_enter_search_keywords)
        } else {
            img_search?.visibility = View.GONE
            img_no_data_found?.visibility = View.VISIBLE
            no_data_yet?.text = getString(R.string.no_scene_found)
        }
    }

    /**
     * Counts the full list, not the filtered one: 1 gives "1 scene" and 3 gives "3 scenes", with
     * the noun lower-cased.
     */
    fun displayListSize() {
        val numberScenes = mListScene.size
        txt_scene?.visibility = View.VISIBLE
        txt_scene?.text =
            "$numberScenes " + (if (numberScenes > 1) getString(R.string.scenes) else getString(R.string.scene)).toLowerCase()
    }

    /**
     * Calling handleSearch("") at once clears the grid and shows the keyword prompt until the user
     * types.
     */
    private fun enableSearchMode() {
        searchModeEnable = true
        txt_cancel_search?.visibility = View.VISIBLE
        handleSearch("")
    }

    /**
     * The flag is cleared before the text is reset, so the TextWatcher's handleSearch("") sees
     * normal mode and shows every scene.
     */
    fun disableSearchMode() {
        if (!isAdded) return
        searchModeEnable = false
        AppUtils.hideSoftKeyboard(requireActivity())
        action_search?.setText("")
        action_search?.clearFocus()
        txt_cancel_search?.visibility = View.GONE
    }

    abstract fun displaySceneFilter(list: List<ModeHomeInfo>?)

    /**
     * Uses the same match rule as handleSearch, but an empty query always returns the whole list
     * regardless of search mode.
     */
    protected fun getSearchData(searchText: String): List<ModeHomeInfo> {
        if (searchText.isEmpty()) return mListScene
        return mListScene.filter {
            StringUtils.unaccent(it.name.toLowerCase())
                .contains(StringUtils.unaccent(searchText.toLowerCase()))
        }.toMutableList()
    }

    /**
     * The slot key in doAddOrEdit is "scene_switch" plus this value plus one, so slot 0 writes
     * "scene_switch1".
     */
    protected var mEditPos: Int? = -1

    /**
     * Checks that there is a slot and a device and that at least one scene is ticked, then sends
     * only the first chosen entry.
     */
    private fun attemptAddOrEditScene() {
        if (mEditPos == -1 || mSceneDevice == null) {
            AppUtils.showAlertMsg(
                activity,
                getString(R.string.notification),
                getString(R.string.system_error)
            )
            return
        }
        // Reads the adapter's items, whose isChoose flags onItemCheckChange sets.
        val listDataSource = mAdapter?.getListData()
        val listScenes = listDataSource?.filter { info ->
            info.isChoose
        }?.toList()
        if (listScenes.isNullOrEmpty()) {
            AppUtils.showAlertMsg(
                activity,
                getString(R.string.notification),
                getString(R.string.choose_at_least_scene)
            )
            return
        }

        showProcessDialog()
        doAddOrEdit(listScenes[0])
    }

    /**
     * Does the JSON work on Dispatchers.Default; each listener callback that touches the UI hops
     * back with runOnUiThread.
     */
    private fun doAddOrEdit(scene: ModeHomeInfo) = launch {
        withContext(Dispatchers.Default) {
            try {
                val gatewayContainer = mSceneDevice?.configurationGatewayClass
                // Every existing configuration property is kept; only the slot property is added
                // or overwritten with the scene id.
                val jsonElement = mGson.toJsonTree(gatewayContainer)
                val jsonObject = jsonElement?.asJsonObject

                jsonObject?.addProperty("scene_switch" + (mEditPos?.plus(1)), scene.id)
                val bridgeId = mSceneDevice?.configurationGatewayClass?.bridge_id
                val objectName = mSceneDevice?.deviceName
                val objectUid = mSceneDevice?.configurationGatewayClass?.uid
                // Each !! throws a NullPointerException when the device lacks a uid, bridge id or
                // name, or when the configuration is not a JSON object; the catch below turns that
                // into a system-error message.
                val vinThingInfo = VinThingInfo(
                    "",
                    objectUid!!,
                    bridgeId!!,
                    objectName!!,
                    "",
                    jsonObject!!
                )
                mOpenhabService?.setOpenHabIp()
                mOpenhabService?.updateThingToOpenHab(
                    vinThingInfo,
                    object : AddDeviceOpenhabListener {
                        override fun onDeviceAddOpenHabSuccess() {
                            activity?.runOnUiThread {
                                dismissProcessDialog()
                                showDialogConfirm()
                            }
                        }

                        override fun onDeviceAddOpenHabFailed() {
                            activity?.runOnUiThread {
                                showError(getString(R.string.retry_process))
                            }
                        }

                        override fun onDeviceExist() {
                            activity?.runOnUiThread {
                                dismissProcessDialog()
                                AppUtils.showAlertMsg(
                                    context,
                                    getString(R.string.notification),
                                    getString(R.string.add_device_302_error)
                                )
                            }
                        }

                        override fun onDeviceDeleteSuccess() {
                            //no-op
                        }

                        override fun onDeviceDeleteFail() {
                            //no-op
                        }

                        override fun onDeviceCannotEditable() {
                            activity?.runOnUiThread {
                                showError(getString(R.string.retry_process))
                            }
                        }

                        override fun onDeviceBindFail(s: String) {
                            // Chooses a message by looking for "417" or "400" in the text; any
                            // other failure text shows no alert here.
                            if (s.contains("417")) {
                                AppUtils.showAlertMsg(
                                    context,
                                    getString(R.string.notification),
                                    getString(R.string.add_device_417_error)
                                )
                            } else if (s.contains("400")) {
                                AppUtils.showAlertMsg(
                                    context,
                                    getString(R.string.notification),
                                    getString(R.string.add_device_400_error)
                                )
                            }
                        }
                    })
            } catch (e : NullPointerException){
                // Reached from the !! checks above; the dialog is dismissed and a generic error is
                // shown on the UI thread.
                LogUtils.e(e.message)
                activity?.runOnUiThread {
                    dismissProcessDialog()
                    showError(getString(R.string.system_error))
                }
            }
        }
    }

    /**
     * Title and message depend on isAddScene. Confirming posts MsgAddDevice(true) to the default
     * EventBus for any subscriber, then pops one fragment.
     */
    internal fun showDialogConfirm() {

        val acceptDialog = if (isAddScene) AcceptDialog.newInstance(
            getString(R.string.successfull),
            getString(R.string.add_scene_success),
            getString(R.string.ok)
        )
        else AcceptDialog.newInstance(
            getString(R.string.successfull),
            getString(R.string.edit_scene_success),
            getString(R.string.ok)
        )

        acceptDialog.setConfirmListener(object : AcceptDialog.DialogConfirmListener {
            override fun onConfirmed() {
                val msgAddDevice = MsgAddDevice(true)
                EventBus.getDefault().post(msgAddDevice)
                backFragment(1)
            }
        })
        // Requires an attached activity; the !! throws otherwise.
        acceptDialog.show(activity?.supportFragmentManager!!, "Add Device")
    }

    abstract val isAddScene: Boolean

    /**
     * Single choice: only items whose id equals the tapped item's id are marked, and a null id
     * counts as "". For example, tapping an item with a null id also marks every other item whose
     * id is null. Done is enabled when at least one item ends up chosen, and a bad position is
     * caught and logged.
     */
    override fun onItemCheckChange(position: Int) {
        try {
            val idCheck = mAdapter?.getItem(position)?.id ?: ""
            var isChanged = false
            mListScene.forEach {
                val id = it.id ?: ""
                it.isChoose = id == idCheck
                if (it.isChoose)
                    isChanged = true
            }
            setEnableBtnSave(isChanged)
            mAdapter?.notifyDataSetChanged()
        } catch (e: IndexOutOfBoundsException) {
            LogUtils.e("Index wrong")
        }

    }

    override fun getDarkMode(): Boolean {
        return isNightMode()
    }

    /**
     * Incremented on API error, failure and token refresh, and set to MAX_RETRY when a non-empty
     * list arrives.
     */
    private var mNumRetry = 0

    companion object {
        const val SCENES_CHOSEN = "scene_choose"
        const val SCENE_CHOSEN_POS = "scene_id"
        const val DEVICE_SCENE = "device_scene"

        private const val MAX_RETRY = 2
        /**
         * Also used to recognise this call in refreshTokenCompleted.
         */
        private const val API_NAME_GET_LIST_SCENES = "GetListScenes"
    }


    /**
     * Fetches the home's scenes with the current access and home tokens, keeps the refresh spinner
     * in step and hands non-empty results to local storage and displaySceneFilter.
     */
    private fun loadScenes() {
        // Skips the request once the fragment is destroyed, which also stops the token-refresh
        // reload below from calling into a dead view.
        if (isDestroyed) return

        refresh_layout?.isRefreshing = true

        val areaToken = AppTokenManager.getInstance().getHomeToken(context)

        val mAccessToken = AppTokenManager.getInstance().getAccessToken(context)

        val call = ApiUtils.getModeService().getListMode(
            mAccessToken,
            areaToken
        )

        ApiCallListener.callApi(
            activity,
            call, API_NAME_GET_LIST_SCENES, object : ApiResponseListener<ModeHomeResponse> {

                override fun success(
                    strApiName: String?,
                    response: ModeHomeResponse?
                ) {
                    refresh_layout?.isRefreshing = false
                    // A null or empty response leaves the current list and the local store
                    // unchanged; a non-empty one is saved for offline use before display.
                    response?.data?.let {
                        if (it.isNotEmpty()) {
                            mNumRetry = MAX_RETRY
                            mModeAreaViewModel?.syncData(it, areaToken)
                            displaySceneFilter(it)
                        }
                    }
                }

                override fun error(
                    strApiName: String?,
                    error: String?
                ) {
                    mNumRetry++
                    refresh_layout?.isRefreshing = false
                }

                override fun failure(
                    strApiName: String?,
                    message: String?
                ) {
                    mNumRetry++
                    refresh_layout?.isRefreshing = false
                }

                // After a token refresh for this call, the request is issued again with the new
                // token.
                override fun refreshTokenCompleted(strApiName: String?) {
                    if (API_NAME_GET_LIST_SCENES == strApiName) {
                        //reload data scene
                        mNumRetry++
                        loadScenes()
                    }
                }
            })
    }

}
