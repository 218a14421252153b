/*
 * Lists the devices assigned to one room and lets the user take them out of it, one device at a
 * time. onCreate reads the room token and an area object from the arguments. onActivityCreated
 * then sets up the header, tabs, grid, search, pull-to-refresh and done button before it fetches
 * the assignments, so every later callback finds its views and layout manager in place. The
 * fetched list is kept whole in allDeviceEntities. filterDataAndNotifyListDevice narrows it to
 * this room, and then by tab type or by search text, into mDeviceEntities, which the grid shows.
 * Removing a device asks for confirmation, sends an update to the area service, writes the updated
 * entities through DeviceViewModel, posts an EventBus message and fetches the list again from the
 * server.
 */
package com.galrelia.smarthome.ui.room

import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Message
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
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseActionDeviceFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.database.OnExecuteCompleteListener
import com.galrelia.smarthome.service.device.IconDeviceTypeService
import com.galrelia.smarthome.service.device.IrDeviceTypeService
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.area.AreaEntity
import com.galrelia.smarthome.service.model.area.DeviceAreaRequest
import com.galrelia.smarthome.service.model.area.UpdateDeviceArea
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.DeviceEntityResponse
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.ItemChooseDeviceListener
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.ui.setting.favdevc.ChooseDeviceAdapter
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.StringUtils
import com.galrelia.smarthome.utils.isConnected
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh
import com.galrelia.smarthome.utils.view.SearchEditText
import org.greenrobot.eventbus.EventBus

/**
 * Acts as the click listener for the done button and the cancel-search text; the back button uses
 * its own lambda set in initHeader.
 */
class RemoveDeviceRoomFragment : BaseActionDeviceFragment(), View.OnClickListener {

    /**
     * Token of the room being edited; a device is shown or counted only when its areaToken equals
     * this value.
     */
    private var areaToken = ""
    /**
     * Area object that removed devices are reassigned to locally after a successful request; if
     * the arguments carry none, it is parsed from the JSON string that AppTokenManager returns.
     */
    internal var mAreaHome: AreaEntity? = null
    internal lateinit var mHomeToken: String
    internal var mDeviceViewModel: DeviceViewModel? = null

    private lateinit var tabSmart: TabLayout.Tab
    private lateinit var tabHome: TabLayout.Tab
    /**
     * Chooses which device type is listed outside search mode; it holds MODE_END_DEVICE or
     * MODE_PHYSICAL_DEVICE and is reset to end devices in onActivityCreated.
     */
    private var mTabMode = MODE_END_DEVICE

    private lateinit var adapter: ChooseDeviceAdapter
    private lateinit var layoutManager: GridLayoutManager

    /**
     * Every assignment from the last successful fetch, unfiltered; all filtering and the tab
     * counts start from this list.
     */
    private var allDeviceEntities: List<DeviceEntity> = ArrayList()
    /**
     * Devices currently shown in the grid; notifyListDevice clears and refills this same instance
     * rather than assigning a new list, and remove clicks index into it by adapter position.
     */
    private var mDeviceEntities: MutableList<DeviceEntity> = ArrayList()

    /**
     * True while the search field is in use; it switches filtering from tab type to name matching
     * and hides the tabs.
     */
    private var searchModeEnable: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        areaToken = arguments?.getString(KEY_AREA_TOKEN) ?: ""
        // The cast accepts a missing argument, which leaves mAreaHome null and triggers the
        // fallback below.
        mAreaHome = arguments?.getSerializable(KEY_AREA_OBJECT) as AreaEntity?
        if (mAreaHome == null) {
            val areaString = AppTokenManager.getInstance().getArea(context)
            mAreaHome = Gson().fromJson(areaString, AreaEntity::class.java)
        }
        mHomeToken = AppTokenManager.getInstance().getHomeToken(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_remove_device_room, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The ViewModel is scoped to this fragment and is used only to write the updated devices
        // after a removal succeeds.
        mDeviceViewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mTabMode = MODE_END_DEVICE
        initHeader()
        initTabDevice()
        initListDevice()
        initSearch()
        initSwipeToRefresh()
        initButtonDone()
        // The fetch runs last because its success callback filters the list, notifies the adapter,
        // reads layoutManager and renames the tabs, and the init calls above create all of those.
        getListDevice(mHomeToken)
    }

    private fun initHeader() {
        val txt_title = requireView().findViewById<TextView>(R.id.title_bar)
        txt_title.text = resources.getString(R.string.remove_device_from_room)

        val btnBack = requireView().findViewById<AppCompatImageButton>(R.id.btn_back)
        // A back press first leaves search mode; only a press outside search mode pops the
        // fragment.
        btnBack.setOnClickListener {
            if (searchModeEnable) {
                disableSearchMode()
            } else
                backFragment(1)
        }
        btnBack.setColorFilter(resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP)
    }

    private fun initTabDevice() {
        // Shows the tab layout in place of the plain type row; if the tab layout is missing, the
        // method returns before any tab is created.
        requireView().findViewById<LinearLayout>(R.id.ln_type)?.visibility = View.GONE
        requireView().findViewById<TabLayout>(R.id.tab_type_device)?.visibility = View.VISIBLE
        if (requireView().findViewById<TabLayout>(R.id.tab_type_device) == null)
            return

        // tabHome holds the end device tab and tabSmart the physical device tab;
        // loadNumberDeviceTab later appends counts to both titles.
        tabHome = requireView().findViewById<TabLayout>(R.id.tab_type_device)
                .newTab()
            .setText(getString(R.string.end_device))
        tabSmart = requireView().findViewById<TabLayout>(R.id.tab_type_device)
                .newTab()
            .setText(getString(R.string.physical_device))
        requireView().findViewById<TabLayout>(R.id.tab_type_device).addTab(tabHome, true)
        requireView().findViewById<TabLayout>(R.id.tab_type_device).addTab(tabSmart, false)

        requireView().findViewById<TabLayout>(R.id.tab_type_device)?.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
                //ignore
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                //ignore
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                val text: CharSequence = tab?.text ?: ""
                // The mode is chosen by whether the tab text contains the end device label, so the
                // match still works after a count such as " (3)" has been appended to the title.
                mTabMode = if (text.contains(getString(R.string.end_device))) MODE_END_DEVICE else MODE_PHYSICAL_DEVICE
                filterDataAndNotifyListDevice(allDeviceEntities)
            }
        })
    }

    private fun initListDevice() {
        adapter = ChooseDeviceAdapter(requireContext())
        adapter.bindDatas(mDeviceEntities)
        adapter.setLayoutType(ChooseDeviceAdapter.ItemLayoutType.TYPE_REMOVE)
        adapter.setItemRemoveListener(object: ItemChooseDeviceListener.ItemRemoveDeviceListener{
            override fun onItemRemove(position: Int) {
                // The position refers to the filtered list the grid shows, not to
                // allDeviceEntities.
                val mDevices = mDeviceEntities[position]
                showDialogConfirmRemoveDevice(mDevices)
            }
        })

        val mTypeDevices = IrDeviceTypeService.getInfraredDeviceTypeList()
        val iconDeviceTypes = IconDeviceTypeService.getIconDeviceTypeList()
        adapter.addListDeviceType(mTypeDevices)
        adapter.addIconDeviceTypes(iconDeviceTypes)
        layoutManager = GridLayoutManager(requireContext(), 2, GridLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_devices).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.list_devices).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.list_devices).adapter = adapter

        requireView().findViewById<RecyclerView>(R.id.list_devices)?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = requireView().findViewById<RecyclerView>(R.id.list_devices)?.layoutManager as LinearLayoutManager?
                val hasTopScroll = layoutManager!!.findFirstCompletelyVisibleItemPosition() == 0
                if (hasTopScroll) {
                    requireView().findViewById<CustomSwipeToRefresh>(R.id.refresh_layout)?.isEnabled = true
                } else {
                    requireView().findViewById<CustomSwipeToRefresh>(R.id.refresh_layout)?.isEnabled = false
                }
            }
        })
    }

    private fun initSearch() {
        requireView().findViewById<SearchEditText>(R.id.searchView).onRightDrawableClicked {
            // Clearing the text fires onTextChanged, which filters again with an empty query.
            it.text.clear()
        }
        requireView().findViewById<SearchEditText>(R.id.searchView)
            .addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Each change filters the full list again with the trimmed text; for example "
                    // lamp " is searched as "lamp".
                    doSearch(s.toString().trim())
                }

                private fun doSearch(text: String) {
                    filterDataAndNotifyListDevice(allDeviceEntities, text)
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int,
                                               after: Int) {
                    //ignore
                }

                override fun afterTextChanged(s: Editable) {
                    //ignore
                }
            })

        requireView().findViewById<SearchEditText>(R.id.searchView).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus)
                // Gaining focus starts search mode; losing focus does not end it, only the cancel
                // text, the back button or a system back press do.
                enableSearchMode()
        }

        requireView().findViewById<TextView>(R.id.txt_cancel_search).setOnClickListener(this)
    }

    private fun initSwipeToRefresh() {
        setupSwipeRefresh(requireView().findViewById<CustomSwipeToRefresh>(R.id.refresh_layout))
        // A pull gesture fetches the whole list again for the same home.
        requireView().findViewById<CustomSwipeToRefresh>(R.id.refresh_layout).setOnRefreshListener { getListDevice(mHomeToken) }
    }

    private fun initButtonDone() {
        requireView().findViewById<AppCompatButton>(R.id.btn_done).setOnClickListener(this)
    }

    private fun showMsgNoDevice(isShow: Boolean) {
        if (!isAdded) return

        // Shows either the empty state layout or the device layout, never both.
        requireView().findViewById<LinearLayout>(R.id.layout_no_data)?.visibility = if (isShow) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.layout_device)?.visibility = if (isShow) View.GONE else View.VISIBLE
        // In search mode an empty query always produces no results, so the empty state asks for
        // keywords instead of reporting that no device was found.
        if (searchModeEnable && requireView().findViewById<SearchEditText>(R.id.searchView)?.text.toString().isEmpty()) {
            requireView().findViewById<ImageView>(R.id.img_no_data_found)?.visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.img_search)?.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.no_data_yet)?.text = resources.getString(R.string.please_enter_search_keywords)
        } else {
            requireView().findViewById<ImageView>(R.id.img_no_data_found)?.visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.img_search)?.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.no_data_yet)?.text = resources.getString(R.string.no_device_found)
        }
    }

    private fun enableSearchMode() {
        searchModeEnable = true
        requireView().findViewById<TabLayout>(R.id.tab_type_device)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.txt_cancel_search)?.visibility = View.VISIBLE

        // Filters with no query, so entering search mode shows an empty grid with the keyword
        // prompt until the user types.
        filterDataAndNotifyListDevice(allDeviceEntities)
    }

    private fun disableSearchMode() {
        if (!isAdded) return
        // The flag is cleared before the text is reset, so the onTextChanged fired by setText
        // already filters by tab type and not by search text.
        searchModeEnable = false
        AppUtils.hideSoftKeyboard(requireActivity())
        requireView().findViewById<SearchEditText>(R.id.searchView)?.setText("")
        requireView().findViewById<SearchEditText>(R.id.searchView)?.clearFocus()
        requireView().findViewById<TabLayout>(R.id.tab_type_device)?.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.txt_cancel_search)?.visibility = View.GONE

        filterDataAndNotifyListDevice(allDeviceEntities)
    }

    internal fun getListDevice(homeToken: String?) {
        if (isDestroyed()) return

        // The spinner is started before the connectivity check, so the offline path must stop it
        // again before showing the alert.
        requireView().findViewById<CustomSwipeToRefresh>(R.id.refresh_layout).isRefreshing = true
        if (!requireContext().isConnected()) {
            requireView().findViewById<CustomSwipeToRefresh>(R.id.refresh_layout).isRefreshing = false
            AppUtils.showAlertMsg(requireContext(), getString(R.string.notification), getString(R.string.internet_disconnected))
            return
        }
        val deviceApi = ApiUtils.getDeviceService().getListAssignments(AppTokenManager.getInstance().getAccessToken(context), homeToken, 0, 500)
        LogUtils.d("URL deviceApi: " + deviceApi.request().url().toString())
        ApiCallListener.callApi(activity, deviceApi, API_NAME_GET_LIST_DEVICE, object : ApiResponseListener<DeviceEntityResponse> {
            override fun success(strApiName: String, response: DeviceEntityResponse?) {
                // The response can arrive after the view is destroyed; returning early keeps
                // requireView from throwing.
                if (view == null) return
                requireView().findViewById<CustomSwipeToRefresh>(R.id.refresh_layout)?.setRefreshing(false)
                val responseData = response?.getData()

                // A response without data or without an assignment list leaves allDeviceEntities
                // and the grid unchanged.
                if (responseData != null && responseData.assignmentList != null) {
                    allDeviceEntities = responseData.assignmentList
                    filterDataAndNotifyListDevice(allDeviceEntities)
                }
            }

            override fun error(strApiName: String, error: String) {
                if (view == null) return
                requireView().findViewById<CustomSwipeToRefresh>(R.id.refresh_layout)?.isRefreshing = false
                showError(error)
            }

            override fun failure(strApiName: String, error: String) {
                if (view == null) return
                requireView().findViewById<CustomSwipeToRefresh>(R.id.refresh_layout)?.isRefreshing = false
                showError(error)
            }

            override fun refreshTokenCompleted(strApiName: String) {
                // After a token refresh, the same fetch is retried with the same home token; the
                // name check ignores refreshes that belong to other calls.
                if (API_NAME_GET_LIST_DEVICE == strApiName) {
                    getListDevice(homeToken)
                }
            }
        })
    }

    private fun filterDataAndNotifyListDevice(lstData: List<DeviceEntity>, textSearch: String = "") {
        // Only devices assigned to this room pass, in every mode; devices with a null areaToken
        // are always dropped.
        val listMatchAreaToken = lstData.filter { it.areaToken != null && it.areaToken == areaToken }
        val lstDeviceEntities = ArrayList<DeviceEntity>()
        for (deviceEntity in listMatchAreaToken) {
            // Despite its name, this flag decides whether the device is included. Outside search
            // mode it tests the device type of the active tab. In search mode it ignores the tab
            // and tests a case-insensitive name match, so "lamp" matches "Desk Lamp".
            val isDevicePhysical = if (!searchModeEnable) {
                when(mTabMode) {
                    MODE_PHYSICAL_DEVICE -> DeviceUtils.isPhysicalDevice(deviceEntity)
                    else -> DeviceUtils.isEndDevice(deviceEntity)
                }
            } else {
                // Callers that pass no text, such as tab selection or entering search mode,
                // therefore get an empty list while search mode is on.
                if (textSearch.isNotEmpty()) {
                    deviceEntity.deviceName.contains(textSearch, true)
                } else false
            }
            if (isDevicePhysical) {
                lstDeviceEntities.add(deviceEntity)
            }
        }
        notifyListDevice(lstDeviceEntities)

        // The empty state and the tab counts are refreshed after every filtering, whatever
        // triggered it.
        showMsgNoDevice(lstDeviceEntities.isEmpty())
        loadNumberDeviceTab()

        // When a search has results, txt_device shows the result count followed by the devices
        // label, placed in the search found text with the part after its fixed prefix coloured; in
        // every other case the label is reset to the list text and hidden.
        if (searchModeEnable && lstDeviceEntities.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.device_room)?.visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.txt_device)?.visibility = View.VISIBLE

            val sDevice = lstDeviceEntities.size.toString() + " " + getString(R.string.devices)
            val text = resources.getString(R.string.search_found, sDevice, "")
            // Highlight starts where the fixed prefix of the "search found" text ends
            val prefixLength = resources.getString(R.string.search_found, "", "").trim().length
            StringUtils.setTextColorSpan(requireView().findViewById<TextView>(R.id.txt_device), text, prefixLength, text.length-1, resources.getColor(R.color.colorPrimary))
        } else {
            requireView().findViewById<TextView>(R.id.txt_device)?.text = resources.getString(R.string.list)
            requireView().findViewById<TextView>(R.id.txt_device)?.visibility = View.INVISIBLE
        }
    }

    private fun notifyListDevice(lstData: List<DeviceEntity>) {
        val currentCount = mDeviceEntities.size
        val newCount = lstData.size
        // The visible positions are read before the data is swapped, so they describe the rows the
        // user is looking at.
        val firstItemVisible = layoutManager.findFirstVisibleItemPosition()
        val endItemVisible = layoutManager.findLastVisibleItemPosition()

        mDeviceEntities.clear()
        mDeviceEntities.addAll(lstData)
        // Check we are allow update range data
        val canUpdateWithRange = currentCount == newCount && !searchModeEnable
        // An unchanged item count outside search mode means only the visible window has to be
        // rebound; a changed count, or any search, redraws the whole grid.
        if (canUpdateWithRange) {
            // The item count covers the visible positions, with the end capped at the new list size.
            // Example: positions 2..7 visible in a list of 10 give notifyItemRangeChanged(2, 6); with
            // only 6 items the count becomes 4.
            val rangeUpdate = (if (endItemVisible + 1 > lstData.size) lstData.size else endItemVisible + 1) - maxOf(firstItemVisible, 0)
            adapter.notifyItemRangeChanged(firstItemVisible, rangeUpdate)
        } else {
            //If not allow update range data, we will notify all adapter data
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * The done button only pops the fragment, because each removal is sent as soon as it is
     * confirmed.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> {
                if (searchModeEnable) disableSearchMode()
                else {
                    backFragment(1)
                }
            }
            R.id.btn_done -> backFragment(1)
            R.id.txt_cancel_search -> disableSearchMode()
        }
    }

    /**
     * Each remove tap asks for confirmation; only onConfirmed sends a request, wrapping the single
     * device in a one-item list for removeDevicesRoom.
     */
    private fun showDialogConfirmRemoveDevice(mDevicesRemove: DeviceEntity) {
        val removeDeviceDialog = ChooseDialog.newInstance(
            getString(R.string.remove_device),
            getString(R.string.room_remove_list_device_confirm_message)
        )
        removeDeviceDialog.setOnConfirmListener(object: ChooseDialog.OnConfirmListener {
            override fun onCancel() {
                removeDeviceDialog.dismiss()
            }

            override fun onConfirmed() {
                removeDeviceDialog.dismiss()
                val lstDevice = ArrayList<DeviceEntity>()
                lstDevice.add(mDevicesRemove)
                removeDevicesRoom(lstDevice)
            }

        })
        removeDeviceDialog.show(requireFragmentManager(), "RemoveDeviceConfirm")
    }

    internal fun removeDevicesRoom(deviceEntities: List<DeviceEntity>?) {
        // The process dialog is shown before the request, and each response branch below dismisses
        // it.
        showProcessDialog()
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        val configData = createConfigDataToRemoveDevice(deviceEntities)
        // The request is sent only when createConfigDataToRemoveDevice produced entries, that is,
        // for a non-empty device list.
        if (configData != null) {
            val body = DeviceAreaRequest(configData)
            val deviceApi = ApiUtils.getAreaService().updateDeviceAreaOutRoom(accessToken, mHomeToken, areaToken, body)
            ApiCallListener.callApi(activity, deviceApi, API_NAME_REMOVE_DEVICE_ROOM, object : ApiResponseListener<BaseResponse<Any>> {
                override fun success(strApiName: String, response: BaseResponse<Any>?) {
                    // Only an explicit isSuccess of false counts as an error here; a null response
                    // continues down the success path.
                    if (response?.isSuccess == false) {
                        dismissProcessDialog()
                        showError(response.message ?: "")
                        return
                    }
                    // The local copies of the removed devices are given mAreaHome's token and
                    // object, so the stored entities reflect the change without another query.
                    if (mAreaHome != null) {
                        deviceEntities?.forEach{
                            it.areaToken = mAreaHome!!.token
                            it.area = mAreaHome
                        }
                        // The alert, the EventBus message and the dismissal of the process dialog
                        // all wait until the local update reports completion.
                        mDeviceViewModel!!.updateDeviceEntities(deviceEntities, object : OnExecuteCompleteListener{
                            override fun onExecuteCompleted() {
                                AppUtils.showAlertMsg(
                                    requireContext(),
                                    getString(R.string.notification),
                                    getString(R.string.remove_device_room_success),
                                    getString(R.string.close)
                                )

                                // Tell listeners the device list has changed
                                val message = Message()
                                message.what = ParamsConstant.ROOM_DEVICE_UPDATED
                                // Posts an android.os.Message whose what field is
                                // ROOM_DEVICE_UPDATED, so subscribers elsewhere know the room's
                                // devices changed.
                                EventBus.getDefault().post(message)

                                dismissProcessDialog()
                            }
                        })
                    } else {
                        dismissProcessDialog()
                    }
                    // The list is fetched again right away, without waiting for the local update
                    // to finish.
                    getListDevice(mHomeToken)
                }

                override fun error(strApiName: String, error: String) {
                    dismissProcessDialog()
                    showError(error)
                }

                override fun failure(strApiName: String, message: String) {
                    dismissProcessDialog()
                    showError(message)
                }

                override fun refreshTokenCompleted(strApiName: String) {
                    if (API_NAME_REMOVE_DEVICE_ROOM == strApiName) {
                        // After a token refresh, the same removal is retried with the same
                        // devices, which shows the process dialog again.
                        removeDevicesRoom(deviceEntities)
                    }
                }
            })
        }
    }

    /**
     * Maps each device to an UpdateDeviceArea built from its token and deviceToken, so one device
     * gives a one-entry list; a null or empty input returns null.
     */
    private fun createConfigDataToRemoveDevice(deviceEntities: List<DeviceEntity>?): ArrayList<UpdateDeviceArea>? {
        if (deviceEntities != null && deviceEntities.isNotEmpty()) {
            val deviceAreaNeedUpdate = ArrayList<UpdateDeviceArea>()
            deviceEntities.forEach {
                deviceAreaNeedUpdate.add(UpdateDeviceArea(it.token, it.deviceToken))
            }
            return deviceAreaNeedUpdate
        }
        return null
    }

    private fun loadNumberDeviceTab() {
        // The counts start from the gateway-filtered list when DeviceUtils returns one, and from
        // the whole list otherwise.
        val listDeviceFit = DeviceUtils.filterDevicesHasGateway(allDeviceEntities)
        val listDevice = listDeviceFit ?: allDeviceEntities

        val smartDevicesTemp = listDevice.filter { DeviceUtils.isEndDevice(it) }
        val physicalDevicesTemp = listDevice.filter { DeviceUtils.isPhysicalDevice(it) }
        // The counts ignore the search text and the active tab, so each tab title always shows how
        // many devices of its type are in this room.
        val smartDevices: List<DeviceEntity> = smartDevicesTemp.filter { it.areaToken != null && it.areaToken == areaToken }
        val physicalDevices: List<DeviceEntity> = physicalDevicesTemp.filter { it.areaToken != null && it.areaToken == areaToken }

        val smartDeviceCount = smartDevices.size
        val physicalDeviceCount = physicalDevices.size
        // The titles are set only while a context is attached, because getString needs one;
        // tabHome and tabSmart must already have been created by initTabDevice.
        if (context != null) {
            tabHome.setText(getString(R.string.end_device) + " (" + smartDeviceCount + ")")
            tabSmart.setText(getString(R.string.physical_device) + " (" + physicalDeviceCount + ")")
        }
    }

    override fun onBackPressed(): Boolean {
        // In search mode, a system back press leaves search and reports the event as handled;
        // returning false lets the host handle it.
        if (searchModeEnable) {
            disableSearchMode()
            return true
        }
        return false
    }

    override fun getDarkMode(): Boolean {
        return isNightMode()
    }

    companion object {
        /**
         * Argument keys read in onCreate: KEY_AREA_TOKEN holds the room token and KEY_AREA_OBJECT
         * a Serializable AreaEntity.
         */
        const val KEY_AREA_OBJECT = "KEY_AREA_OBJECT"
        const val KEY_AREA_TOKEN = "KEY_AREA_TOKEN"

        /**
         * Values of mTabMode; any value other than MODE_PHYSICAL_DEVICE lists end devices.
         */
        private const val MODE_END_DEVICE = 1
        private const val MODE_PHYSICAL_DEVICE = 2
        /**
         * These names identify each call to ApiCallListener, and refreshTokenCompleted retries a
         * call only when its name matches.
         */
        private const val API_NAME_GET_LIST_DEVICE = "API_NAME_GET_LIST_DEVICE"

        private const val API_NAME_REMOVE_DEVICE_ROOM = "API_NAME_REMOVE_DEVICE_ROOM"
    }
}
