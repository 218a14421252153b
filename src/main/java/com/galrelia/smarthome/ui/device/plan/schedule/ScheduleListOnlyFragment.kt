/*
 * Shows one channel's schedules for a device as a card: a header with the device name, room and
 * icon, above a RecyclerView of schedules. The host configures it through setters before its view
 * is created. setDeviceParent derives the channel from the position and type icon, so those must
 * be set first, and displayAllData only accepts lists for that channel. Tapping a row configures a
 * shared ScheduleDetailFragment and adds it to the host's manager. Toggling a row sends a resume
 * or pause request through updateListener, and add and delete clicks go to onViewClick;
 * swipe-to-refresh and the detail fragment becoming hidden both ask the host to reload through
 * listener.
 */
package com.galrelia.smarthome.ui.device.plan.schedule

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.device.IconDeviceTypeService
import com.galrelia.smarthome.service.device.IrDeviceTypeService
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.plan.PlanValueFactory
import com.galrelia.smarthome.service.model.device.plan.schedule.ScheduleEntity
import com.galrelia.smarthome.service.model.device.plan.schedule.ScheduleObject
import com.galrelia.smarthome.service.model.device.plan.schedule.ValueScheduleEntity
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.plan.BasePlanFragment
import com.galrelia.smarthome.ui.device.plan.adapter.recycler.ItemClickListener
import com.galrelia.smarthome.ui.device.plan.adapter.recycler.ItemStateChangeListener
import com.galrelia.smarthome.ui.device.plan.adapter.recycler.ScheduleRecyclerAdapter
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.searching.DeviceEntitySearchUtil
import com.galrelia.smarthome.utils.searching.ScheduleEntitySearchUtil
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh
import java.lang.ref.WeakReference

class ScheduleListOnlyFragment : BaseFragment(), BasePlanFragment.OnFragmentVisible, View.OnClickListener,
    MenuActionSchedule.OnMenuActionSchedule {

    /**
     * The layout is inflated without attaching; every widget is later looked up through
     * requireView(), so those lookups only work between onViewCreated and view destruction.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_schedule_list_only, container, false)
    }

    /**
     * Zero-based channel index: it picks the channel in setDeviceParent, the switch image in the
     * header, and the curtain number (position + 1) in the detail title.
     */
    var position = 0
    private var mDevice: DeviceEntity? = null
    private var mDeviceParent: DeviceEntity? = null
    /**
     * Null until setDeviceParent runs, and empty when no channel matches the position;
     * displayAllData compares against it, so while it is null no list is ever accepted.
     */
    private var channel: String? = null
    /**
     * The same list object is handed to the adapter and to the detail fragment, and it is only
     * changed in place, so all of them see the current contents.
     */
    private val lstData: MutableList<ScheduleEntity> = ArrayList()
    private var manager: FragmentManager? = null
    /**
     * 1 shows the device icon and 2 to 4 show a 2-, 3- or 4-gang switch image; any other value
     * shows no header icon unless the device is a curtain.
     */
    private var typeIcon = 1
    /**
     * The instance is also held strongly by scheduleDetailInstance, so get() keeps returning it;
     * every use still checks get() and creates a new instance if it is ever null.
     */
    private val scheduleDetailInstance = ScheduleDetailFragment()
    private var scheduleDetail = WeakReference<ScheduleDetailFragment>(scheduleDetailInstance)

    private lateinit var menuActionSchedule: MenuActionSchedule
    private var recyclerAdapter: ScheduleRecyclerAdapter? = null
    private var listener: OnChildFragmentRefresh? = null
    private var updateListener: OnChildFragmentUpdateData? = null
    private var onViewClick: OnChildFragmentViewClick? = null

    /**
     * Drawables for the per-channel switch images, chosen by position in displaySwitch2,
     * displaySwitch3 and displaySwitch4.
     */
    private val ic_sw_2_left = R.drawable.ic_switch_2_left
    private val ic_sw_2_right = R.drawable.ic_switch_2_right
    private val ic_sw_3_1 = R.drawable.ic_switch_3_1
    private val ic_sw_3_2 = R.drawable.ic_switch_3_2
    private val ic_sw_3_3 = R.drawable.ic_switch_3_3
    private val ic_sw_4_1 = R.drawable.ic_switch_4_1
    private val ic_sw_4_2 = R.drawable.ic_switch_4_2
    private val ic_sw_4_3 = R.drawable.ic_switch_4_3
    private val ic_sw_4_4 = R.drawable.ic_switch_4_4

    override fun getDarkMode(): Boolean
        = isNightMode()

    /**
     * Header, icon and recycler setup read mDevice, mDeviceParent, typeIcon and position, so the
     * host's setters must run before the view is created.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        displayNameDeviceAndRoom()
        displayIconOnHeader()
        initSwipeRefresh()
        initRecycler()
        initMenuAction()
    }

    /**
     * Registered on the detail fragment in initScheduleDetailFragmentForUpdate; when that fragment
     * is hidden, the host is asked to reload so edits made there appear here.
     */
    override fun onVisibleChange(visible: Boolean) {
        if (!visible) {
            listener?.onRefresh()
        }
    }

    override fun onClick(v: View?) {
        // The add button passes null data, which tells it apart from row and delete clicks,
        // because those pass a list position.
        if (v?.id == R.id.img_add_schedule) onViewClick?.onViewCLick(v, null)
    }

    override fun onMenuActionScheduleListener(action: MenuActionSchedule.ACTION_FROM_MENU_SCHEDULE?, data: Any?) {
        if (action == MenuActionSchedule.ACTION_FROM_MENU_SCHEDULE.OPEN_SCHEDULE_DETAIL) {
            // Here data is the list position given to showMenuNoHeader on long click; it is cast
            // to Int and used as an index, so a position that no longer exists in lstData throws.
            initScheduleDetailFragmentForUpdate(data as Int, lstData[data])
            if (scheduleDetail.get() == null) {
                scheduleDetail = WeakReference(ScheduleDetailFragment())
            }
            val fragment = scheduleDetail.get()
            // The fragment is only added when it is not already attached, so repeated taps do not
            // add the same instance twice.
            if (fragment != null && !fragment.isAdded) {
                FragmentUtils.addFragment(this@ScheduleListOnlyFragment.manager, scheduleDetail.get()!!, com.mukesh.R.id.content, true)
            }
        } else if (action == MenuActionSchedule.ACTION_FROM_MENU_SCHEDULE.DELETE_SCHEDULE) {
            // Delete reuses the view-click callback with a throwaway View carrying the delete id,
            // so the host handles it like a row's delete button, with the position as data.
            onViewClick?.onViewCLick(View(requireContext()).also { it.id = R.id.img_delete_schedule }, data as Int)
        }
    }

    fun setFragmentManager(parentFragmentManager: FragmentManager) {
        manager = parentFragmentManager
    }

    fun setDeviceData(deviceData: DeviceEntity?) {
        mDevice = deviceData
    }

    fun setDeviceParent(deviceData: DeviceEntity?) {
        this.mDeviceParent = deviceData
        // Throws if deviceData is null, because of the !! on mDeviceParent. typeIcon must already
        // be set for the reversal to happen.
        var list = DeviceEntitySearchUtil.getInstance().getListSwitchScheduleOfDevice(mDeviceParent!!)
        // Two-gang switch channels come in the opposite order of the displayed positions
        if (typeIcon == 2) {
            if (ThingType.VinsmartSwitch2.type == mDeviceParent?.deviceTypeToken) list = list.reversed()
        }
        // Example: with two channels and position 1, the second channel is used, or after reversal
        // the first; with position 2, or with an empty list, channel becomes "".
        channel = if (list.isNotEmpty()) if (list.size > position) list[position] else "" else ""
    }

    fun setPositionChannel(pos: Int) {
        this.position = pos
    }

    val sizeItem: Int
        get() = lstData.size

    /**
     * Asks the search util for an id not yet used in the current list.
     */
    val freeId: Int
        get() = ScheduleEntitySearchUtil.getInstance().getFreeIDOnList(lstData)

    /**
     * Returns the live list rather than a copy, so callers see later changes made by
     * displayAllData.
     */
    val currentData: List<ScheduleEntity>
        get() = lstData

    /**
     * Lists for other channels are ignored. A match replaces the contents in place instead of
     * swapping the list, because the adapter holds this same list object.
     */
    fun displayAllData(lstSchedule: List<ScheduleEntity>, channel: String) {
        LogUtils.e("displayAllData $lstSchedule --- ${this.channel} --- $channel")
        if (channel == this.channel) {
            lstData.clear()
            lstData.addAll(lstSchedule)
            recyclerNotifyAllData()
        }
    }

    fun setTypeIconDevice(type: Int) {
        typeIcon = type
    }

    fun setOnChildFragmentRefreshListener(lis: OnChildFragmentRefresh) {
        listener = lis
    }

    fun setOnChildFragmentUpdateItemListener(lis: OnChildFragmentUpdateData) {
        updateListener = lis
    }

    fun setOnChildFragmentClickView(lis: OnChildFragmentViewClick) {
        onViewClick = lis
    }

    private fun initView() {
        requireView().findViewById<ImageView>(R.id.img_add_schedule)?.setOnClickListener(this)
    }

    /**
     * Prefers mDevice and falls back to the parent device. The room shows only when the area's
     * type token is "room"; otherwise displayRoomName leaves the room label as it is.
     */
    private fun displayNameDeviceAndRoom() {
        if (mDevice?.deviceName != null) {
            requireView().findViewById<TextView>(R.id.txt_name_device_on_card).text = mDevice?.deviceName
            val roomName = if (mDevice?.area?.areaTypeToken == "room" && mDevice?.area != null) {
                mDevice?.area?.name ?: ""
            } else ""
            displayRoomName(roomName)
        } else {
            requireView().findViewById<TextView>(R.id.txt_name_device_on_card).text = mDeviceParent?.deviceName
            val roomName = if (mDeviceParent?.area?.areaTypeToken == "room" && mDeviceParent?.area != null) {
                mDeviceParent?.area?.name ?: ""
            } else ""
            displayRoomName(roomName)
        }
    }

    private fun displayRoomName(roomName: String) {
        if (roomName.isEmpty()) return
        requireView().findViewById<TextView>(R.id.txt_room_device_on_card)?.visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.txt_room_device_on_card)?.text = roomName
    }

    private fun displayIconOnHeader() {
        mDevice?.deviceName
        // Curtain devices always get the device icon, whatever typeIcon is.
        if (isCurtainDevice()) {
            val img: SimpleDraweeView = requireView().findViewById(R.id.img_device_schedule)
            displayIconDevice(img)
        } else when (typeIcon) {
            1 -> {
                val img: SimpleDraweeView = requireView().findViewById(R.id.img_device_schedule)
                displayIconDevice(img)
            }
            2 -> {
                val img: ImageView = requireView().findViewById(R.id.img_icon_schedule)
                displaySwitch2(img, position)
            }
            3 -> {
                val img: ImageView = requireView().findViewById(R.id.img_icon_schedule)
                displaySwitch3(img, position)
            }
            4 -> {
                val img: ImageView = requireView().findViewById(R.id.img_icon_schedule)
                displaySwitch4(img, position)
            }
        }
    }

    private fun displayIconDevice(img: SimpleDraweeView) {
        img.visibility = View.VISIBLE
        // Reads the stored icon-type preference, "" when absent. A blank DeviceEntity is used when
        // mDevice is null, even if a parent device is set.
        val strTypeIcon = PreferencesUtiles.getSpString(requireContext(), "device_icon_type", "")
        DeviceUtils.displayDeviceIcon(
            strTypeIcon,
            mDevice ?: DeviceEntity(),
            IrDeviceTypeService.getInfraredDeviceTypeList(),
            IconDeviceTypeService.getIconDeviceTypeList(),
            img,
            true
        )
    }

    private fun displaySwitch2(img: ImageView, position: Int) {
        when (position) {
            // Position 0 shows the left image and every other position shows the right one.
            0 -> img.setImageResource(ic_sw_2_left)
            else -> img.setImageResource(ic_sw_2_right)
        }
    }

    private fun displaySwitch3(img: ImageView, position: Int) {
        when (position) {
            0 -> img.setImageResource(ic_sw_3_1)
            1 -> img.setImageResource(ic_sw_3_2)
            2 -> img.setImageResource(ic_sw_3_3)
            else -> img.setImageResource(ic_sw_3_1)
        }
    }

    private fun displaySwitch4(img: ImageView, position: Int) {
        when (position) {
            0 -> img.setImageResource(ic_sw_4_1)
            1 -> img.setImageResource(ic_sw_4_2)
            2 -> img.setImageResource(ic_sw_4_3)
            3 -> img.setImageResource(ic_sw_4_4)
            else -> img.setImageResource(ic_sw_4_1)
        }
    }

    private fun initMenuAction() {
        // The menu reports the chosen action back through onMenuActionScheduleListener.
        menuActionSchedule = MenuActionSchedule(this)
    }

    private fun initRecycler() {
        val listener: ItemClickListener = object : ItemClickListener {
            override fun onItemClick(pos: Int) {
                // Configures the shared detail fragment for the tapped row, then adds it only if
                // it exists and is not already shown.
                initScheduleDetailFragmentForUpdate(pos, lstData[pos])
                if (scheduleDetail.get() == null || scheduleDetail.get()!!.isAdded) return
                FragmentUtils.addFragment(this@ScheduleListOnlyFragment.manager, scheduleDetail.get()!!, com.mukesh.R.id.content, true)
            }

            override fun onLongItemClick(pos: Int) {
                // requireContext() would throw after detach, so long clicks that arrive late are
                // dropped.
                if (!isAdded) return
                menuActionSchedule.showMenuNoHeader(requireContext(), "", "", pos)
            }

            override fun onViewItemClick(pos: Int, view: View) {
                onViewClick?.onViewCLick(view, pos)
            }
        }
        val updateListener: ItemStateChangeListener = object : ItemStateChangeListener {
            override fun onItemStateChange(pos: Int, active: Boolean) {
                // The bounds check drops positions that no longer exist. When offline, the row is
                // rebound so the toggle returns to the entity's stored state, which is unchanged
                // because no request was built.
                if (lstData.size > pos && pos >= 0) {
                    if (isConnectedInternet()) this@ScheduleListOnlyFragment.updateListener?.onUpdate(initDataToRequestUpdate(lstData[pos], active))
                    else {
                        showError(getString(R.string.internet_disconnected))
                        recyclerAdapter?.notifyItemChanged(pos)
                    }
                }
            }
        }
        // Name and type are read once here, so setDevice calls made after view creation do not
        // reach the adapter.
        val name = mDevice?.deviceName ?: mDeviceParent?.deviceName ?: ""
        val deviceType = mDevice?.deviceTypeToken ?: mDeviceParent?.deviceTypeToken
        recyclerAdapter = ScheduleRecyclerAdapter(lstData, listener, updateListener, name, deviceType)
        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recycler_schedule).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.recycler_schedule).adapter = recyclerAdapter
    }

    private fun initSwipeRefresh() {
        setupSwipeRefresh(requireView().findViewById(R.id.swipe_refresh))
        requireView().findViewById<CustomSwipeToRefresh>(R.id.swipe_refresh)?.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            listener?.onRefresh()
            // The spinner is cleared at once; the actual reload runs in the host through listener.
            requireView().findViewById<CustomSwipeToRefresh>(R.id.swipe_refresh)?.isRefreshing = false
        })
    }

    /**
     * Sets up the shared fragment for a new schedule: it defaults to a free id, uses mDevice, and
     * sets no channel or schedule data.
     */
    private fun initScheduleDetailFragment(i: Int = ScheduleEntitySearchUtil.getInstance().getFreeIDOnList(lstData)) {
        if (scheduleDetail.get() == null) {
            scheduleDetail = WeakReference(ScheduleDetailFragment())
        }
        scheduleDetail.get()?.setDeviceData(mDevice)
        scheduleDetail.get()?.setScheduleId(i)
        scheduleDetail.get()?.setTitle(mDevice?.deviceName ?: "")
        scheduleDetail.get()?.setCurrentListSchedule(lstData)
    }

    /**
     * Reconfigures the shared fragment for an existing row with the parent device, channel,
     * selected entity and the whole list. Example: for a curtain at position 0 the title is
     * "<name> - <curtain text> 1".
     */
    private fun initScheduleDetailFragmentForUpdate(i: Int = ScheduleEntitySearchUtil.getInstance().getFreeIDOnList(lstData), currentData: ScheduleEntity) {
        if (scheduleDetail.get() == null) {
            scheduleDetail = WeakReference(ScheduleDetailFragment())
        }
        scheduleDetail.get()?.setOnVisibleChangeListener(this)
        scheduleDetail.get()?.setDeviceData(mDeviceParent)
        scheduleDetail.get()?.setScheduleId(i)
        scheduleDetail.get()?.setChannel(channel ?: "")
        scheduleDetail.get()?.setScheduleData(currentData)
        scheduleDetail.get()?.setCurrentListSchedule(lstData)
        if (mDevice?.deviceName != null) {
            scheduleDetail.get()?.setTitle(if (isCurtainDevice()) "${(mDevice?.deviceName ?: "")} - ${getString(R.string.curtain)} ${position + 1}" else (mDevice?.deviceName ?: ""))
        } else {
            scheduleDetail.get()?.setTitle(if (isCurtainDevice()) "${(mDeviceParent?.deviceName ?: "")} - ${getString(R.string.curtain)} ${position + 1}" else (mDeviceParent?.deviceName ?: ""))
        }
    }

    private fun initDataToRequestUpdate(schedule: ScheduleEntity, active: Boolean): ValueScheduleEntity {
        // The list entry itself is changed before the request is sent, so the row already holds
        // the new state.
        schedule.active = active
        val value = PlanValueFactory.getScheduleValue()
        value.command = ScheduleObject()
        value.command!!.schedule = schedule
        // Example: switching a row on gives COMMAND_RESUME, and switching it off gives
        // COMMAND_PAUSE.
        value.command!!.command_type = if (active) ScheduleObject.COMMAND_RESUME else ScheduleObject.COMMAND_PAUSE
        return value
    }

    private fun recyclerNotifyAllData() {
        // Posted to the RecyclerView's queue, so the rebind and the empty-state toggle run after
        // the current frame's work rather than in the middle of it.
        requireView().findViewById<RecyclerView>(R.id.recycler_schedule)?.post(object : Runnable {
            override fun run() {
                recyclerAdapter?.notifyDataSetChanged()
                // The "no data" label is shown only while the list is empty.
                if (lstData.isEmpty()) {
                    requireView().findViewById<TextView>(R.id.txt_no_dt)?.visibility = View.VISIBLE
                } else {
                    requireView().findViewById<TextView>(R.id.txt_no_dt)?.visibility = View.GONE
                }
            }
        })
    }

    private fun isCurtainDevice(): Boolean {
        // When mDevice is set, only its token decides; the parent is checked only when mDevice is
        // null. Three curtain types count.
        if (mDevice != null) {
            val token = mDevice!!.deviceTypeToken
            return token == ThingType.Curtain2LayerNew.type || token == ThingType.Curtain1New.type || token == ThingType.Curtain1.type
        }
        return mDeviceParent != null && (
                mDeviceParent!!.deviceTypeToken == ThingType.Curtain2LayerNew.type ||
                        mDeviceParent!!.deviceTypeToken == ThingType.Curtain1New.type ||
                        mDeviceParent!!.deviceTypeToken == ThingType.Curtain1.type)
    }

    /**
     * Implemented by the host to reload schedules; called on swipe and when the detail fragment is
     * hidden.
     */
    interface OnChildFragmentRefresh {
        fun onRefresh()
    }

    /**
     * Receives the resume or pause request built when a row's toggle changes while online.
     */
    interface OnChildFragmentUpdateData {
        fun onUpdate(value: ValueScheduleEntity)
    }

    /**
     * Receives add (null data), delete and row-view clicks (with the position as data).
     */
    interface OnChildFragmentViewClick {
        fun onViewCLick(view: View, data: Any?)
    }
}
