/*
 * Shows the scenes bound to each button of a scene switch and lets the user run, add or edit them.
 * The device comes in through the fragment arguments. For owners or admins, loadModes fetches the
 * home's scene list, then getStringData fetches the device JSON, counts this device's switchN
 * channels and matches each scene_switchN id in configurationGateway against mListScene to fill
 * the grid adapter. Tapping a scene runs it through a local openHAB endpoint when one is
 * reachable, and otherwise through the cloud service; EventBus messages deliver the execution
 * result and trigger reloads. mMapSwitch, mListChannel and mListScene are written by the load path
 * and read by the add and edit handlers, so those handlers depend on a completed load.
 */
package com.galrelia.smarthome.ui.device.vinswitch.scene

import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.DeviceBaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.common.OpenhabConnectService
import com.galrelia.smarthome.service.device.PersistenceService
import com.galrelia.smarthome.service.device.service.IOpenhabConnection
import com.galrelia.smarthome.service.event.device.MsgAddDevice
import com.galrelia.smarthome.service.event.scene.MsgExecSceneResult
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.area.ImageIcon
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.ExecuteSceneResult
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo
import com.galrelia.smarthome.service.model.mode.ModeHomeResponse
import com.galrelia.smarthome.service.scene.SceneService
import com.galrelia.smarthome.service.vm.ImageIconViewModel
import com.galrelia.smarthome.service.vm.ModeAreaViewModel
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.dashboard.DashboardActivity
import com.galrelia.smarthome.ui.device.vinswitch.SwitchSceneAdapter
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.CustomToast
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.demo.DemoDataUtils
import com.galrelia.smarthome.utils.searching.DeviceEntitySearchUtil
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Serves as the adapter's click listener for scene, add and edit taps and as the back button's
 * listener; each of these taps is debounced against getLastClickTime and TIME_CLICK.
 */
class SwitchSceneFragment : DeviceBaseFragment(), SwitchSceneAdapter.ItemClickListener, View.OnClickListener {

    private var mDeviceViewModel: DeviceViewModel? = null

    private var mModeAreaViewModel: ModeAreaViewModel? = null

    private var mAdapter: SwitchSceneAdapter? = null

    /**
     * All scenes of the home from the last successful loadModes. getItemOfSwitch looks up
     * configured scene ids here, so an empty list turns every button into a blank placeholder.
     */
    private var mListScene: List<ModeHomeInfo>? = null

    /**
     * Used only on the demo-account path, to resolve which devices a tapped scene touches.
     */
    private var listAllDevice: MutableList<DeviceEntity> = mutableListOf()
    private var mDevice: DeviceEntity? = null

    /**
     * Rebuilt from listAllDevice on every demo scene tap.
     */
    private var listDeviceOfScene: MutableList<DeviceEntity> = mutableListOf()

    /**
     * Becomes true the first time executeMode runs and stays true afterwards, so every later scene
     * tap in this fragment skips the local openHAB attempt and goes straight to the cloud call.
     */
    private var isExecuteSw: Boolean = false
    /**
     * One entry per counted switch channel, holding the bound scene name or an empty string;
     * onAddDevice uses its size to reject positions beyond the channel count.
     */
    private var mListChannel: MutableList<String>? = null
    private var mCurrentPosDevice = -1
    /**
     * Keeps one execution from being reported twice. It is set true when a result or timeout
     * message is shown, reset to false two seconds later, and reset at the start of each new
     * execution.
     */
    var isExecuteSceneCompleted: Boolean = false
    /**
     * Holds the 30-second no-response timeout started by updateStateMode; a result arriving
     * through showExecuteSceneResult cancels it.
     */
    private var mJobExecuteScene: Job? = null
    private val textUpdating by lazy { resources.getString(R.string.device_is_updating_please_try_again) }
    private val textNotFoundData by lazy { resources.getString(R.string.cannot_get_data_from_server_pull_down_to_refresh_this_screen) }

    /**
     * Name of the last tapped scene, used in every execution toast; when it is empty,
     * updateStateMode shows no toast and starts no timeout.
     */
    var mModeName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initProgressDialog(getString(R.string.checking_zigbee_connection), false)
        initProgressDialog()
        mListScene = arrayListOf()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_switch_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener(this)
        setupSwipeRefresh(requireView().findViewById(R.id.swipeContainer))
        setupActionDevice()
        mModeAreaViewModel = ViewModelProvider(this).get(ModeAreaViewModel::class.java)
        arguments?.let {
            // The cast requires arguments set by newInstance; a missing entry fails the non-null
            // cast.
            mDevice = it.getSerializable(SWITCH_DEVICE) as DeviceEntity
            initData(view, mDevice)
            // Only owners or admins trigger the scene load here; for other users the grid stays
            // empty.
            if (isOwnerOrAdmin()) {
                loadModes()
            }
        }
    }

    override fun getDevice(): DeviceEntity? = mDevice

    override fun getDarkMode(): Boolean = isNightMode()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The first emission of the home device list seeds listAllDevice for the demo scene path.
        mDeviceViewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
        activity?.let { activity ->
            val homeToken = AppTokenManager.getInstance().getHomeToken(activity)
            mDeviceViewModel?.getDeviceHome(homeToken)?.observe(viewLifecycleOwner, object : androidx.lifecycle.Observer<List<DeviceEntity>> {
                override fun onChanged(data: List<DeviceEntity>) {
                    // Only the first emission is copied. Later updates from the observer are
                    // ignored while the list is non-empty. The observer is tied to the view.
                    if (listAllDevice.isEmpty()) {
                        listAllDevice.clear()
                        listAllDevice.addAll(data)
                    }
                }
            })
        }
    }

    companion object {

        private const val SWITCH_DEVICE = "switch_scene_device"
        private const val API_NAME_GET_LIST_SCENES = "GetListScenes"
        /**
         * Declared in the companion object, so this one map is shared by every instance of the
         * fragment. Keys are scene_switch1, scene_switch2 and so on, and values are the scene ids
         * read from configurationGateway.
         */
        private var mMapSwitch = HashMap<String, String>()

        /**
         * Packs the device into the arguments bundle that onViewCreated reads back under
         * SWITCH_DEVICE.
         */
        fun newInstance(device: DeviceEntity): SwitchSceneFragment {
            val mFragment = SwitchSceneFragment()
            val bundle = Bundle()
            bundle.putSerializable(SWITCH_DEVICE, device)
            mFragment.arguments = bundle
            return mFragment
        }
    }

    override fun onClick(v: View?) {
        // Ignores taps that come sooner than TIME_CLICK after the previous one, and records the
        // time only for taps that pass.
        if ((SystemClock.elapsedRealtime() - getLastClickTime()) < TIME_CLICK) {
            return
        }
        setLastClickTime(SystemClock.elapsedRealtime())
        if (v?.id == R.id.btn_back) {
            backFragment(1)
        }
    }

    /**
     * Starts the load chain: scene list first, then the device JSON in getStringData, which needs
     * mListScene to resolve the scene ids.
     */
    private fun loadModes() {
        if (isDestroyed || isDetached) {
            return
        }
        // Clears the adapter and the shared map before the request so that items from an earlier
        // load do not mix with the new ones.
        mAdapter?.removeAll()
        resetMap()
        getSwipeLayout()?.isRefreshing = true
        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        val call = ApiUtils.getModeService().getListMode(accessToken, homeToken)
        ApiCallListener.callApi(activity, call, API_NAME_GET_LIST_SCENES, object : ApiResponseListener<ModeHomeResponse> {
            override fun success(strApiName: String, response: ModeHomeResponse?) {
                // The response can arrive after the fragment has left its activity, and
                // requireView would then throw.
                if (!isAdded) {
                    return
                }
                response?.let { res ->
                    res.data?.let { api ->
                        mListScene = api
                        handleSyncData(api)
                        requireView().findViewById<TextView>(R.id.txt_data_not_found)?.visibility = View.GONE
                    }
                }
                // Runs even when the response or its data is null; the switch list is then built
                // against the previous mListScene.
                getStringData()
            }

            override fun error(strApiName: String, message: String) {
                showError(message)
            }

            override fun failure(strApiName: String, message: String) {
                showError(message)
            }

            // After the token refresh the whole load is repeated, but only for this call's name.
            override fun refreshTokenCompleted(strApiName: String) {
                if (API_NAME_GET_LIST_SCENES == strApiName) {
                    loadModes()
                }
            }
        })
    }

    private fun getStringData() {
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        // While the firmware is updating, the updating text is shown and the list is hidden; the
        // device request is still sent.
        if (getDevice()?.isFirmUpdating() == true) {
            requireView().findViewById<TextView>(R.id.txt_data_not_found)?.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.txt_data_not_found)?.text = textUpdating
            requireView().findViewById<CustomSwipeToRefresh>(R.id.swipeContainer)?.visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.txt_data_not_found)?.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.txt_data_not_found)?.text = textNotFoundData
            requireView().findViewById<CustomSwipeToRefresh>(R.id.swipeContainer)?.visibility = View.VISIBLE
        }
        // Requests the device list as raw JSON and then scans it for the entry whose deviceToken
        // matches mDevice.
        val call = ApiUtils.getDeviceService().getDeviceEntitiesString(accessToken, homeToken, 0, 500)
        ApiCallListener.callApi(activity, call, "GetDevices", object : ApiResponseListener<JsonObject> {
            override fun success(strApiName: String, jo: JsonObject?) {
                val dataArray = jo?.getAsJsonObject("data")?.getAsJsonArray("content")

                // A body without data.content is reported as a service error and leaves the list
                // empty.
                if (dataArray == null || dataArray.isJsonNull) {
                    showError(getString(R.string.service_error))
                    return
                }

                if (!isDestroyed) getSwipeLayout()?.isRefreshing = false
                for (i in 0 until dataArray.size()) {
                    val item = dataArray.get(i)
                    val token = item.asJsonObject.get("deviceToken").asString
                    // Depends on mDevice being set, which onViewCreated guarantees before any
                    // load.
                    if (token != mDevice!!.deviceToken) {
                        continue
                    }

                    val itemLink = if (item.asJsonObject?.has("itemChannelLink") == true) item.asJsonObject.get("itemChannelLink") else null
                    val configGw = if (item.asJsonObject?.has("configurationGateway") == true) item.asJsonObject.get("configurationGateway") else null

                    LogUtils.d("Num of Channel: ${itemLink?.asJsonObject?.size() ?: 0}")

                    var countSceneSwitch = 0
                    // Counts channels named switch1 to switchN, where N is the number of entries
                    // in itemChannelLink. For example, the keys switch1, switch2 and led give a
                    // size of 3; switch1 to switch3 are checked, and the count is 2.
                    for (s in 1..(itemLink?.asJsonObject?.size() ?: 0)) {
                        val keySwitch = "%s%d".format("switch", s)
                        if (itemLink?.asJsonObject?.has(keySwitch) == true) {
                            countSceneSwitch++
                        }
                    }
                    // A null result, meaning no switch channels were found, ends the callback
                    // without filling the adapter.
                    val data = getItemOfSwitch(countSceneSwitch, configGw?.asJsonObject) ?: return
                    // A two-button list is shown in reverse: the scenes for buttons 1 and 2 appear
                    // as [button 2, button 1]. onAddDevice and onEditDevice undo this reversal
                    // with realPos.
                    if (data.size == 2) {
                        data.reverse()
                    }
                    if (isDestroyed) {
                        return
                    }
                    getSwipeLayout()?.isRefreshing = false

                    mAdapter?.addDatas(data)
                    val controller = AnimationUtils.loadLayoutAnimation(context, R.anim.list_layout_anim)
                    requireView().findViewById<RecyclerView>(R.id.list_device)?.layoutAnimation = controller
                    // Only the first device with a matching token is used.
                    break
                }
            }

            override fun error(strApiName: String, message: String?) {
                showError(message.orEmpty())
            }

            override fun failure(strApiName: String, message: String?) {
                showError(message.orEmpty())
            }
        })
    }

    override fun onRefresh() {
        loadModes()
    }

    private fun handleSyncData(api: List<ModeHomeInfo>?) {
        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        // Hands the fetched scenes and the home token to ModeAreaViewModel.syncData.
        api?.let { modes ->
            mModeAreaViewModel?.syncData(modes, homeToken)
        }
    }

    private fun initData(view: View, device: DeviceEntity?) {
        setTitle(view, device?.deviceName.orEmpty())
        // Two-column vertical grid, one cell per switch button.
        val gridLayoutManager = GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_device)?.layoutManager = gridLayoutManager
        mAdapter = SwitchSceneAdapter(requireContext())
        mAdapter?.setItemClickListener(this)
        // Tells the adapter whether the device is disconnected; a null device counts as connected.
        mAdapter?.isMasterDisconnect = device?.isDisconnected() ?: false
        requireView().findViewById<RecyclerView>(R.id.list_device)?.adapter = mAdapter

        val imageIconViewModel = ViewModelProvider(this)[ImageIconViewModel::class.java]
        // Scene icons are passed to the adapter whenever a non-empty list is emitted; null and
        // empty emissions are ignored.
        imageIconViewModel.listImageScene?.observe(viewLifecycleOwner, Observer { data: List<ImageIcon>? ->
            if (data == null) {
                return@Observer
            }
            if (data.isNotEmpty()) {
                mAdapter?.addImageIconScenes(data.toMutableList())
            }
        })

        requireView().findViewById<SimpleDraweeView>(R.id.device_icon)?.setImageURI(device?.deviceType?.imageUrl.orEmpty())
    }

    /**
     * Builds one ModeHomeInfo per channel, in channel order, with a blank ModeHomeInfo for an
     * unbound or unknown scene id. For example, with 3 channels where scene_switch1 is "a" and
     * found, scene_switch2 is missing and scene_switch3 is not in mListScene, the result is [scene
     * a, blank, blank] and mListChannel is [name of a, "", ""].
     */
    private fun getItemOfSwitch(sizeOfSwitch: Int, configGw: JsonObject?): MutableList<ModeHomeInfo>? {
        // Zero channels yields null.
        if (sizeOfSwitch <= 0) {
            return null
        }
        mListChannel = mutableListOf()
        for (i in 0 until sizeOfSwitch) {
            // A failing key is skipped. Its map entry then keeps the value set by resetMap, and
            // mListChannel still gets an empty entry for it.
            mListChannel?.add("")
            try {
                val key = "scene_switch${(i + 1)}"
                // A missing config object or key gives an empty id, which later becomes a
                // placeholder.
                val value = configGw?.get(key)?.asString.orEmpty()
                LogUtils.e("getItemOfSwitch $key = $value")
                mMapSwitch[key] = value
            } catch (ex: Exception) {}
        }

        // If there are no channels, the caller returns without filling the list.
        if (mListChannel!!.size <= 0) {
            return null
        }
        val listSceneOfSwitch = mutableListOf<ModeHomeInfo>()
        for (i in 0 until sizeOfSwitch) {
            val sceneId = mMapSwitch["scene_switch${(i + 1)}"]
            var modeHomeInfo: ModeHomeInfo? = null
            // An empty id gets a placeholder, so the list length always equals sizeOfSwitch.
            if (!TextUtils.isEmpty(sceneId)) {
                modeHomeInfo = mListScene?.firstOrNull { it.id == sceneId }
                if (modeHomeInfo != null) {
                    mListChannel?.set(i, modeHomeInfo.name)
                    listSceneOfSwitch.add(modeHomeInfo)
                } else {
                    listSceneOfSwitch.add(ModeHomeInfo())
                }
            } else {
                listSceneOfSwitch.add(ModeHomeInfo())
            }
        }
        return listSceneOfSwitch
    }

    override fun onAddDevice(position: Int) {
        if ((SystemClock.elapsedRealtime() - getLastClickTime()) < TIME_CLICK) {
            return
        }
        setLastClickTime(SystemClock.elapsedRealtime())
        // Rejects the tap when no load has filled mListChannel yet or when the position is at or
        // beyond the channel count.
        if (mListChannel == null || mListChannel!!.size < 1 || (mListChannel!!.size - 1) < position) {
            AppUtils.showAlertMsg(context, getString(R.string.notification), getString(R.string.cannot_add_device))
            return
        }
        mCurrentPosDevice = position

        // Lists the scene ids in key order from scene_switch1 up to the map size. Because resetMap
        // seeds four keys, a two-button switch whose map is {1:"a", 2:"", 3:"", 4:""} yields ["a",
        // "", "", ""].
        val listScene = (1..mMapSwitch.size).map { mMapSwitch["scene_switch$it"].orEmpty() }.toMutableList()
        // Undoes the two-item reversal done in getStringData: tapped position 0 maps to index 1
        // and position 1 maps to index 0. Any other item count keeps the position as it is.
        val realPos = if (mAdapter?.itemCount == 2) (if (position == 0) 1 else 0) else position
        handleShouldGoToAdd(listScene, realPos, mDevice?.deviceToken.orEmpty())
    }

    /**
     * Uses the same position mapping as onAddDevice, but opens the edit screen; there is no
     * channel-count check here.
     */
    override fun onEditDevice(position: Int) {
        if ((SystemClock.elapsedRealtime() - getLastClickTime()) < TIME_CLICK) {
            return
        }
        setLastClickTime(SystemClock.elapsedRealtime())
        mCurrentPosDevice = position

        val realPos = if (mAdapter?.itemCount == 2) (if (position == 0) 1 else 0) else position
        val listSceneOfSwitch = (1..mMapSwitch.size).map { mMapSwitch["scene_switch$it"].orEmpty() }.toMutableList()
        handleShouldGoToAdd(listSceneOfSwitch, realPos, mDevice?.deviceToken.orEmpty(), false)
    }

    /**
     * Shows the progress dialog, then opens the add or edit screen into R.id.content only if
     * checkOpenHabAvailable reports a connection. The token passed to the new screen is read from
     * mDevice.
     */
    private fun handleShouldGoToAdd(listSceneOfSwitch: MutableList<String>, position: Int, deviceToken: String, isAddNewScene: Boolean = true) {
        showProcessDialog()
        checkOpenHabAvailable(object : IOpenhabConnection {
            override fun onConnectSuccess() {
                dismissProcessDialog()
                val devToken = mDevice?.deviceToken.orEmpty()
                if (isAddNewScene) {
                    FragmentUtils.addFragment(
                        requireFragmentManager(), SceneSwitchAddFragment.newInstance(listSceneOfSwitch, position, devToken), R.id.content, true
                    )
                } else {
                    FragmentUtils.addFragment(
                        requireFragmentManager(), SceneSwitchEditFragment.newInstance(listSceneOfSwitch, position, devToken), R.id.content, true
                    )
                }
            }

            override fun onConnectFailed() {
                dismissProcessDialog()
                handleGoScreenNotOpenHab()
            }
        })
    }

    /**
     * The alert is skipped when the fragment has no activity; otherwise startThreadGetIp is
     * started after the alert.
     */
    private fun handleGoScreenNotOpenHab() {
        activity ?: return
        AppUtils.showAlertMsg(activity, getString(R.string.notification), getString(R.string.wng_check_zigbee_connection))
        startThreadGetIp()
    }

    /**
     * Demo accounts simulate the scene locally; real accounts are checked with
     * SceneService.isSceneFail and then executed.
     */
    override fun onItemSceneClick(position: Int) {
        if (!isAdded) {
            return
        }
        val item = mAdapter?.getMode(position)
        item?.let { mode ->
            mModeName = mode.name.orEmpty()
            if (isDemoAccount()) {
                listDeviceOfScene.clear()
                // This local value shadows the field; the field is then refilled from it.
                val listDeviceOfScene = DeviceEntitySearchUtil.getInstance().getDevicesInSceneObject(mode, listAllDevice)
                this.listDeviceOfScene.addAll(listDeviceOfScene)
                DemoDataUtils.getInstance().sendDemoCommandSence(PersistenceService.getPersistenceTopic(), this.listDeviceOfScene, mode)
                // The demo path reports success at once and skips the network and the timeout.
                updateStateMode(true, "")
                return
            }

            // A scene flagged as failed is not sent.
            if (SceneService.isSceneFail(mode)) {
                showError(getString(R.string.scene_fail))
                return
            }
            restartTopic()
            executeScenesOpenHab(mode.id.orEmpty())
        }
    }

    /**
     * A device-added event reloads the scenes and the switch bindings.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(event: MsgAddDevice?) {
        if (event != null && event.isAdded()) {
            loadModes()
        }
    }

    /**
     * Parses the execution result; every results entry whose value is not "SUCCESS" (ignoring
     * case) counts as a failed device. For example, the entries d1=SUCCESS, d2=TIMEOUT and
     * d3=error give the failed list [d2, d3] and a count of 2, which selects the plural message.
     */
    private fun showExecuteSceneResult(data: String) {
        LogUtils.d("commandGroupExecResult Data: $data")
        val result = Gson().fromJson(data, ExecuteSceneResult::class.java)

        // Only the first result after an execution is shown; later ones are dropped until the
        // 2-second reset.
        if (result != null && !isExecuteSceneCompleted) {
            val listFailedId = result.results?.filter { r ->
                !"SUCCESS".equals(r.value, ignoreCase = true)
            }?.map { it.key }
            when (listFailedId.isNullOrEmpty()) {
                true -> {
                    requireActivity().let {
                        CustomToast.makeText(it, "\"${result.name}\" ${getString(R.string.exec_successfully).lowercase(Locale.getDefault())}", Toast.LENGTH_SHORT, CustomToast.TypeToast.SUCCESS).show()
                    }
                }
                else -> {
                    val countDeviceFailed = listFailedId!!.size
                    var msg = "\"${result.name}\""
                    msg = if (countDeviceFailed == 1) {
                        "$msg ${getString(R.string.exec_successfully_device_error)}"
                    } else {
                        "$msg ${getString(R.string.exec_successfully_device_error_n, countDeviceFailed)}"
                    }

                    // The cast requires the host activity to be DashboardActivity; the alert is
                    // removed after 5 seconds.
                    getActivity()?.let {
                        val headerText = "${getString(R.string.scene)}: ${result.name}"
                        (it as DashboardActivity).displayAlertExecSceneFailed(msg, listFailedId as ArrayList<String>, headerText, "")
                        launch {
                            delay(5000)
                            it.removeAlert()
                        }
                    }
                }
            }
            // Stops the 30-second timeout so that it cannot also report a missing response.
            mJobExecuteScene?.cancel()
            isExecuteSceneCompleted = true
            // Accepts results again after 2 seconds.
            mHandler?.postDelayed({ isExecuteSceneCompleted = false }, 2000)
        }
    }

    /**
     * Tries the local openHAB endpoint first and falls back to the cloud executeMode when the
     * local call errors or fails.
     */
    private fun executeScenesOpenHab(modeId: String) {
        showProcessDialog(false)
        isExecuteSceneCompleted = false

        // Once the cloud path has been used, the local attempt is skipped from then on.
        if (isExecuteSw) {
            executeMode(modeId)
            return
        }

        isExecuteSw = false
        val openHabIp = PreferencesUtiles.getSpString(context, "openhab_ip", "")
        val connectionService = OpenhabConnectService.getInstance()
        val isOpenHabAvailable = connectionService.isConnectOpen
        // The local path is used only when an openhab_ip preference is stored and the connection
        // service reports an open connection.
        if (!TextUtils.isEmpty(openHabIp) && isOpenHabAvailable) {
            val call = ApiUtils.getModeServiceOpenHab(getServerOpenHabIp()).executeModeOpenHab(modeId)
            ApiCallListener.callApi(activity, call, "exec_scene_openhab", object : ApiResponseListener<Void> {
                override fun success(strApiName: String, response: Void?) {
                    updateStateMode(true, "")
                }

                override fun error(strApiName: String, message: String) {
                    LogUtils.d("$strApiName error: $message")
                    executeMode(modeId)
                }

                // Only status 404 and 503 reach updateStateMode from this callback, as a
                // no-response failure.
                override fun error(strApiName: String, statusCode: Int) {
                    when (statusCode) {
                        404, 503 -> updateStateMode(false, getString(R.string.no_response_from_device))
                    }
                }

                override fun failure(strApiName: String, message: String) {
                    LogUtils.d("$strApiName failure: $message")
                    executeMode(modeId)
                }

            }, "error")

        } else {
            executeMode(modeId)
        }
    }

    /**
     * Sends the scene through the cloud service and marks the cloud path as used for later taps.
     */
    private fun executeMode(modeId: String) {
        isExecuteSw = true

        val token = AppTokenManager.getInstance().getAccessToken(context)
        val call = ApiUtils.getModeService().executeMode(token, modeId)
        ApiCallListener.callApi(activity, call, "exec_scene_sw", object : ApiResponseListener<BaseResponse<*>> {
            override fun success(strApiName: String, response: BaseResponse<*>?) {
                updateStateMode(true, "")
            }

            override fun error(strApiName: String, message: String) {
                updateStateMode(false, message)
            }

            override fun failure(strApiName: String, message: String) {
                updateStateMode(false, message)
            }

            // Resends the same scene after a token refresh, matched by this call's name.
            override fun refreshTokenCompleted(strApiName: String) {
                if ("exec_scene_sw" == strApiName) {
                    executeMode(modeId)
                }
            }
        })
    }

    /**
     * Acts only while the fragment is attached. On success it shows a toast and starts the
     * timeout; on failure it shows an error toast.
     */
    private fun updateStateMode(isActive: Boolean, msg: String) {
        val act = activity ?: return

        if (!isDestroyed && !isDetached && isAdded) {
            // The dialog is closed one second later on both the success and failure paths.
            mHandler!!.postDelayed({
                dismissProcessDialog()
            }, 1000)

            if (TextUtils.isEmpty(mModeName)) {
                return
            }
            if (isActive) {
                CustomToast.makeText(act, "\"" + mModeName + "\" " + getString(R.string.send_command_success).lowercase(Locale.getDefault()), Toast.LENGTH_SHORT, CustomToast.TypeToast.SUCCESS).show()
                if (mJobExecuteScene != null) {
                    mJobExecuteScene!!.cancel()
                    mJobExecuteScene = null
                }
                // Any previous timeout is replaced. If no MsgExecSceneResult marks the execution
                // complete within 30 seconds, an error toast is shown, and the flag is reset 2
                // seconds after that.
                mJobExecuteScene = launch {
                    delay(30000)
                    dismissProcessDialog()
                    if (!isExecuteSceneCompleted) {
                        isExecuteSceneCompleted = true
                        CustomToast.makeText(act, getString(R.string.no_response_from_scene, mModeName), Toast.LENGTH_SHORT, CustomToast.TypeToast.ERROR).show()
                        mHandler?.postDelayed({ isExecuteSceneCompleted = false }, 2000)
                    }
                }
            } else {
                // On failure the dialog is dismissed at once; an empty message falls back to the
                // generic process-failed text.
                dismissProcessDialog()
                if (TextUtils.isEmpty(msg)) {
                    CustomToast.makeText(act, "\"" + mModeName + "\" " + getString(R.string.process_failed), Toast.LENGTH_SHORT, CustomToast.TypeToast.ERROR).show()
                } else {
                    CustomToast.makeText(act, "\"" + mModeName + "\" " + msg, Toast.LENGTH_SHORT, CustomToast.TypeToast.ERROR).show()
                }
            }
        }
    }

    /**
     * Replaces the shared map with four empty entries so that scene_switch1 to scene_switch4
     * always exist; getItemOfSwitch then overwrites them, or adds higher keys when there are more
     * channels.
     */
    private fun resetMap() {
        mMapSwitch = HashMap<String, String>().apply {
            put("scene_switch1", "")
            put("scene_switch2", "")
            put("scene_switch3", "")
            put("scene_switch4", "")
        }
    }

    /**
     * Forwards every execution result to showExecuteSceneResult; the event's data must be
     * non-null.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(event: MsgExecSceneResult?) {
        if (event != null) {
            showExecuteSceneResult(event.data!!)
        }
    }
}
