/*
 * Shows the schedules of one device as a card list and sends pause, resume and delete commands for
 * them, while adding and editing are handed to a ScheduleDetailFragment. onActivityCreated works
 * out the parent device, the switch channel and the token to use, and subscribes to that token's
 * topic. It then wires an observer on the vModel schedule data, the swipe refresh, the recycler
 * and the long-press menu, in that order. The observer refills lstData in place, and
 * updateScheduleData only asks vModel to reload. A command stores the trans_code returned by the
 * API and keeps a waiting dialog open until an MQTT schedule_status message with the same code
 * arrives or the dialog times out.
 */
package com.galrelia.smarthome.ui.device.plan.schedule

import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiResponseListener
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
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.ui.device.plan.BasePlanFragment
import com.galrelia.smarthome.ui.device.plan.adapter.recycler.ItemClickListener
import com.galrelia.smarthome.ui.device.plan.adapter.recycler.ItemStateChangeListener
import com.galrelia.smarthome.ui.device.plan.adapter.recycler.ScheduleRecyclerAdapter
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.SingletonAlertDialog
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

class ScheduleFragment : BasePlanFragment(), View.OnClickListener, BasePlanFragment.OnFragmentVisible,
    MenuActionSchedule.OnMenuActionSchedule {

    /**
     * The same list instance is handed to the recycler adapter and to the detail fragment, so it
     * is refilled with clear and addAll rather than replaced.
     */
    internal var lstData = mutableListOf<ScheduleEntity>()
    private lateinit var recyclerAdapter: ScheduleRecyclerAdapter
    /**
     * Set by disableAddSchedulewhenReactToLimit once the list holds 16 or more schedules; while
     * true the add button opens the limit dialog instead of the detail screen.
     */
    private var reactToLimit = false
    /**
     * The instance is also held strongly by scheduleDetailInstance, so get() keeps returning it;
     * initScheduleDetailFragment and handleAddButtonClick create a new instance if it is ever null.
     */
    private val scheduleDetailInstance = ScheduleDetailFragment()
    /**
     * Reused for both adding and editing; the init methods reconfigure it with device, channel, id
     * and list before it is shown.
     */
    private var scheduleDetail: WeakReference<ScheduleDetailFragment> = WeakReference(scheduleDetailInstance)
    private var gson = Gson()
    private lateinit var menuActionSchedule: MenuActionSchedule
    /**
     * Switch channels of parentDevice that can carry schedules; indexSwitch picks this device's
     * channel from it for virtual devices.
     */
    private lateinit var listSwitch: List<String>
    private var indexSwitch = 0
    /**
     * Token used to load and observe schedules: the parent's token for a virtual device, the
     * device's own token otherwise.
     */
    private var deviceToken = ""
    private lateinit var parentDevice: DeviceEntity
    /**
     * Transaction code from the last command's API reply; handleMQTTData acts only on a status
     * message carrying the same code, then clears it.
     */
    private var trans_code = ""

    override fun getDarkMode(): Boolean
        = isNightMode

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_schedule, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Clicks on the add button are routed through onClick to handleAddButtonClick.
        requireView().findViewById<Button>(R.id.btn_addnew)
            .setOnClickListener(this)

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Falls back from the looked-up parent to mDevice itself, then to an empty DeviceEntity,
        // so parentDevice is set even for a device with no parent.
        parentDevice =
            com.galrelia.smarthome.utils.searching.DeviceEntitySearchUtil.getInstance().getParentDeviceFromID(
                mDevice ?: DeviceEntity(), lstDevice
            ) ?: mDevice ?: DeviceEntity()

        if (parentDevice.deviceToken == null) {
            val strMsg = requireContext().resources.getString(R.string.device_error_on_schedule)
            // The back navigation runs only from the dialog callback, so the setup steps below
            // still run after the message is shown.
            showSuccessAction(strMsg) {
                backFragment(1)
            }
        }

        listSwitch =
            com.galrelia.smarthome.utils.searching.DeviceEntitySearchUtil.getInstance().getListSwitchScheduleOfDevice(
                parentDevice
            )
        if (listSwitch.isEmpty()) {
            val strMsg = requireContext().resources.getString(R.string.device_error_on_schedule)
            showSuccessAction(strMsg) {
                backFragment(1)
            }
        }

        // Position of mDevice among the parent's switches; code that reads listSwitch[indexSwitch]
        // first checks that listSwitch.size is larger than this value.
        indexSwitch =
            com.galrelia.smarthome.utils.searching.DeviceEntitySearchUtil.getInstance().getIndexDeviceFromSwitch(
                mDevice ?: DeviceEntity(),
                parentDevice
            )

        // A virtual device has no schedules of its own, so both the topic and the token come from
        // the parent device.
        if (mDevice?.deviceTypeToken == ThingType.VirtualDevice.getType()) {
            deviceToken = parentDevice.deviceToken ?: ""
            initAndSubscribeTopic(parentDevice.deviceToken ?: "")
        } else {
            initAndSubscribeTopic(mDevice?.deviceToken ?: "")
            deviceToken = mDevice?.deviceToken ?: ""
        }

        // The observer must be registered before initRecycler, because initRecycler triggers the
        // first load whose result arrives through that observer.
        registerScheduleData()
        initSwipeRefresh()
        initRecycler()
        initMenuAction()

    }

    override fun onDetach() {
        super.onDetach()
        // Clears the LiveData held by vModel so that data from this screen is not delivered again
        // later.
        vModel?.clearLiveData()
    }


    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btn_addnew -> {
                handleAddButtonClick()
            }
        }
    }

    override fun onDeviceOtherDisplayValue(data: MqttMsgInfo?) {
        super.onDeviceOtherDisplayValue(data)

        LogUtils.e("PLAN MQTT: thing_token: ${data?.thing_token}  --  ${mDevice?.deviceToken}  --  ${parentDevice.deviceToken}")

        // Messages are accepted for either the device's own token or its parent's, because
        // commands for virtual devices are sent to the parent.
        if (!(data?.thing_token == mDevice?.deviceToken || data?.thing_token == parentDevice.deviceToken)) {
            return
        }

        if (data?.valuesHash == null) {
            return
        }
        var planMqttStatusEntity: PlanMqttStatusEntity? = null
        // Only the first key whose name contains schedule_status is parsed; any further matching
        // keys in the same message are skipped.
        for (item in data.valuesHash?.keys!!) {
            if (item.contains("schedule_status")) {
                planMqttStatusEntity =
                    gson.fromJson(data.valuesHash?.get(item) ?: "", PlanMqttStatusEntity::class.java)
                break
            }
        }

        // A status message with an empty status is dropped without a reload.
        if (planMqttStatusEntity != null && planMqttStatusEntity.status.length > 0) {
            handleMQTTData(planMqttStatusEntity)
        }
    }

    /**
     * Called by the detail fragment, which receives this fragment through
     * setOnVisibleChangeListener; hiding it after an add or edit triggers the reload below.
     */
    override fun onVisibleChange(visible: Boolean) {
        if (!visible) {
            // Ignore repeated calls within 300 ms, then refresh after a short delay
            if (SystemClock.elapsedRealtime() - LAST_CLICK_BLOCK >= 300) {
                LAST_CLICK_BLOCK = SystemClock.elapsedRealtime()
                launch {
                    delay(200L)
                    updateScheduleData()
                }
            }
        }
    }


    override fun onMenuActionScheduleListener(action: MenuActionSchedule.ACTION_FROM_MENU_SCHEDULE?, data: Any?) {
        when (action) {
            MenuActionSchedule.ACTION_FROM_MENU_SCHEDULE.OPEN_SCHEDULE_DETAIL -> {
                // For both menu actions the data argument is the list position that was passed to
                // showMenuNoHeader on long press.
                val position = data as Int
                // The position is passed as the id argument of initScheduleDetailFragment, then
                // the entry at that position is set as the data to edit.
                initScheduleDetailFragmentForUpdate(position, lstData[position])
                if (!scheduleDetail.get()!!.isAdded) {
                    FragmentUtils.addFragment(
                        manager,
                        scheduleDetail.get()!!,
                        R.id.content,
                        true
                    )
                }
            }

            MenuActionSchedule.ACTION_FROM_MENU_SCHEDULE.DELETE_SCHEDULE -> {
                showDialogDeleteSchedule(data as Int)
            }

            else -> {

            }
        }
    }

    /**
     * Names longer than 20 characters are cut to their first 15 plus an ellipsis; a 22-character
     * name becomes 18 characters, while a 20-character one stays whole.
     */
    private fun displayTitle() {
        var mydeviceName = mDevice?.deviceName ?: ""
        if (mydeviceName.length > 20) {
            mydeviceName = mydeviceName.substring(0, 15) + "..."
        }
        val count = lstData.size
        requireView().findViewById<TextView>(R.id.txt_count_schedule)?.text = "$mydeviceName ($count)"
    }

    private fun initRecycler() {
        recyclerAdapter = ScheduleRecyclerAdapter(
            lstData,
            object : ItemClickListener {
                override fun onItemClick(pos: Int) {

                    initScheduleDetailFragmentForUpdate(pos, lstData[pos])
                    if (!scheduleDetail.get()!!.isAdded) {
                        FragmentUtils.addFragment(
                            manager,
                            scheduleDetail.get()!!,
                            R.id.content,
                            true
                        )
                    }
                }

                override fun onLongItemClick(pos: Int) {
                    if (!isAdded) {
                        return
                    }

                    menuActionSchedule.showMenuNoHeader(requireContext(), "", "", pos)
                }

                override fun onViewItemClick(pos: Int, view: View) {
                    if (view.id == R.id.item_delete) {
                        showDialogDeleteSchedule(pos)
                    }
                }

            },
            object : ItemStateChangeListener {
                // Fired when a row's active switch is toggled; the entry at that position is sent
                // as a pause or resume command.
                override fun onItemStateChange(pos: Int, isActive: Boolean) {
                    updateScheduleConfig(lstData[pos], isActive, pos)
                }
            },
            mDevice?.deviceName ?: "",
            mDevice?.deviceTypeToken,
            ScheduleRecyclerAdapter.TYPE_ADAPTER.TYPE_CARD
        )
        requireView().findViewById<RecyclerView>(R.id.recycler_schedule).layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recycler_schedule).adapter = recyclerAdapter
        requireView().findViewById<RecyclerView>(R.id.recycler_schedule).addOnScrollListener(
            object : RecyclerView.OnScrollListener() {}
        )

        // The first load passes force false, so updateScheduleData hands vModel the current
        // connectivity instead of true.
        updateScheduleData(false)
    }

    private fun initSwipeRefresh() {
        setupSwipeRefresh(requireView().findViewById(R.id.swipe_refresh))
        // The spinner is shown before the first load, and the completion and error callbacks of
        // updateScheduleData turn it off.
        requireView().findViewById<CustomSwipeToRefresh>(R.id.swipe_refresh).isRefreshing = true
        requireView().findViewById<CustomSwipeToRefresh>(R.id.swipe_refresh)
            .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                // A pull both reloads the schedules and restarts the MQTT connection, so status
                // messages keep arriving.
                override fun onRefresh() {
                    updateScheduleData()
                    callRestartMQTT()
                }
            })
    }

    private fun setAddButtonVisible(isVisible: Boolean) {
        requireView().findViewById<Button>(R.id.btn_addnew).visibility = if (isVisible) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
    }

    /**
     * Does not touch lstData; it asks vModel to fetch schedules and the registered observer
     * applies the result. Either early return turns off the refresh spinner so it does not stay
     * shown.
     */
    internal fun updateScheduleData(force: Boolean = true) {
        if (needIgnoreReceiveDataFromMQTT()) {
            view?.findViewById<CustomSwipeToRefresh>(R.id.swipe_refresh)?.isRefreshing = false
            return
        }

        if (!isAdded) {
            view?.findViewById<CustomSwipeToRefresh>(R.id.swipe_refresh)?.isRefreshing = false
            return
        }

        LogUtils.e("updateScheduleData device token = -$deviceToken-")
        // With force true the flag passed is true; with force false it is the result of
        // isConnectedInternet().
        vModel?.getAllDeviceSchedules(requireActivity(), deviceToken, if (!force) isConnectedInternet() else force , object: OnPlanDeviceListener<ScheduleDataConfig>{
            override fun onCompleted(data: PlanData<ScheduleDataConfig>) {
                view?.findViewById<CustomSwipeToRefresh>(R.id.swipe_refresh)?.isRefreshing = false
            }

            override fun onError(nameApi: String, message: String) {
                view?.findViewById<CustomSwipeToRefresh>(R.id.swipe_refresh)?.isRefreshing = false
            }
        })
    }


    private fun initMenuAction() {
        menuActionSchedule =
            MenuActionSchedule(this)
    }

    /**
     * The default id is a free schedule id found for the current list, which is used when adding a
     * new schedule.
     */
    private fun initScheduleDetailFragment(id: Int = com.galrelia.smarthome.utils.searching.ScheduleEntitySearchUtil.getInstance().getFreeIDOnList(lstData)) {
        if (scheduleDetail.get() == null) {
            scheduleDetail = WeakReference(ScheduleDetailFragment())
        }

        // For a virtual device with a valid switch index, the detail screen gets the parent device
        // and this device's channel; otherwise it gets mDevice and the first channel of its own
        // switch list, or an empty channel if that list is empty.
        if (mDevice?.deviceTypeToken == ThingType.VirtualDevice.getType() && listSwitch.size > indexSwitch) {
            scheduleDetail.get()?.setDeviceData(parentDevice)
            scheduleDetail.get()?.setChannel(listSwitch[indexSwitch])
        } else {
            val subListSwitch =
                com.galrelia.smarthome.utils.searching.DeviceEntitySearchUtil.getInstance().getListSwitchScheduleOfDevice(mDevice!!)
            scheduleDetail.get()?.setChannel(if (subListSwitch.isNotEmpty()) subListSwitch[0] else "")
            scheduleDetail.get()?.setDeviceData(mDevice)
        }


        scheduleDetail.get()?.setListDeviceData(lstDevice)
        scheduleDetail.get()?.setTitle(mDevice!!.deviceName)
        scheduleDetail.get()?.setScheduleId(id)
        scheduleDetail.get()?.setCurrentListSchedule(lstData)
        scheduleDetail.get()?.setOnVisibleChangeListener(this)
    }

    private fun initScheduleDetailFragmentForUpdate(
        position: Int = lstData.size,
        scheduleEntity: ScheduleEntity
    ) {
        initScheduleDetailFragment(position)
        scheduleDetail.get()?.setScheduleData(scheduleEntity)
        scheduleDetail.get()?.setCurrentListSchedule(lstData)
    }

    /**
     * For a virtual device the data is observed per token and channel; when indexSwitch is out of
     * range for listSwitch no observer is registered and the list stays empty.
     */
    private fun registerScheduleData() {
        if (mDevice?.deviceTypeToken != ThingType.VirtualDevice.getType()) {
            vModel?.registerScheduleData(deviceToken)?.observe(viewLifecycleOwner) {
                LogUtils.e("Schedule data change: ${Gson().toJson(it)}")
                // Each update replaces the whole list, redraws all rows and the title count,
                // recomputes the limit flag, and shows the empty text when no schedules are left.
                lstData.clear()
                lstData.addAll(it)
                recyclerNotifyAllData()
                disableAddSchedulewhenReactToLimit()

                if (it.isEmpty()) {
                    requireView().findViewById<TextView>(R.id.txt_no_data)?.visibility = View.VISIBLE
                } else {
                    requireView().findViewById<TextView>(R.id.txt_no_data)?.visibility = View.GONE
                }
            }
        } else {
            if (listSwitch.size > indexSwitch) {
                vModel?.registerScheduleData(deviceToken, listSwitch[indexSwitch])
                    ?.observe(viewLifecycleOwner) {
                        LogUtils.e("Schedule data change: ${gson.toJson(it)}")
                        lstData.clear()
                        lstData.addAll(it)
                        recyclerNotifyAllData()
                        disableAddSchedulewhenReactToLimit()

                        if (it.isEmpty()) {
                            requireView().findViewById<TextView>(R.id.txt_no_data)?.visibility = View.VISIBLE
                        } else {
                            requireView().findViewById<TextView>(R.id.txt_no_data)?.visibility = View.GONE
                        }
                    }
            }
        }
    }

    private fun recyclerNotifyAllData() {
        recyclerAdapter.notifyDataSetChanged()
        displayTitle()
    }

    private fun disableAddSchedulewhenReactToLimit() {
        reactToLimit = lstData.size >= 16
    }

    /**
     * With a connection, the entry's active flag is set to the requested state, a RESUME or PAUSE
     * command is sent, and the waiting dialog stays open until the MQTT reply or its timeout.
     */
    internal fun updateScheduleConfig(config: ScheduleEntity, isActive: Boolean, position: Int) {
        if (!isAdded) {
            return
        }

        if (isConnectedInternet()) {
            val command = PlanValueFactory.getScheduleValue()
            val id = config.schedule_id ?: 0
            config.active = isActive
            command.command = ScheduleObject().apply {
                schedule = config
            }

            command.command!!.command_type =
                if (isActive) ScheduleObject.COMMAND_RESUME else ScheduleObject.COMMAND_PAUSE
            displayWaitingDialog()
            // The command goes to the parent device for a virtual device and to mDevice otherwise.
            vModel?.activeInActiveSchedule(requireActivity(), id, command, if (mDevice?.deviceTypeToken == ThingType.VirtualDevice.getType()) parentDevice else mDevice, (object :
                ApiResponseListener<BaseResponse<Any>> {
                override fun success(strApiName: String?, result: BaseResponse<Any>?) {
                    // The dialog is not closed here; success only records the code that
                    // handleMQTTData waits for.
                    trans_code = result?.data as String
                }

                // On error or failure the list is reloaded, so the row shows the state held by the
                // server.
                override fun error(strApiName: String?, error: String?) {
                    updateScheduleData(false)
                    dismissProcessDialog()
                }

                override fun failure(strApiName: String?, message: String?) {
                    updateScheduleData(false)
                    dismissProcessDialog()
                }
            }))
        } else {
            // Without a connection nothing is sent; the entry is set to the opposite of the
            // requested state and its row is redrawn, so the switch does not show the requested
            // state.
            config.active = !isActive
            recyclerAdapter.notifyItemChanged(position)
            showError(getString(R.string.internet_disconnected))
        }
    }

    private fun handleAddButtonClick() {
        // Taps that come within TIME_CLICK of the previous accepted tap are ignored.
        if ((SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK)) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()
        if (!reactToLimit) {
            // Called without an id, so the detail screen gets a free id for a new schedule.
            initScheduleDetailFragment()
            // This re-checks the weak reference after initScheduleDetailFragment ran and rebuilds
            // the fragment if it is empty.
            if (scheduleDetail.get() != null
            ) {
                if (!scheduleDetail.get()!!.isAdded) {
                    FragmentUtils.addFragment(
                        manager,
                        scheduleDetail.get()!!,
                        R.id.content,
                        true
                    )
                }
            } else {
                scheduleDetail = WeakReference(ScheduleDetailFragment())
                initScheduleDetailFragment()
                FragmentUtils.addFragment(
                    manager,
                    scheduleDetail.get() ?: ScheduleDetailFragment(),
                    R.id.content,
                    false
                )
            }
        } else if (reactToLimit) {
            showDialogLimitSchedule()
        }
    }

    private fun displayWaitingDialog() {
        val strMsg = context?.resources?.getString(R.string.command_timeout) ?: ""
        // When the dialog times out without a matching MQTT reply, the list is reloaded.
        showProcessDialogWithCallBack(false, true, msgTimeout = strMsg) {
            updateScheduleData()
        }
    }


    /**
     * Only a message whose trans_code matches the stored one closes the dialog and shows the
     * result; any message that reaches this method still ends in a reload.
     */
    private fun handleMQTTData(data: PlanMqttStatusEntity) {
        LogUtils.e("handleMQTTData same transcode: ${Gson().toJson(data)}  --- $trans_code")

        if (trans_code == data.trans_code) {
            LogUtils.e("handleMQTTData same transcode: ${Gson().toJson(data)}")
            if (data.isSuccess()) {
                dismissProcessDialog()
                val currentContext = context
                val strMsg = context?.resources?.getString(R.string.send_command_success) ?: ""
                if (currentContext != null && isAdded) {
                    AppUtils.showAlertMsg(currentContext, getString(R.string.notification), strMsg,
                        object : SingletonAlertDialog.AlertConfirmListener {
                            override fun onConfirm() {
                            }
                        })
                }
                LogUtils.e("handleMQTTData same transcode with success: ${Gson().toJson(data)}")
            } else if (data.isFailed()) {
                dismissProcessDialog()
                // An error text derived from the status code is preferred, with a generic failure
                // text as the fallback.
                var errorMsg: String? = planErrorMessage(data.code)
                if (errorMsg == null) {
                    errorMsg = context?.resources?.getString(R.string.send_command_to_device_not_success)
                }
                showErrorMessage(context, errorMsg ?: "")
                LogUtils.e("handleMQTTData same transcode with fail: ${Gson().toJson(data)}")
            }

            // Clearing the code after a match means later messages with the same code no longer
            // close a dialog or show a result.
            clearTransCodeLocal()
        }
        updateScheduleData()
    }

    private fun showDialogDeleteSchedule(position: Int) {
        var confirmDialog: ChooseDialog? = null
        // Confirming deletes the schedule at the given position; cancelling only closes the
        // dialog.
        confirmDialog = ChooseDialog.newInstance(
            getString(R.string.notification),
            getString(R.string.confirm_delete_schedule)
        )
        confirmDialog?.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
            override fun onConfirmed() {
                deleteScheduleConfig(position)
            }

            override fun onCancel() {
                confirmDialog?.dismiss()
            }
        })
        confirmDialog?.show(childFragmentManager, "")
    }

    private fun deleteScheduleConfig(position: Int) {
        // The command carries a copy of the entry made by shadowClone, not the object held in
        // lstData; a null schedule_id is sent as 0.
        val scheduleEntity = ScheduleEntity()
        scheduleEntity.shadowClone(lstData[position])
        displayWaitingDialog()
        // The target is the parent device for a virtual device, as for the active toggle.
        vModel?.deleteScheduleConfig(
            requireActivity(),
            scheduleEntity.schedule_id ?: 0,
            createDeleteCommand(scheduleEntity),
            if (mDevice?.deviceTypeToken == ThingType.VirtualDevice.getType()) parentDevice else mDevice,
            object : ApiResponseListener<BaseResponse<Any>> {
                override fun success(strApiName: String?, result: BaseResponse<Any>?) {
                    trans_code = result?.data as String
                }

                // Unlike the toggle, an error or failure here only closes the dialog and does not
                // reload the list.
                override fun error(strApiName: String?, error: String?) {
                    dismissProcessDialog()
                }

                override fun failure(strApiName: String?, message: String?) {
                    dismissProcessDialog()
                }

            })
    }

    /**
     * Builds the schedule command from the factory, marked as a delete, with the given entry
     * attached.
     */
    private fun createDeleteCommand(config: ScheduleEntity?): PlanValueEntity {
        return (PlanValueFactory.getScheduleValue()).apply {
            command = ScheduleObject()
            command?.command_type = ScheduleObject.COMMAND_DELETE
            command?.schedule = config
        }
    }

    private fun clearTransCodeLocal() {
        trans_code = ""
    }
}
