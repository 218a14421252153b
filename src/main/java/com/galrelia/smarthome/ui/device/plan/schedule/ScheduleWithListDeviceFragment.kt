/*
 * Shows and edits the schedules of one device, with a horizontal list of devices or channels above
 * a pager that holds one schedule page per entry. When the home device list arrives, the device
 * list is built once, the pager and list reset to the first entry, and the schedule LiveData for
 * that entry's channel is observed. Picking another entry swaps that observation. Adding opens a
 * detail fragment, while toggling or deleting sends a command, keeps the returned transaction code
 * and waits behind a dialog until a matching MQTT schedule status closes it with a result message.
 */
package com.galrelia.smarthome.ui.device.plan.schedule

import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.device.IconDeviceTypeService
import com.galrelia.smarthome.service.device.IrDeviceTypeService
import com.galrelia.smarthome.service.device.plan.OnPlanDeviceListener
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.plan.PlanData
import com.galrelia.smarthome.service.model.device.plan.PlanValueEntity
import com.galrelia.smarthome.service.model.device.plan.PlanValueFactory
import com.galrelia.smarthome.service.model.device.plan.mqtt.PlanMqttStatusEntity
import com.galrelia.smarthome.service.model.device.plan.schedule.ScheduleDataConfig
import com.galrelia.smarthome.service.model.device.plan.schedule.ScheduleEntity
import com.galrelia.smarthome.service.model.device.plan.schedule.ScheduleObject
import com.galrelia.smarthome.service.model.device.plan.schedule.ValueScheduleEntity
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.ui.dashboard.NonSwipeableViewPager
import com.galrelia.smarthome.ui.device.plan.BasePlanFragment
import com.galrelia.smarthome.ui.device.plan.PlanFragment
import com.galrelia.smarthome.ui.device.plan.adapter.pager.ScheduleWithListDevicePagerAdapter
import com.galrelia.smarthome.ui.device.plan.adapter.recycler.DeviceRecyclerAdapter
import com.galrelia.smarthome.ui.device.plan.adapter.recycler.ItemClickListener
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.SingletonAlertDialog
import com.galrelia.smarthome.utils.searching.DeviceEntitySearchUtil
import com.mukesh.R as MukeshR
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference

class ScheduleWithListDeviceFragment : BasePlanFragment(), View.OnClickListener,
    BasePlanFragment.OnFragmentVisible {
    private var vPagerAdapter: ScheduleWithListDevicePagerAdapter? = null
    private var recyclerAdapter: DeviceRecyclerAdapter? = null
    private var liveSchedule: LiveData<List<ScheduleEntity>>? = null
    private var observer: Observer<List<ScheduleEntity>>? = null
    /**
     * Passed to the recycler adapter when it is built and checked when the device list is built,
     * so setTypeUi must run before the view is created.
     */
    private var typeUi: PlanFragment.TYPE_UI = PlanFragment.TYPE_UI.FRAGMENT_TYPE_SWITCH
    /**
     * This strong reference keeps the first detail fragment alive, so the weak reference below
     * stays filled while this fragment exists.
     */
    private val scheduleDetailInstance = ScheduleDetailFragment()
    private var scheduleDetail = WeakReference(scheduleDetailInstance)
    /**
     * Channel identifiers, one per pager page; the page index picks the channel used for
     * observing, titling and new schedules.
     */
    private val lstSwitch = mutableListOf<String>()
    private val gson = Gson()
    /**
     * Transaction code returned by the last update or delete request; an empty string means no
     * command is awaiting its MQTT result.
     */
    private var trans_code = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no device the topic is subscribed with an empty token.
        val token = mDevice?.deviceToken ?: ""
        initAndSubscribeTopic(token)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_schedule_with_list_device, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val btnAddNew = requireView().findViewById<Button>(R.id.btn_addnew)
        btnAddNew.setOnClickListener(this)
        initRecycler()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Each emission of the home device list goes to getRealDevice, which acts only on the
        // first one.
        vModel?.getListDeviceInHome(requireContext())?.observe(
            viewLifecycleOwner, {
                getRealDevice(it)
            }
        )
    }

    override fun onDeviceOtherDisplayValue(info: MqttMsgInfo?) {
        super.onDeviceOtherDisplayValue(info)
        LogUtils.e("PLAN MQTT: thing_token: ${info?.thing_token}  --  ${mDevice?.deviceToken}")

        // Status messages for other things are ignored.
        if (info?.thing_token == mDevice?.deviceToken) {
            info?.valuesHash?.run {
                var now: PlanMqttStatusEntity? = null
                // Only the first schedule status entry is taken
                for (key in keys) {
                    if (!key.contains("schedule_status")) {
                        continue
                    }
                    // Gson returns null for empty input, so a missing value leaves now null and
                    // nothing is handled.
                    now =
                        gson.fromJson(
                            get(key.toString()) ?: "",
                            PlanMqttStatusEntity::class.java
                        )
                    break
                }

                // A parsed status with a null or empty status string is dropped.
                if ((now?.status?.length ?: 0) > 0) {
                    handleMQTTData(now!!)
                }

            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        vModel?.clearLiveData()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_addnew -> {
                handleAddButtonClick()
            }
        }
    }

    override fun onVisibleChange(visible: Boolean) {
        if (!visible) {
            // LAST_CLICK_BLOCK debounces refreshes: a second hide within 300 ms of the last
            // accepted one is ignored, e.g. a hide 250 ms later returns here.
            val elapsedRealtime: Long = SystemClock.elapsedRealtime() - LAST_CLICK_BLOCK
            if (elapsedRealtime < 300) return

            LAST_CLICK_BLOCK = SystemClock.elapsedRealtime()
            // The reload runs after a 200 ms pause off the main thread and only if the fragment is
            // still added, so a detached fragment does not touch its views.
            launch {
                withContext(Dispatchers.IO) {
                    Thread.sleep(200)
                    if (isAdded) {
                        withContext(Dispatchers.Main) {
                            updateScheduleData(true)
                        }
                    }
                }
            }
        }
    }


    fun setTypeUi(type: PlanFragment.TYPE_UI) {
        typeUi = type
    }

    fun setListSwitch(lst: List<String>) {
        // Appends without clearing, so calling it twice doubles the channels; it must run before
        // the home device list arrives to affect the pages.
        lstSwitch.addAll(lst)
    }

    private fun initRecycler() {
        val adapter = DeviceRecyclerAdapter(requireContext(), lstDevice, typeUi,
            object : ItemClickListener {
                override fun onItemClick(pos: Int) {
                    recyclerAdapter!!.setSelectPosition(pos)
                    // Scrolls to a neighbour of the tapped item: tapping 0 scrolls to 1, tapping 3
                    // scrolls to 2.
                    requireView().findViewById<RecyclerView>(R.id.recycler_device).smoothScrollToPosition(
                        if (pos == 0) pos + 1 else pos - 1
                    )
                    val vPager = requireView().findViewById<NonSwipeableViewPager>(R.id.schedule_viewpager)
                    // The pager page follows the tapped index, and the schedule observation is
                    // then moved to that page's channel.
                    vPager.currentItem = pos
                    registerScheduleData()
                }

                override fun onLongItemClick(pos: Int) {

                }

                override fun onViewItemClick(pos: Int, v: View) {

                }
            })
        recyclerAdapter = adapter
        val llm = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.recycler_device)?.layoutManager =
            llm
        requireView().findViewById<RecyclerView>(R.id.recycler_device)?.adapter = adapter
        // The adapter receives the infrared and icon type lists and the channel list after it is
        // attached.
        adapter.addListDeviceTypes(IrDeviceTypeService.infraredDeviceTypeList)
        adapter.addIconDeviceTypes(IconDeviceTypeService.iconDeviceTypeList)
        adapter.setListSwitch(lstSwitch)
    }


    private fun getRealDevice(lst: List<DeviceEntity>) {
        // The list is built only while empty, so later emissions of the home device list leave
        // pages unchanged.
        if (lstDevice.isEmpty()) {
            lstDevice.clear()
            // In switch mode the devices come from the search utility by channel; otherwise the
            // main device is repeated once per channel, e.g. three channels give three copies.
            if (typeUi == PlanFragment.TYPE_UI.FRAGMENT_TYPE_SWITCH) {
                lstDevice.addAll(
                    DeviceEntitySearchUtil.getInstance()
                        .getListDeviceFromSwitch(lstSwitch, mDevice!!, lst)
                )
            } else {
                lstSwitch.forEach { _ ->
                    lstDevice.add(mDevice!!)
                }
            }
            // Pager, list selection and observation are set up in this order because
            // registerScheduleData reads the pager's current item.
            initViewPager()
            notifyViewPagerData()
            notifyRecyclerData()
            registerScheduleData()
        }
    }

    private fun registerScheduleData() {
        LogUtils.e("registerScheduleData: ${gson.toJson(lstSwitch)}")
        val size = lstSwitch.size
        val vPager = requireView().findViewById<NonSwipeableViewPager>(R.id.schedule_viewpager)
        // Channel of the current page, or an empty string when the page index is past the channel
        // list, e.g. channels ["a","b"] with page 2 give "".
        val channel =
            if ((size > vPager.currentItem)) lstSwitch[vPager.currentItem] else ""

        // Drops the previous observer first, so only one page's LiveData feeds the pages at a
        // time.
        unRegisterScheduleData()
        // The channel is captured here, so the observer keeps passing it even if the page later
        // changes without re-registering.
        observer = Observer { list ->
            updateDataFragmentByIndex(list, channel)
            displayTitle()
        }
        liveSchedule =
            vModel?.registerScheduleData(mDevice?.deviceToken ?: "", channel)
        liveSchedule?.observe(
            viewLifecycleOwner,
            observer!!
        )

        // A non-forced fetch follows, so its results reach the observer just attached.
        updateScheduleData(false)
    }

    private fun unRegisterScheduleData() {
        // On the first call liveSchedule is null, so the safe call skips the argument and the null
        // observer is never unwrapped.
        liveSchedule?.removeObserver(observer!!)
    }

    internal fun updateScheduleData(forceUpdate: Boolean = true) {
        if (needIgnoreReceiveDataFromMQTT()) return

        if (!isAdded) return

        if (lstDevice.isEmpty()) return
        // The fetch flag is true when forced; otherwise it follows isConnectedInternet().
        // Completion only refreshes the title and errors are ignored, since new data arrives
        // through the observed LiveData.
        vModel?.getAllDeviceSchedules(requireActivity(), mDevice?.deviceToken ?: "",
            if (forceUpdate) forceUpdate else isConnectedInternet(),
            object : OnPlanDeviceListener<ScheduleDataConfig> {
                override fun onCompleted(value: PlanData<ScheduleDataConfig>) {
                    displayTitle()
                }

                override fun onError(nameApi: String, message: String) {

                }
            })
    }

    private fun initViewPager() {
        vPagerAdapter = ScheduleWithListDevicePagerAdapter(childFragmentManager, manager!!,
            lstDevice, mDevice!!,
            object : ScheduleListOnlyFragment.OnChildFragmentRefresh {
                // A child refresh reloads schedules and restarts the MQTT connection.
                override fun onRefresh() {
                    updateScheduleData()
                    callRestartMQTT()
                }
            },
            object : ScheduleListOnlyFragment.OnChildFragmentUpdateData {
                override fun onUpdate(value: ValueScheduleEntity) {
                    // Toggle requests share the 300 ms debounce with visibility refreshes, then
                    // wait 100 ms off the main thread before sending if still added.
                    val elapsedRealtime: Long = SystemClock.elapsedRealtime() - LAST_CLICK_BLOCK
                    if (elapsedRealtime < 300) return

                    LAST_CLICK_BLOCK = SystemClock.elapsedRealtime()
                    launch {
                        withContext(Dispatchers.IO) {
                            Thread.sleep(100)
                            if (isAdded) {
                                withContext(Dispatchers.Main) {
                                    updateScheduleConfig(value)
                                }
                            }
                        }
                    }
                }
            },
            object : ScheduleListOnlyFragment.OnChildFragmentViewClick{
                override fun onViewCLick(v: View, data: Any?) {
                    when (v.id) {
                        R.id.tvAdd -> {
                            handleAddButtonClick()
                        }
                        R.id.tvDelete -> {
                            val confirmDlg = ChooseDialog.newInstance(
                                getString(R.string.notification),
                                getString(R.string.confirm_delete_schedule)
                            )

                            confirmDlg?.setOnConfirmListener(object :
                                ChooseDialog.OnConfirmListener {
                                override fun onConfirmed() {
                                    // data is the index of the schedule in the current page's
                                    // list.
                                    deleteScheduleConfig(data as Int)
                                }

                                override fun onCancel() {
                                    confirmDlg?.dismiss()
                                }
                            })
                            confirmDlg?.show(childFragmentManager, "")
                        }
                    }
                }
            })
        val vPager = requireView().findViewById<NonSwipeableViewPager>(R.id.schedule_viewpager)
        vPager.adapter = vPagerAdapter
        // Keeps up to three pages on each side alive, so nearby page fragments stay available to
        // getFragmentByPosition.
        vPager.offscreenPageLimit = 3
    }

    private fun notifyRecyclerData() {
        // Both the list selection and the pager are reset to the first entry, matching the page
        // index used by registerScheduleData.
        recyclerAdapter!!.setSelectPosition(0)
        recyclerAdapter!!.notifyDataSetChanged()
    }

    private fun notifyViewPagerData() {
        vPagerAdapter!!.notifyDataSetChanged()
        requireView().findViewById<NonSwipeableViewPager>(R.id.schedule_viewpager).currentItem = 0
    }

    private fun initScheduleDetailFragment(): Boolean {
        // The free schedule id and the count below both come from the page currently shown.
        val idx = getFreeId()
        // Opening is allowed only below 16 schedules on the current page; otherwise the limit
        // dialog is shown and false returned.
        if (disableAddSchedulewhenReactToLimit(getSizeData())) {
            // A fresh detail fragment is made if the weak reference is ever empty.
            if (scheduleDetail.get() == null) {
                scheduleDetail = WeakReference(ScheduleDetailFragment())
            }

            // Returns false when the detail fragment is already shown, so a second tap cannot add
            // it twice.
            if (scheduleDetail.get() != null && scheduleDetail.get()!!.isAdded) return false

            // Registering this fragment as listener makes hiding the detail trigger
            // onVisibleChange and a schedule reload.
            scheduleDetail.get()?.setOnVisibleChangeListener(this)
            scheduleDetail.get()?.setDeviceData(mDevice)
            scheduleDetail.get()?.setScheduleId(idx)
            scheduleDetail.get()?.setCurrentListSchedule(getCurrentFragmentVisibleOnViewPager()?.currentData ?: emptyList())

            // Setting title
            val size = lstDevice.size
            val vPager = requireView().findViewById<NonSwipeableViewPager>(R.id.schedule_viewpager)
            // Curtain devices get a suffix with the one-based page number, e.g. page index 1 gives
            // the device name, " - ", the curtain string and 2. A page device without a name, or
            // an index past the list, falls back to the main device's name.
            if ((size > vPager.currentItem)) {
                // title
                lstDevice[vPager.currentItem].deviceName?.let { title ->
                    scheduleDetail.get()?.setTitle(
                        "$title" + (
                                if (isCurtainDevice(lstDevice[vPager.currentItem])) " - ${getString(
                                    R.string.curtain
                                )} ${vPager.currentItem + 1}" else ""
                                )
                    )
                }
                    ?: run {
                        scheduleDetail.get()?.setTitle(
                            if (isCurtainDevice(mDevice)) "${mDevice?.deviceName} - ${getString(R.string.curtain)} ${vPager.currentItem + 1}"
                            else mDevice?.deviceName ?: ""
                        )
                    }
            } else {
                scheduleDetail.get()?.setTitle(
                    if (isCurtainDevice(mDevice)) "${mDevice?.deviceName} - ${getString(R.string.curtain)} ${vPager.currentItem + 1}"
                    else mDevice?.deviceName ?: ""
                )
            }

            // Setting channel
            LogUtils.e("initScheduleDetailFragment   ${gson.toJson(lstSwitch)}")
            // The new schedule gets the current page's channel, or an empty string when there is
            // none.
            if (lstSwitch.isNotEmpty() && (lstSwitch.size > vPager.currentItem)) {
                scheduleDetail.get()?.setChannel(lstSwitch[vPager.currentItem])
            } else {
                scheduleDetail.get()?.setChannel("")
            }

            return true
        } else {
            showDialogLimitSchedule()
            return false
        }
    }

    private fun displayTitle() {
        var deviceName = mDevice?.deviceName ?: ""
        // Names over 20 characters become their first 15 plus "...", e.g. a 25-character name
        // shows as 18 characters; names of 16 to 20 characters stay whole.
        if (deviceName.length > 20) {
            deviceName = deviceName.substring(0, 15) + "..."
        }
        requireView().findViewById<TextView>(R.id.txt_count_device_item)?.text = deviceName

        // The count shown is that of the current page only, appended in parentheses to the
        // schedule string.
        val numItem = getSizeData()
        requireView().findViewById<TextView>(R.id.txt_count_schedule)?.text =
            requireContext().resources.getString(R.string.schedule) + "(${numItem})"
    }

    internal fun updateScheduleConfig(values: ValueScheduleEntity) {
        if (!isAdded) return

        // The id travels separately to the request, so it and the device token are cleared inside
        // the payload; this changes the passed object itself.
        val id = values.command!!.schedule!!.schedule_id
        values.command!!.schedule!!.schedule_id = null
        values.command!!.schedule!!.device_token = null

        displayWaitingDialog()

        vModel?.activeInActiveSchedule(requireActivity(),
            id!!,
            values, mDevice,
            object : ApiResponseListener<BaseResponse<Any>> {
                // Success does not close the dialog; it stores the transaction code so
                // handleMQTTData or the dialog timeout closes it later.
                override fun success(strApiName: String?, response: BaseResponse<Any>?) {
                    trans_code = response?.data as String
                }

                override fun error(strApiName: String?, error: String?) {
                    // Request errors reload schedules so a toggled switch shows the stored state
                    // again.
                    updateScheduleData(false)
                    dismissProcessDialog()
                }

                override fun failure(strApiName: String?, message: String?) {
                    updateScheduleData(false)
                    dismissProcessDialog()
                }
            })
    }

    private fun getFreeId(): Int {
        var id = 0
        val size = lstDevice.size
        val vPager = requireView().findViewById<NonSwipeableViewPager>(R.id.schedule_viewpager)
        // Returns 0 when the page index is past the device list or no page fragment is found.
        if ((size > (vPager?.currentItem ?: 0))) {
            id = vPagerAdapter?.getFragmentByPosition((vPager?.currentItem ?: 0))?.freeId ?: 0
        }

        return id
    }

    private fun getSizeData(): Int {
        var numSchedule = 0
        val size = lstDevice.size
        val vPager = requireView().findViewById<NonSwipeableViewPager>(R.id.schedule_viewpager)
        if ((size > (vPager?.currentItem ?: 0))) {
            // Same bounds rule as getFreeId; 0 when no page applies, which always passes the limit
            // check.
            numSchedule = vPagerAdapter?.getFragmentByPosition((vPager?.currentItem ?: 0))?.sizeItem ?: 0
        }

        return numSchedule
    }

    private fun getFullSizeItemOnListFragment(): Int {
        // Needs initViewPager to have run, since the adapter is unwrapped here.
        return vPagerAdapter!!.getList().sumOf { it.freeId }
    }

    private fun getCurrentFragmentVisibleOnViewPager(): ScheduleListOnlyFragment? {
        return vPagerAdapter?.getFragmentByPosition((requireView().findViewById<NonSwipeableViewPager>(R.id.schedule_viewpager)?.currentItem ?: 0))
    }

    private fun updateDataFragmentByIndex(lstData: List<ScheduleEntity>, channel: String) {
        val size = lstDevice.size
        val vPager = requireView().findViewById<NonSwipeableViewPager>(R.id.schedule_viewpager)
        if ((size > (vPager?.currentItem ?: 0))) {
            // Data goes only to the page now shown; other pages keep their earlier lists.
            vPagerAdapter?.getFragmentByPosition((vPager?.currentItem ?: 0))?.displayAllData(lstData, channel)
        }
    }

    internal fun handleAddButtonClick() {
        // Taps closer together than TIME_CLICK to the last accepted one are ignored.
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()
        if (initScheduleDetailFragment()) {
            // Adds the detail fragment into the content container only when it is prepared and not
            // already added.
            if (scheduleDetail.get() != null && !scheduleDetail.get()!!.isAdded) {
                FragmentUtils.addFragment(
                    manager, scheduleDetail.get()!!,
                    MukeshR.id.content, true
                )
            }
        }
    }

    private fun displayWaitingDialog() {
        val msg = context?.resources?.getString(R.string.command_timeout) ?: ""
        // If no result arrives before the timeout, a forced reload shows the actual state.
        showProcessDialogWithCallBack(
            false, true, msgTimeout = msg
        ) { // timeout
            updateScheduleData()
        }
    }

    private fun handleMQTTData(data: PlanMqttStatusEntity) {
        LogUtils.e("handleMQTTData   ${gson.toJson(data)}")
        // Only the status answering this fragment's pending command shows a result; statuses for
        // other codes just trigger the reload below.
        if (trans_code == data.trans_code) {
            LogUtils.e("handleMQTTData same transcode: ${gson.toJson(data)}")
            if (data.isSuccess()) {
                dismissProcessDialog()
                val msg = context?.resources?.getString(R.string.send_command_success) ?: ""
                context?.apply {
                    if (!isAdded) return@apply

                    AppUtils.showAlertMsg(
                        this,
                        getString(R.string.notification),
                        msg,
                        object : SingletonAlertDialog.AlertConfirmListener {
                            override fun onConfirm() {
                            }
                        })
                }
                LogUtils.e("handleMQTTData same transcode with success: ${gson.toJson(data)}")
            } else if (data.isFailed()) {
                dismissProcessDialog()
                val msg = context?.resources?.getString(R.string.send_command_to_device_not_success) ?: ""
                // The error text comes from the status code when planErrorMessage knows it,
                // otherwise a generic failure message.
                showErrorMessage(context, planErrorMessage(data.code) ?: msg)
                LogUtils.e("handleMQTTData same transcode with fail: ${gson.toJson(data)}")
            }
            // The code is cleared on any match, including a status that is neither success nor
            // failure, which leaves the dialog to its timeout.
            clearTransCode()
        }

        // Every schedule status for this device, matched or not, forces a reload.
        updateScheduleData(forceUpdate = true)
    }

    private fun isCurtainDevice(device: DeviceEntity?): Boolean {
        // Three curtain thing types count; all others, and null, return false.
        return device != null &&
                (device.deviceTypeToken == ThingType.Curtain2LayerNew.type
                        || device.deviceTypeToken == ThingType.Curtain1New.type
                        || device.deviceTypeToken == ThingType.Curtain1.type)
    }

    internal fun deleteScheduleConfig(position: Int) {
        val currentSchedule = ScheduleEntity()
        // Works on a copy of the schedule at that index in the current page; with no page or no
        // data an empty entity is used and its id defaults to 0.
        val oldSchedule = getCurrentFragmentVisibleOnViewPager()?.currentData?.get(position) ?: ScheduleEntity()
        currentSchedule.shadowClone(oldSchedule)

        displayWaitingDialog()

        vModel?.deleteScheduleConfig(requireActivity(),
            currentSchedule.schedule_id ?: 0,
            createDeleteCommand(currentSchedule),
            mDevice,
            object : ApiResponseListener<BaseResponse<Any>> {
                override fun success(strApiName: String?, response: BaseResponse<Any>?) {
                    trans_code = response?.data as String
                }

                // Unlike updates, failed deletes only close the dialog and do not reload.
                override fun error(strApiName: String?, error: String?) {
                    dismissProcessDialog()
                }

                override fun failure(strApiName: String?, message: String?) {
                    dismissProcessDialog()
                }
            })
    }

    private fun createDeleteCommand(config: ScheduleEntity): PlanValueEntity {
        // The delete command carries the whole copied schedule with the delete command type.
        val deleteConfig: ValueScheduleEntity = PlanValueFactory.getScheduleValue()
        deleteConfig.command = ScheduleObject()
        deleteConfig.command?.command_type = ScheduleObject.COMMAND_DELETE
        deleteConfig.command?.schedule = config
        return deleteConfig
    }

    private fun clearTransCode() {
        trans_code = ""
    }

    private fun disableAddSchedulewhenReactToLimit(numSchedule: Int): Boolean {
        // Returns true while adding is allowed, e.g. 15 gives true and 16 gives false.
        return numSchedule < 16
    }
}
