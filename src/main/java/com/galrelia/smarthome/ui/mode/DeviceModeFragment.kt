/*
 * Lets the user pick devices for a mode. It loads the home's device assignments from the server,
 * filters them by an end/physical tab, a type chip or a name search, and posts the chosen device
 * tokens on EventBus when Done is tapped. A load runs getListDevice, then handleResponseData and
 * the validDevice coroutine, and ends in handleResponse, which rebuilds the adapter list from
 * mDeviceEntities and the current filter state. The selection lives in mIds, which the per-item
 * checkboxes, the select-all row and saveDeviceChoose all share, and each render restores check
 * marks from it. The view must exist and setupTabs must have run (in onActivityCreated) before the
 * first render.
 */
package com.galrelia.smarthome.ui.mode

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.PorterDuff
import android.os.AsyncTask
import android.os.Bundle
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.annimon.stream.Stream
import com.google.android.material.tabs.TabLayout
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.IconDeviceTypeService
import com.galrelia.smarthome.service.device.IrDeviceTypeService.getInfraredDeviceTypeList
import com.galrelia.smarthome.service.event.mode.MsgChooseDeviceOfMode
import com.galrelia.smarthome.service.model.DeviceNameType
import com.galrelia.smarthome.service.model.StateItemCheck
import com.galrelia.smarthome.service.model.area.AreaEntity
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.DeviceEntityResponse
import com.galrelia.smarthome.service.model.device.DeviceName
import com.galrelia.smarthome.service.model.device.type.IconDeviceType
import com.galrelia.smarthome.service.vm.AreaViewModel
import com.galrelia.smarthome.ui.device.DeviceTypeAdapter
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.DeviceUtils.getAirConditionerDevices
import com.galrelia.smarthome.ui.device.DeviceUtils.getCurtainDevices
import com.galrelia.smarthome.ui.device.DeviceUtils.getDeviceAddValid
import com.galrelia.smarthome.ui.device.DeviceUtils.getEndDevice
import com.galrelia.smarthome.ui.device.DeviceUtils.getLampDevices
import com.galrelia.smarthome.ui.device.DeviceUtils.getPhysicalDevice
import com.galrelia.smarthome.ui.device.DeviceUtils.getSceneOtherDevices
import com.galrelia.smarthome.ui.device.DeviceUtils.getSensorDevices
import com.galrelia.smarthome.ui.device.DeviceUtils.getSwitchDevices
import com.galrelia.smarthome.ui.device.DeviceUtils.getTelevisionDevices
import com.galrelia.smarthome.ui.device.DeviceUtils.setPushDownAnim
import com.galrelia.smarthome.ui.device.DeviceUtils.sortListDeviceByName
import com.galrelia.smarthome.ui.device.ItemChooseDeviceListener
import com.galrelia.smarthome.ui.setting.favdevc.ChooseDeviceAdapter
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.StringUtils.setTextColorSpan
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh
import com.galrelia.smarthome.utils.view.SearchEditText

import java.lang.ref.WeakReference
import java.util.Locale

import kotlinx.coroutines.Job

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.galrelia.smarthome.service.model.LearnType
import com.galrelia.smarthome.service.model.ThingType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class DeviceModeFragment : BaseFragment(), DeviceTypeAdapter.ItemClickListener {
    /**
     * Tokens of the chosen devices, shared by the per-item checkboxes, the select-all row and
     * saveDeviceChoose. The single-item path adds without a contains check, so duplicates are
     * removed only when the list is posted.
     */
    private var mIds: MutableList<String>? = null
    /**
     * Area the mode belongs to; handleResponse passes it, or an empty string when null, to
     * getDeviceAddValid.
     */
    private var mAreaToken: String? = null
    /**
     * Rooms of the home, used to annotate devices in handleResponseData; whatever it holds when
     * the device response arrives is what gets used.
     */
    private var mAreaRooms: List<AreaEntity> = ArrayList()
    @Volatile
    var mDeviceEntities: List<DeviceEntity> = ArrayList()
    /**
     * Icon type catalog; while it is empty handleResponseData ignores every device response.
     */
    private var mDeviceTypes: List<IconDeviceType> = ArrayList()
    private var mTypeAdapter: DeviceTypeAdapter? = null
    private var mConfigDeviceAdapter: ChooseDeviceAdapter? = null
    private var mListType: RecyclerView? = null
    private var mListDevices: RecyclerView? = null
    private var mNoDeviceYet: View? = null
    private var mLnNoDeviceFound: View? = null
    private var mScreenSize: Double = 0.0
    private var mBtnDone: Button? = null
    private var mTxtNumDevice: TextView? = null
    private var mEventCheckChange: HandleEventCheckChange? = null
    private var mSwipeContainer: CustomSwipeToRefresh? = null
    /**
     * Set while the page is hidden so that the next setUserVisibleHint call reloads the list.
     */
    private var needReloadData = false
    /**
     * Becomes true after the first render; until then the Done button posts nothing.
     */
    private var isLoaded = false
    private var mTypeDevice: DeviceNameType = DeviceNameType.All
    /**
     * True while the search field is in use; it switches handleResponse and showMsgNoDevice to
     * search behavior.
     */
    private var searchModeEnable = false
    /**
     * MODE_END_DEVICE or MODE_PHYSICAL_DEVICE, choosing which DeviceUtils helper builds the
     * visible list.
     */
    private var mTabMode = MODE_END_DEVICE
    /**
     * Created in setupTabs and relabeled by loadNumberDeviceTab, so handleResponse must not run
     * before setupTabs.
     */
    private lateinit var tabHome: TabLayout.Tab
    private lateinit var tabSmart: TabLayout.Tab

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Replaced in onCreateView by the argument list when arguments exist. An empty list is
        // used when newInstance was given null ids.
        mIds = ArrayList()
        mScreenSize = sizeScreen
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_choose_device_scene, container, false)
        // Consume touches so they don't reach the views underneath
        view.setOnTouchListener { _, _ -> true }
        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        val areaViewModel = ViewModelProvider(this).get(
            AreaViewModel::class.java
        )
        // Replaces the rooms only while the cached list is empty, so the first non-empty emission
        // sticks and later ones are ignored.
        areaViewModel.getAreaRoom(homeToken).observe(viewLifecycleOwner) { areaEntities ->
            if (mAreaRooms.isEmpty())
                mAreaRooms = areaEntities
        }
        setMarginStatusBar(view, R.id.height_status_bar)
        val title = getString(R.string.add_device_scene)
        setTitle(view, title)
        mBtnDone = view.findViewById(R.id.btn_done)
        // The selection is posted before backFragment(1), while this fragment still holds mIds and
        // isLoaded.
        setPushDownAnim(mBtnDone, object : View.OnClickListener {
            override fun onClick(v: View?) {
                saveDeviceChoose()
                backFragment(1)
            }
        })
        val layoutDevice: View = view.findViewById(R.id.layout_device)
        layoutDevice.setVisibility(View.VISIBLE)
        mTxtNumDevice = view.findViewById(R.id.txt_num_device)
        mNoDeviceYet = view.findViewById(R.id.ln_no_device_yet)
        mLnNoDeviceFound = view.findViewById(R.id.ln_msg_no_device)
        mListDevices = view.findViewById(R.id.list_devices)
        val layoutManager = GridLayoutManager(context, 2, RecyclerView.VERTICAL, false)
        mListDevices?.setLayoutManager(layoutManager)
        mListDevices?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Pull-to-refresh is only enabled while the list is scrolled to the top
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Looks the list up again from the fragment view instead of using the callback
                // argument; GridLayoutManager extends LinearLayoutManager, so the cast holds.
                val recyclerView = requireView().findViewById(R.id.list_devices) as RecyclerView?
                val layoutManager = recyclerView!!.layoutManager as LinearLayoutManager?
                if (layoutManager!!.findFirstCompletelyVisibleItemPosition() == 0) {
                    val refreshLayout =
                        requireView().findViewById(R.id.refresh_layout) as CustomSwipeToRefresh?
                    refreshLayout?.isEnabled = true
                } else {
                    val refreshLayout =
                        requireView().findViewById(R.id.refresh_layout) as CustomSwipeToRefresh?
                    refreshLayout?.isEnabled = false
                }
            }
        })
        mListType = view.findViewById(R.id.list_type)
        val linearLayoutManager =
            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        mListType?.setLayoutManager(linearLayoutManager)
        // Horizontal strip of type chips; taps come back to onClickTypeDevice through this
        // fragment.
        mTypeAdapter = DeviceTypeAdapter(context)
        mTypeAdapter?.setItemClickListener(this)
        mListType?.setAdapter(mTypeAdapter)
        val activity = WeakReference(this).get()
        mConfigDeviceAdapter = if (activity != null)
            ChooseDeviceAdapter(activity.requireContext())
        else null
        mListDevices?.setAdapter(mConfigDeviceAdapter)
        // Per-item checkbox handler that keeps mIds, the item's isChoose flag and the select-all
        // box in step.
        mConfigDeviceAdapter?.setItemCheckChangeListener(object : ItemChooseDeviceListener {
            override fun onItemCheckChange(ckSelect: CheckBox, position: Int) {
                val deviceChoose = mConfigDeviceAdapter!!.getItem(position)
                val deviceToken: String? = deviceChoose.deviceToken
                val isCheck = ckSelect.isChecked()
                // isChecked is treated as the state before the tap. False means the device is
                // being chosen, so its token is added and !isCheck (true) becomes the new state.
                if (!isCheck)
                    mIds!!.add(deviceToken!!)
                else mIds!!.remove(deviceToken)
                // updateStateDevices refreshes the row and the count. Afterwards select-all is
                // ticked only when mIds has exactly as many entries as the master list, for
                // example 3 tokens for 3 devices.
                updateStateDevices(position, !isCheck)
                (requireView().findViewById(R.id.choose_all) as CheckBox).isChecked =
                    mIds?.size == mDeviceEntities.size
            }
        })
        // The IR and icon device-type catalogs go to the adapter. The icon list is also kept,
        // because handleResponseData does nothing without it.
        val irDevices = getInfraredDeviceTypeList()
        if (irDevices != null && irDevices.isNotEmpty()) {
            mConfigDeviceAdapter?.addListDeviceType(irDevices)
        }
        val iconDeviceTypes = IconDeviceTypeService.getIconDeviceTypeList()
        if (iconDeviceTypes != null && iconDeviceTypes.isNotEmpty()) {
            mDeviceTypes = iconDeviceTypes
            mConfigDeviceAdapter?.addIconDeviceTypes(mDeviceTypes)
        }
        mSwipeContainer = view.findViewById(R.id.swipe_container)
        setupSwipeRefresh(mSwipeContainer)
        // Arguments are read before the loads below so rendering sees the preselected ids and the
        // area. A null id list falls back to an empty list, and a missing or null area token
        // becomes an empty string.
        val bundle = arguments
        if (bundle != null) {
            mIds = bundle.getStringArrayList(IDS_CHOSEN) ?: ArrayList()
            mAreaToken = bundle.getString(AREA_TOKEN, "")
        }
        // Fills the type chips first, then starts the network load that eventually renders the
        // list.
        getListType()
        getListDevice(homeToken)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tapping empty space in the container hides the keyboard and consumes the touch.
        val viewGroup = requireView().findViewById(R.id.devicesContainer)as RelativeLayout?
        viewGroup?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                AppUtils.hideSoftKeyboard(requireActivity() as Activity)
                return true
            }
        })
        // Touches on the list also hide the keyboard, but they return false so the RecyclerView
        // still scrolls and receives clicks.
        val listDevices = requireView().findViewById(R.id.list_devices) as RecyclerView?
        listDevices?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                AppUtils.hideSoftKeyboard(requireActivity() as Activity)
                return false
            }

        })
    }
    /**
     * These three steps read views through requireView, so they run once the view exists.
     * setupTabs must finish before the first handleResponse because it creates the tabs.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initSelectAllView()
        setupSearch()
        setupTabs()
    }

    /**
     * Reloads when the page becomes visible after being hidden. A call with false sets
     * needReloadData, and the next call, normally with true, fetches the list and clears the flag.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (needReloadData && context != null) {
            val homeToken = AppTokenManager.getInstance().getHomeToken(context)
            getListDevice(homeToken)
        }
        needReloadData = !isVisibleToUser
    }



    /**
     * Builds the type chips from the list_device_type string array in a fixed order matching the
     * DeviceNameType entries; an array with fewer than seven names leaves the strip empty.
     */
    private fun getListType() {
        val typeNames = resources.getStringArray(R.array.list_device_type)
        if (typeNames.size < 7) return
        val names: MutableList<DeviceName> = ArrayList()
        names.add(DeviceName(DeviceNameType.All, typeNames[0], R.drawable.ic_all_device))
        names.add(DeviceName(DeviceNameType.Televison, typeNames[1], R.drawable.ic_television))
        names.add(DeviceName(DeviceNameType.AirConditioner, typeNames[2], R.drawable.ic_airconditioner))
        names.add(DeviceName(DeviceNameType.Lamp, typeNames[3], R.drawable.ic_lamp))
        names.add(DeviceName(DeviceNameType.Curtain, typeNames[4], R.drawable.ic_curtain_type))
        names.add(DeviceName(DeviceNameType.Switch, typeNames[5], R.drawable.ic_switch_type))
        names.add(DeviceName(DeviceNameType.Sensor, typeNames[6], R.drawable.ic_sensor))
        names.add(DeviceName(DeviceNameType.Other, typeNames[7], R.drawable.ic_more))
        // The chip list is handed to the adapter on the UI thread.
        requireActivity().runOnUiThread(Runnable {
            mTypeAdapter!!.addDatas(names)
        })
    }

    private fun setupSearch() {
        // Back leaves search mode first when it is active; otherwise it exits the screen.
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (searchModeEnable) disableSearchMode()
                    else backFragment(1)
                }

            })
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)
            ?.setColorFilter(resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP)
        // The right-hand drawable clears the query, which in turn fires the text watcher below.
        requireView().findViewById<SearchEditText>(R.id.searchView)
            ?.onRightDrawableClicked { it.setText("") }
        requireView().findViewById<SearchEditText>(R.id.searchView)?.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                // Every keystroke re-renders the list; handleResponse reads the query from the
                // field itself.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    doSearch(s.toString())
                }

                override fun afterTextChanged(s: Editable) {

                }

                private fun doSearch(toString: String) {
                    handleResponse()
                }
            })
        // Focusing the field enters search mode; losing focus does not leave it.
        requireView().findViewById<SearchEditText>(R.id.searchView)?.onFocusChangeListener =
            object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View?, hasFocus: Boolean) {
                    if (hasFocus)
                        enableSearchMode()
                }
            }
        requireView().findViewById<TextView>(R.id.txt_cancel_search)?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                disableSearchMode()
            }

        })
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Cancels the pending check-state task and drops the adapter.
     */
    override fun onDestroy() {
        super.onDestroy()
        mConfigDeviceAdapter = null
        if (mEventCheckChange != null) {
            mEventCheckChange!!.cancel(true)
            mEventCheckChange = null
        }
    }

    /**
     * EventBus POSTING mode runs this on the thread that posts the message; a
     * TYPE_DIMENSION_CHANGE message redraws every row.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(update: Message?) {
        if (null != update) {
            val msgCode: Int = update.what
            if (ParamsConstant.TYPE_DIMENSION_CHANGE == msgCode) {
                mConfigDeviceAdapter!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * Requests the home's assignments with 0 and 500 as paging arguments and shows the refresh
     * spinner meanwhile. Results go to handleResponseData, and nothing is requested once the
     * fragment is destroyed.
     */
    private fun getListDevice(homeToken: String) {
        if (isDestroyed) return
        if (swipeLayout != null) swipeLayout?.setRefreshing(true)
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        val listAssignments = ApiUtils.getDeviceService().getListAssignments(
            accessToken,
            homeToken, 0, 500
        )
        ApiCallListener.callApi(
            activity,
            listAssignments,
            API_NAME_GET_LIST_DEVICE,
            object : ApiResponseListener<DeviceEntityResponse?> {
                override fun success(strApiName: String, response: DeviceEntityResponse?) {
                    if (!isDestroyed) {
                        // A missing body or data counts as "no device yet" and stops the refresh
                        // spinner. Errors and failures also stop it and show the message.
                        if (response == null || response.data == null) {
                            mNoDeviceYet?.setVisibility(View.VISIBLE)
                            swipeLayout?.setRefreshing(false)
                            return
                        }
                        // The response list is copied into a new list before processing.
                        val deviceEntities = ArrayList(response.data!!.assignmentList)
                        if (deviceEntities.isEmpty()) {
                            mNoDeviceYet?.setVisibility(View.VISIBLE)
                            swipeLayout?.setRefreshing(false)
                            return
                        }
                        swipeLayout?.setRefreshing(false)
                        handleResponseData(deviceEntities)
                    }
                }

                override fun error(strApiName: String, error: String) {
                    swipeLayout?.setRefreshing(false)
                    showError(error)
                }

                override fun failure(strApiName: String, error: String) {
                    swipeLayout?.setRefreshing(false)
                    showError(error)
                }

                // Once the token refresh completes, the same request is repeated with the same
                // home token.
                override fun refreshTokenCompleted(strApiName: String) {
                    if (API_NAME_GET_LIST_DEVICE == strApiName)
                        getListDevice(homeToken)
                }
            })
    }

    /**
     * Drops the response when the icon type catalog is empty. A non-empty list replaces
     * mDeviceEntities with entries annotated from mAreaRooms and mDeviceTypes, while an empty list
     * keeps the old entries. Either way validDevice is started.
     */
    private fun handleResponseData(deviceEntities: List<DeviceEntity>?) {
        if (!mDeviceTypes.isEmpty() && deviceEntities != null) {
            if (deviceEntities.isNotEmpty()) {
                mDeviceEntities = getUpdateAreaAndDeviceType(
                    deviceEntities,
                    mAreaRooms,
                    mDeviceTypes
                )
            }
            // Reading this property starts the filtering coroutine; the returned Job is not kept.
            validDevice
        }
    }
    /**
     * Each read launches a new coroutine in the fragment's lifecycle scope. It waits until the
     * lifecycle is at least CREATED, keeps devices that DeviceUtils.isDeviceValid accepts and
     * whose deviceType is not ASSIGNMENT_ID, then renders.
     */
    private val validDevice: Job
        get() {
            return lifecycleScope.launchWhenCreated {
                mDeviceEntities = mDeviceEntities.filter { item ->
                    DeviceUtils.isDeviceValid(item) && !item.deviceType.equals(DeviceUtils.ASSIGNMENT_ID)
                }
                handleResponse()
            }
        }

    /**
     * Pull-to-refresh reloads from the server with the current home token.
     */
    override fun onRefresh() {
        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        getListDevice(homeToken)
    }

    /**
     * Consumes the back press (returns true) only to leave search mode.
     */
    override fun onBackPressed(): Boolean {
        if (searchModeEnable) {
            disableSearchMode()
            return true
        }
        return false
    }

    /**
     * Resets the filters to all types and the end-device tab, and swaps the chip row for the
     * two-tab layout. The end-device tab is added selected, and the listener is attached after
     * both tabs exist, so this initial selection does not trigger a render.
     */
    private fun setupTabs() {
        mTypeDevice = DeviceNameType.All
        mTabMode = MODE_END_DEVICE
        requireView().findViewById<LinearLayout>(R.id.ln_type)?.setVisibility(View.GONE)
        requireView().findViewById<TabLayout>(R.id.tab_type_device)?.setVisibility(View.VISIBLE)
        if (requireView().findViewById<TabLayout>(R.id.tab_type_device) == null) return
        tabHome =
            requireView().findViewById<TabLayout>(R.id.tab_type_device).newTab()
                .setText(getString(R.string.end_device))
        tabSmart =
            requireView().findViewById<TabLayout>(R.id.tab_type_device).newTab()
                .setText(getString(R.string.physical_device))
        requireView().findViewById<TabLayout>(R.id.tab_type_device)?.addTab(tabHome,true)
        requireView().findViewById<TabLayout>(R.id.tab_type_device)?.addTab(tabSmart,false)
        requireView().findViewById<TabLayout>(R.id.tab_type_device)?.let {
            it?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // Uses contains because loadNumberDeviceTab appends a count, for example the
                    // end-device label followed by " (3)"; any other tab counts as physical.
                    mTabMode = if ((""+(tab?.getText()?:"")).contains(getString(R.string.end_device)))
                        MODE_END_DEVICE
                    else MODE_PHYSICAL_DEVICE
                    handleResponse()
                }
                override fun onTabUnselected(p0: TabLayout.Tab?) {
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                }

            })
        }
    }

    /**
     * Marks one adapter item and redraws, unless the RecyclerView is in a layout pass, where
     * notifying the adapter is not allowed. An out-of-range position is caught and ignored.
     */
    private fun updateStateDevices(position: Int, ckState: Boolean) {
        try {
            if (mListDevices != null && !mListDevices!!.isComputingLayout()) {
                if (mConfigDeviceAdapter == null) return
                mConfigDeviceAdapter?.getItem(position)?.isChoose = ckState
                mConfigDeviceAdapter?.notifyDataSetChanged()
                updateNumDeviceChoose(ckState)
                // A fresh check-state task runs over the master list on every change.
                mEventCheckChange = HandleEventCheckChange()
                mEventCheckChange!!.execute(mDeviceEntities)
            }
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
            return
        }
    }

    /**
     * Posts the chosen tokens with duplicates removed; before the first render nothing is posted.
     */
    private fun saveDeviceChoose() {
        if (!isLoaded) return
        val eventDevice = MsgChooseDeviceOfMode(
            Stream.of(mIds!!)
                .distinct()
                .toList()
        )
        EventBus.getDefault().post(eventDevice)
    }

    override fun getDarkMode(): Boolean {
        return false
    }

    /**
     * Selects a type chip and re-renders; a position the adapter cannot resolve is ignored.
     */
    override fun onClickTypeDevice(position: Int) {
        if (mTypeAdapter == null) return
        val dn: DeviceName
        dn = try {
            mTypeAdapter!!.getItem(position)
        } catch (e: IndexOutOfBoundsException) {
            return
        }
        mTypeDevice = dn.type
        mTypeAdapter!!.setPosSelected(position)
        handleResponse()
    }

    /**
     * Builds and shows the visible list from mDeviceEntities. In normal mode the current tab picks
     * end or physical devices, and a non-All chip narrows them by type. In search mode tabs and
     * chips are ignored: an empty query shows nothing, and any other query keeps devices whose
     * name contains it, ignoring case. It then restores each item's check state from mIds, sorts
     * by name, and updates the header, the Done button and select-all.
     */
    fun handleResponse() {
        // With no devices at all, only the "no device yet" view is shown; the tab counts and
        // header keep their old values.
        if (mDeviceEntities.isEmpty()) {
            mNoDeviceYet?.setVisibility(View.VISIBLE)
            return
        }
        mNoDeviceYet?.setVisibility(View.GONE)
        val searchString =
            requireView().findViewById<SearchEditText>(R.id.searchView)?.text?.toString()?.trim()
                ?.toString() ?: ""
        // The master list itself is narrowed to the area here, so every render works on the result
        // of the previous one.
        mDeviceEntities = getDeviceAddValid(mDeviceEntities, mAreaToken ?: "")
        var deviceEntities: List<DeviceEntity>
        deviceEntities =
            if (mTabMode == MODE_END_DEVICE) getEndDevice(mDeviceEntities) else getPhysicalDevice(
                mDeviceEntities
            )
        // Tab labels count the whole narrowed list, not the filtered view.
        loadNumberDeviceTab()
        // In search mode the starting list is empty for an empty query and the whole master list
        // otherwise; the else branch below then applies the name filter.
        if (searchModeEnable) deviceEntities = if (searchString.isEmpty()) ArrayList() else mDeviceEntities
        if (mTypeDevice != DeviceNameType.All && !searchModeEnable) {
            // With a query outside search mode, the name filter runs on the full master list and
            // replaces the tab result before the type filter applies.
            if (!TextUtils.isEmpty(searchString)) {
                deviceEntities = Stream.of(mDeviceEntities)
                    .filter { it.deviceName?.contains(searchString, true) == true }.toList()
            }
            when (mTypeDevice) {
                DeviceNameType.Televison ->                     //Television
                    deviceEntities = getTelevisionDevices(deviceEntities)
                DeviceNameType.Sensor ->                     //Sensor
                    deviceEntities = getSensorDevices(deviceEntities)
                DeviceNameType.Curtain ->                     //Curtain
                    deviceEntities = getCurtainDevices(deviceEntities)
                DeviceNameType.Switch ->                     //Switch
                    deviceEntities = getSwitchDevices(deviceEntities)
                DeviceNameType.Lamp ->                     //Lamp
                    deviceEntities = getLampDevices(deviceEntities)
                DeviceNameType.AirConditioner -> deviceEntities =
                    getAirConditionerDevices(deviceEntities)
                DeviceNameType.Other -> deviceEntities =
                    getSceneOtherDevices(deviceEntities)
                else -> {
                }
            }
        } else {
            if (!TextUtils.isEmpty(searchString)) {
                deviceEntities =
                    Stream.of(mDeviceEntities).filter { it.deviceName?.contains(searchString, true) == true }
                        .toList()
            }
        }
        // Stops here if the fragment has left its host, before any view lookup.
        if (isDetached || isDestroyed) return
        if (deviceEntities.size <= 0) {
            // An empty result also empties the adapter; a non-empty one replaces the adapter's
            // data further down.
            mConfigDeviceAdapter!!.clearAllData()
            showMsgNoDevice(true, searchString)
        } else {
            showMsgNoDevice(false, searchString)
        }
        val mIds: List<String>? = mIds
        // Check marks come from mIds on each render, so the selection survives filtering and
        // searching.
        for (deviceEntity in deviceEntities) {
            deviceEntity.isChoose = mIds?.contains(deviceEntity.deviceToken) ?: false
        }
        deviceEntities = sortListDeviceByName(deviceEntities)
        // Done is hidden while the visible list is empty.
        requireView().findViewById<AppCompatButton>(R.id.btn_done)?.setVisibility(if (deviceEntities.size > 0) View.VISIBLE else View.GONE)
        mConfigDeviceAdapter?.addDatas(deviceEntities)
        mEventCheckChange = HandleEventCheckChange()
        mEventCheckChange!!.execute(mConfigDeviceAdapter?.data ?: emptyList())
        // From now on the Done button may post the selection.
        isLoaded = true
        // The normal-mode header shows the count and a type word; for example, 2 lamps give "2 "
        // plus the lowercased lamp string.
        if (!searchModeEnable) {
            requireView().findViewById<TextView>(R.id.txt_device)?.text =
                deviceEntities.size.toString() + " " + getNameTypeDevice(
                    mTypeDevice,
                    deviceEntities.size
                )
            requireView().findViewById<TextView>(R.id.device_room)?.visibility =
                View.GONE
        } else {
            // The search header fills search_found with the count and the devices word. It is
            // colored from the trimmed length of the template filled with empty arguments to one
            // before the end of the text.
            val found =
                resources.getString(
                    R.string.search_found,
                    deviceEntities.size.toString() + " " + getString(R.string.devices),
                    ""
                )
            requireView().findViewById<TextView>(R.id.device_room)?.visibility =
                View.GONE
            setTextColorSpan(
                requireView().findViewById<TextView>(R.id.txt_device),
                found,
                resources.getString(
                    R.string.search_found, "", ""
                ).trim().length,
                found.length - 1,
                resources.getColor(R.color.colorPrimary)
            )
        }
        // Select-all is recomputed against what the adapter now holds.
        updateNumChoose()
    }


    /**
     * Sets every empty-state view from three inputs: isShow (nothing to list), search mode, and
     * whether the master list is empty. In search mode with a query that matches nothing while
     * devices exist, the list and type rows hide, the not-found image shows, and no_data_yet reads
     * no_device_found. With an empty query the search image shows and the text asks for keywords.
     */
    private fun showMsgNoDevice(isShow: Boolean, searchString: String) {
        requireView().findViewById<LinearLayout>(R.id.layout_no_data)?.setVisibility(if (isShow) View.VISIBLE else View.GONE)
        requireView().findViewById<View>(R.id.layout_device)?.setVisibility(if (isShow and (mDeviceEntities.isEmpty() || searchModeEnable)) View.GONE else View.VISIBLE)
        requireView().findViewById<LinearLayout>(R.id.ln_add_device)?.setVisibility(if (!mDeviceEntities.isEmpty() && (!isShow || searchModeEnable)) View.GONE else View.VISIBLE)
        requireView().findViewById<View>(R.id.layout_type)?.setVisibility(if (!mDeviceEntities.isEmpty() && !searchModeEnable) View.VISIBLE else View.GONE)
        requireView().findViewById<TabLayout>(R.id.tab_type_device)?.setVisibility(if (!mDeviceEntities.isEmpty() && !searchModeEnable) View.VISIBLE else View.GONE)
        requireView().findViewById<ImageView>(R.id.img_search)?.setVisibility(if (searchModeEnable && searchString.isEmpty()) if (mDeviceEntities.isEmpty()) View.GONE else View.VISIBLE else View.GONE)
        requireView().findViewById<RelativeLayout>(R.id.outer)?.setVisibility(if (isShow) View.GONE else View.VISIBLE)
        requireView().findViewById<ImageView>(R.id.img_no_data_found)?.setVisibility(if (searchModeEnable && searchString.isNotEmpty()) if (mDeviceEntities.isEmpty()) View.GONE else View.VISIBLE else View.GONE)
        requireView().findViewById<TextView>(R.id.no_data_yet)
            ?.setVisibility(if (!mDeviceEntities.isEmpty() && searchModeEnable) View.VISIBLE else View.GONE)
        requireView().findViewById<TextView>(R.id.no_data_yet)?.setText(
            if (searchModeEnable && searchString.isNotEmpty())
                if (!mDeviceEntities.isEmpty()) resources.getText(R.string.no_device_found)
                else resources.getText(R.string.please_enter_search_keywords)
            else
                resources.getText(R.string.please_enter_search_keywords)
        )
    }

    private fun updateNumDeviceChoose(isAdd: Boolean) {
        updateNumChoose()
    }

    /**
     * Defers the select-all update to a coroutine that starts once the lifecycle is at least
     * CREATED.
     */
    private fun updateNumChoose() {
        lifecycleScope.launchWhenCreated {
            setCheckBoxValue()
        }
    }

    /**
     * The whole select-all row toggles the box, then applies the new state to the devices of the
     * current tab and chip, without the search text. It adds tokens that are not yet in mIds, or
     * removes them.
     */
    private fun initSelectAllView() {
        val rlChooseAll: View = requireView().findViewById(R.id.rl_choose_all)
        rlChooseAll.visibility = View.VISIBLE
        requireView().findViewById<RelativeLayout>(R.id.outer)
            .setOnClickListener(object : View.OnClickListener {

                override fun onClick(v: View?) {
                    requireView().findViewById<CheckBox>(R.id.choose_all).isChecked =
                        requireView().findViewById<CheckBox>(R.id.choose_all).isChecked.not()
                    val ckChooseAll = requireView().findViewById<CheckBox>(R.id.choose_all).isChecked
                    var deviceEntities: List<DeviceEntity>
                    deviceEntities =
                        if (mTabMode == MODE_END_DEVICE) getEndDevice(mDeviceEntities) else getPhysicalDevice(
                            mDeviceEntities
                        )
                    if (mTypeDevice != DeviceNameType.All) {
                        when (mTypeDevice) {
                            DeviceNameType.Televison ->                                 //Television
                                deviceEntities =
                                    getTelevisionDevices(deviceEntities as MutableList<DeviceEntity>)
                            DeviceNameType.Sensor ->                                 //Sensor
                                deviceEntities =
                                    getSensorDevices(deviceEntities as MutableList<DeviceEntity>)
                            DeviceNameType.Curtain ->                                 //Curtain
                                deviceEntities =
                                    getCurtainDevices(deviceEntities as MutableList<DeviceEntity>)
                            DeviceNameType.Switch ->                                 //Switch
                                deviceEntities =
                                    getSwitchDevices(deviceEntities as MutableList<DeviceEntity>)
                            DeviceNameType.Lamp ->                                 //Lamp
                                deviceEntities =
                                    getLampDevices(deviceEntities as MutableList<DeviceEntity>)
                            DeviceNameType.AirConditioner -> deviceEntities =
                                getAirConditionerDevices(deviceEntities as MutableList<DeviceEntity>)
                            DeviceNameType.Other -> deviceEntities =
                                getSceneOtherDevices(deviceEntities as MutableList<DeviceEntity>)
                            else -> {
                            }
                        }
                    }
                    // Adding checks contains first, so repeated select-all taps do not duplicate
                    // tokens.
                    if (ckChooseAll) {
                        for (item in deviceEntities) {
                            if (item != null) {
                                item.isChoose = true
                                if (mIds != null && !mIds!!.contains(item.deviceToken))
                                    mIds?.add(item.deviceToken)
                            }
                        }
                    } else {
                        for (item in deviceEntities) {
                            if (item != null) {
                                mIds?.remove(item.deviceToken)
                                item.isChoose = false
                            }
                        }
                    }
                    // Select-all is recomputed and the rows redrawn.
                    updateNumChoose()
                    mConfigDeviceAdapter?.notifyDataSetChanged()
                }
            })
    }

    /**
     * Hides select-all, the chips and the tabs, shows Cancel, and re-renders; with the field still
     * empty, the list starts empty.
     */
    private fun enableSearchMode() {
        searchModeEnable = true
        requireView().findViewById<RelativeLayout>(R.id.rl_choose_all)?.setVisibility(View.GONE)
        requireView().findViewById<View>(R.id.layout_type)?.setVisibility(View.GONE)
        requireView().findViewById<TabLayout>(R.id.tab_type_device)?.setVisibility(View.GONE)
        requireView().findViewById<TextView>(R.id.txt_cancel_search)?.setVisibility(View.VISIBLE)
        handleResponse()
    }

    /**
     * Does nothing once the fragment is detached. Clearing the text fires the watcher, which
     * renders once; the final call renders again with the normal filters.
     */
    private fun disableSearchMode() {
        if (!isAdded) return
        searchModeEnable = false
        requireView().findViewById<RelativeLayout>(R.id.rl_choose_all)?.setVisibility(View.VISIBLE)
        AppUtils.hideSoftKeyboard(requireActivity() as Activity)
        requireView().findViewById<SearchEditText>(R.id.searchView)?.setText("")
        requireView().findViewById<SearchEditText>(R.id.searchView)?.clearFocus()
        requireView().findViewById<View>(R.id.layout_type)?.setVisibility(View.VISIBLE)
        requireView().findViewById<TabLayout>(R.id.tab_type_device)
            ?.setVisibility(View.VISIBLE)
        requireView().findViewById<TextView>(R.id.txt_cancel_search)?.setVisibility(View.GONE)
        handleResponse()
    }

    /**
     * Puts counts in the tab labels; for example, 3 end devices and 2 physical devices give the
     * end label plus " (3)" and the physical label plus " (2)". Null entries are left out of the
     * counts.
     */
    private fun loadNumberDeviceTab() {
        val endDevice = getEndDevice(mDeviceEntities as MutableList<DeviceEntity>)
        val physicalDevice = getPhysicalDevice(mDeviceEntities)
        val realDevices = Stream.of(endDevice)
            .filter { it != null }.toList()
        val sceneDevices =
            Stream.of(physicalDevice).filter { it != null }.toList()
        val realDevicesSize = realDevices?.size ?: 0
        val sceneDevicesSize = sceneDevices?.size?:0
        tabHome.text = getString(R.string.end_device) + " (" + realDevicesSize + ")"
        tabSmart.text =
            getString(R.string.physical_device) + " (" + sceneDevicesSize + ")"
    }

    /**
     * Type word for the header, lowercased in the default locale. All, Other and any unlisted type
     * choose between device (more than one item) and device_title (zero or one), so 1 gives
     * device_title and 2 gives device. The named types always use their own string.
     */
    private fun getNameTypeDevice(type: DeviceNameType, sizeItem: Int): String {
        if (type == DeviceNameType.All || type == DeviceNameType.Other) return (if (sizeItem > 1) resources.getString(
            R.string.device
        ) else resources.getString(R.string.device_title)).lowercase(Locale.getDefault())
        else if (type == DeviceNameType.Televison) return resources.getString(R.string.television).lowercase(Locale.getDefault())
        else if (type == DeviceNameType.AirConditioner) return resources.getString(R.string.air_conditioner_title).lowercase(Locale.getDefault())
        else if (type == DeviceNameType.Lamp) return resources.getString(R.string.lamp).lowercase(Locale.getDefault())
        else if (type == DeviceNameType.Curtain) return resources.getString(R.string.curtain).lowercase(Locale.getDefault())
        else if (type == DeviceNameType.Switch) return resources.getString(R.string.switch_label).lowercase(Locale.getDefault())
        else if (type == DeviceNameType.Sensor) return resources.getString(R.string.sensor).lowercase(Locale.getDefault())
        return (if (sizeItem > 1) resources.getString(R.string.device) else resources.getString(R.string.device_title)).lowercase(Locale.getDefault())
    }

    /**
     * Ticks select-all only when mIds is non-empty and every token in the adapter's current data
     * is in mIds. For example, 4 rows with 4 chosen ticks it, and 3 of 4 clears it; chosen tokens
     * outside the visible rows do not matter.
     */
    fun setCheckBoxValue() {
        if (null != mIds) {
            val mList = mConfigDeviceAdapter?.data ?: ArrayList()
            val sizeSceneDevice = mList.size
            val sizeChoose = mList.filter { mIds!!.contains(it.deviceToken) }.toList().size
            val check = (null != mIds && mIds!!.isNotEmpty() && sizeChoose == sizeSceneDevice)
            (requireView().findViewById(R.id.choose_all) as CheckBox?)?.isChecked = check
            LogUtils.e("setCheckBoxValue   " + check + "      " + sizeChoose + "       " + sizeSceneDevice)
        } else {
            (requireView().findViewById(R.id.choose_all) as CheckBox?)?.isChecked = false
        }
    }

    companion object {
        private const val AREA_TOKEN: String = "area_token"
        private const val IDS_CHOSEN = "ids_chosen"
        private const val API_NAME_GET_LIST_DEVICE = "GetListDevice"

        private const val MODE_END_DEVICE = 1
        private const val MODE_PHYSICAL_DEVICE = 2

        /**
         * Copies the ids into the argument bundle; a null list is stored as null, which
         * onCreateView turns into an empty list.
         */
        fun newInstance(ids: List<String?>?, areaToken: String?): DeviceModeFragment {
            val fragment = DeviceModeFragment()
            val bundle = Bundle()
            bundle.putStringArrayList(
                IDS_CHOSEN,
                if (ids != null) ArrayList(ids) else null
            )
            bundle.putString(AREA_TOKEN, areaToken)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * AsyncTask bound to this fragment that classifies a device list by how many entries are
     * marked chosen.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class HandleEventCheckChange : AsyncTask<List<DeviceEntity>?, Void, StateItemCheck?>() {
        /**
         * An absent or empty list gives NoChange. Otherwise 0 chosen gives NothingCheck, all
         * chosen gives AllCheck, and a partial count such as 2 of 5 gives NoChange.
         */
        override fun doInBackground(vararg args: List<DeviceEntity>?): StateItemCheck? {
            val items: List<DeviceEntity> = args[0] ?: return StateItemCheck.NoChange
            if (items.isEmpty()) return StateItemCheck.NoChange
            val mSizeCheck = items.filter { deviceEntity -> deviceEntity.isChoose }.toMutableList().size
            if (mSizeCheck > 0 && mSizeCheck < items.size)
                return StateItemCheck.NoChange
            return if (mSizeCheck == 0)
                StateItemCheck.NothingCheck
            else
                StateItemCheck.AllCheck
        }

        override fun onPostExecute(check: StateItemCheck?) {
            if (!isDestroyed) {
                if (mConfigDeviceAdapter == null)
                    return
            }
        }

    }

    private suspend fun getValidDevice() {
        coroutineScope {
            withContext(Dispatchers.IO) {
                val deviceEntities = ArrayList(mDeviceEntities)
                val validDevices = ArrayList<DeviceEntity>()
                // Devices that can act as master for other devices
                val validMasterToken = deviceEntities
                    .filter {
                        it.getDeviceTypeToken() == ThingType.VinsmartSwitch1.getType() ||
                                it.getDeviceTypeToken() == ThingType.VinsmartSwitch2.getType() ||
                                it.getDeviceTypeToken() == ThingType.VinsmartSwitch2OneWire.getType() ||
                                it.getDeviceTypeToken() == ThingType.VinsmartSwitch1OneWire.getType() ||
                                it.getDeviceTypeToken() == ThingType.VinsmartSwitch3.getType() ||
                                it.getDeviceTypeToken() == ThingType.VinsmartSwitch4.getType() ||
                                it.getDeviceTypeToken() == ThingType.IrController2.getType() ||
                                it.getDeviceTypeToken() == ThingType.SmartPlug.getType() ||
                                it.getDeviceTypeToken() == ThingType.VsmartPlug.getType()
                    }
                    .toMutableList()
                for (deviceEntity in deviceEntities) {
                    var token = deviceEntity.getDeviceTypeToken()
                    if (token == null) {
                        token = ""
                    }
                    if (token.isNotEmpty() && DeviceUtils.isValidSceneDevice(token) && DeviceUtils.isHasMasterDevice(
                            deviceEntity,
                            validMasterToken
                        )
                    ) {
                        validDevices.add(deviceEntity)
                    }
                }
                // IR devices are kept only when they are air conditioners
                mDeviceEntities = validDevices.filter {
                    if (it.getDeviceTypeToken().equals(ThingType.IrDevice.getType())) {
                        return@filter LearnType.AirConditioner.getType() == it.getConfigurationGatewayClass()
                                ?.getIr_type()
                    }
                    return@filter true
                }
                    .toMutableList()
            }
            withContext(Dispatchers.Main) {
                swipeLayout?.isRefreshing = false
                handleResponse()
            }
        }
    }
}
