/*
 * Shows a list of smart-home devices as RecyclerView rows of four kinds: an add-device tile, a
 * plain device row, a status row and a sound row. getItemViewType picks the kind from each
 * device's token and type token, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder sends the row to one of the initLayout methods. The add methods replace the
 * held lists and rebind everything, and the icon lookup lists set through them are read at each
 * bind by DeviceUtils.displayDeviceIcon. Row and settings taps go out through ItemClickListener as
 * adapter positions.
 */
package com.galrelia.smarthome.ui.mode

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.area.ImageIcon
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType
import com.galrelia.smarthome.service.model.device.type.IconDeviceType
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.view.setSafeOnClickListener

import java.text.Collator
import java.util.Locale

class DeviceModeAdapter(val mContext: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var mIsFavMode = false
    private var mImageIcons: List<ImageIcon> = ArrayList()
    private var mDatas: MutableList<DeviceEntity>? = ArrayList()
    private var mListDeviceType: List<InfraredDeviceType> = ArrayList()
    private var mIconDeviceTypes: List<IconDeviceType>? = ArrayList()
    private var mClickListener: ItemClickListener? = null

    /**
     * Picks the row kind in a fixed order. An empty token gives the add tile. The four Xiaomi
     * generic type tokens give a status row only when DeviceUtils.isXiaomiCleanDevice is true,
     * otherwise a plain row. AreaStatus or Irobot give a status row, Coordinator or
     * CoordinatorEmber give a sound row, and anything else gives a plain row. For example, a
     * device with a token and the Irobot type token becomes TYPE_MODE_STATUS and is bound by
     * initLayoutStatus.
     */
    override fun getItemViewType(position: Int): Int {
        val device = getItem(position)
        if (device != null) {
            if (TextUtils.isEmpty(device.token)) {
                return TYPE_ADD_DEVICE
            }
            // A null type token becomes an empty string, so it matches none of the Xiaomi tokens
            // and the checks below decide the row kind.
            val deviceTypeToken = if (device.deviceTypeToken != null) {
                device.deviceTypeToken
            } else {
                ""
            }

            if (deviceTypeToken == ThingType.XiaomiGeneric1.type
                || deviceTypeToken == ThingType.XiaomiGeneric2.type
                || deviceTypeToken == ThingType.XiaomiGeneric3.type
                || deviceTypeToken == ThingType.XiaomiGeneric4.type
            ) {
                if (DeviceUtils.isXiaomiCleanDevice(device)) {
                    return TYPE_MODE_STATUS
                }
                return TYPE_MODE_DEVICE
            }
            val type = device.deviceTypeToken
            return if (type == ThingType.AreaStatus.type || type == ThingType.Irobot.type) {
                TYPE_MODE_STATUS
            } else if (type == ThingType.Coordinator.type || type == ThingType.CoordinatorEmber.type) {
                TYPE_MODE_SOUND_DEVICE
            } else {
                TYPE_MODE_DEVICE
            }
        }
        return TYPE_MODE_DEVICE
    }

    /**
     * Keeps the caller's list reference and rebinds every row, so any icon already on screen is
     * drawn again.
     */
    fun addImageIconScenes(data: List<ImageIcon>) {
        mImageIcons = data
        notifyDataSetChanged()
    }

    /**
     * Infrared device types are read by displayDeviceIcon at bind time, so the full rebind lets
     * the rows pick up the new list.
     */
    fun addListDeviceType(deviceTypes: List<InfraredDeviceType>) {
        mListDeviceType = deviceTypes
        notifyDataSetChanged()
    }

    /**
     * A null list is allowed and is passed on unchanged to displayDeviceIcon.
     */
    fun addIconDeviceTypes(deviceTypes: List<IconDeviceType>?) {
        mIconDeviceTypes = deviceTypes
        notifyDataSetChanged()
    }

    /**
     * Clears the held list and refills it. A sorted copy is always built, but it is used only when
     * needSort is true; otherwise the devices keep the given order. Sorting compares lowercased
     * device names with a Vietnamese collator, so for example "điều hòa" comes before "em", while
     * plain code-point order would put it after.
     */
    fun addDatas(devices: List<DeviceEntity>, needSort: Boolean = true) {
        mDatas?.clear()
        val collator = Collator.getInstance(Locale("vi", "VN"))
        val listForSorting = devices.sortedWith(compareBy(collator) { it.deviceName.lowercase(Locale.getDefault()) }).toMutableList()
        if (needSort && mDatas != null) {
            mDatas?.addAll(listForSorting)
        } else {
            mDatas!!.addAll(devices)
        }
        notifyDataSetChanged()
    }

    /**
     * Returns the live backing list, not a copy. Changes made through it skip the notify calls, so
     * the caller must notify the adapter itself.
     */
    fun getDatas(): MutableList<DeviceEntity> {
        return mDatas!!
    }

    /**
     * Same live list as getDatas, exposed under the JVM name "datas".
     */
    val datas: MutableList<DeviceEntity>
        @JvmName("datas") get() = mDatas!!

    /**
     * Appends at the end and reports an insert at the new last index, so only that row is bound.
     */
    fun addSingleItem(item: DeviceEntity) {
        mDatas?.add(item)
        notifyItemInserted(mDatas!!.size - 1)
    }

    /**
     * Returns null only when the backing list is null. An out-of-range position throws from
     * List.get.
     */
    fun getItem(position: Int): DeviceEntity? {
        return mDatas?.get(position)
    }

    fun clearAllData() {
        mDatas?.clear()
        notifyDataSetChanged()
    }

    fun setFavMode(isFavMode: Boolean) {
        this.mIsFavMode = isFavMode
    }

    /**
     * Removes the first element that is equal to the device and does not notify, so the caller
     * must refresh the rows.
     */
    fun removeItem(device: DeviceEntity) {
        mDatas?.remove(device)
    }

    /**
     * Removes every element equal to any entry in the list, then rebinds all rows.
     */
    fun removeListItem(list: List<DeviceEntity>) {
        mDatas?.removeAll(list)
        notifyDataSetChanged()
    }

    /**
     * Positions come from adapterPosition at tap time and can be RecyclerView.NO_POSITION while a
     * row is being removed.
     */
    interface ItemClickListener {
        fun onAddDevice()
        fun onItemDeviceClick(position: Int)
        fun onTurnOnOffClick(position: Int, isOn: Boolean)
    }

    /**
     * Status and sound rows share the mode_home_status_item layout and StatusViewHolder. Any type
     * other than the plain and add types also lands in this last branch.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        if (viewType == TYPE_MODE_DEVICE) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.device_mode_item, parent, false)
            return DeviceViewHolder(view)
        } else if (viewType == TYPE_ADD_DEVICE) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.add_more_device_for_scene, parent, false)
            return AddViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.mode_home_status_item, parent, false)
            return StatusViewHolder(view)
        }
    }

    /**
     * Each cast relies on onCreateViewHolder pairing the same view type with that holder class.
     */
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        listPosition: Int
    ) {
        when (holder.itemViewType) {
            TYPE_MODE_DEVICE -> initLayoutNormal(holder as DeviceViewHolder, listPosition)
            TYPE_MODE_STATUS -> initLayoutStatus(holder as StatusViewHolder, listPosition)
            TYPE_ADD_DEVICE -> initLayoutAdd(holder as AddViewHolder, listPosition)
            TYPE_MODE_SOUND_DEVICE -> initLayoutSound(holder as StatusViewHolder, listPosition)
            else -> {
                throw Exception("Type not exist")
            }
        }
    }

    private fun initLayoutAdd(addViewHolder: AddViewHolder, listPosition: Int) {

    }

    /**
     * The icon's selected state comes from isChoose. The room line shows the area name only when
     * the area has a non-empty type token other than "home"; for example, an area whose type token
     * is "home" leaves the line blank. The value line shows text only for the four sync states and
     * is empty otherwise.
     */
    private fun initLayoutNormal(
        deviceViewHolder: DeviceViewHolder,
        listPosition: Int
    ) {

        val device = mDatas!![listPosition]
        val isOn = device.isChoose
        val zigbeeStatus = device.zigbeeStatus ?: ""
        deviceViewHolder.mDeviceName.text = device.deviceName

        LogUtils.e("initLayoutNormal ===========${device.deviceName}")

        val room = device.area
        val name = room?.name ?: ""
        val areaToken = room?.areaTypeToken ?: ""
        if (areaToken.isEmpty()) {
            deviceViewHolder.mDeviceRoom.text = ""
        } else {
            if ("home" != device.area?.areaTypeToken) {
                deviceViewHolder.mDeviceRoom.text = name
            } else {
                deviceViewHolder.mDeviceRoom.text = ""
            }
        }
        deviceViewHolder.mDeviceIcon.isSelected = isOn
        deviceViewHolder.mValue?.isSelected = false
        deviceViewHolder.mValue?.text = when (zigbeeStatus) {
            "PENDING" -> mContext.getString(R.string.synchronizing)
            "FAILED" -> mContext.getString(R.string.sync_error)
            "DELETING" -> mContext.getString(R.string.deleting)
            "DELETE_FAILED" -> mContext.getString(R.string.delete_failed)
            else -> {
                ""
            }
        }
        // The icon style is read from preferences at every bind, with "" as the default, so
        // changing it takes effect on the next bind.
        val typeImage = PreferencesUtiles.getSpString(
            mContext,
            "device_icon_type",
            ""
        )
        DeviceUtils.displayDeviceIcon(
            typeImage,
            device,
            mListDeviceType,
            mIconDeviceTypes,
            deviceViewHolder.mDeviceIcon,
            isOn
        )
    }

    /**
     * Any of the four sync states takes priority and leaves the status text unselected. Otherwise
     * the text depends on the device. Irobot maps sensorState to clean, start or stop, and any
     * other code shows dock. Xiaomi clean devices map to start, pause or dock. All other devices
     * show indoor or outdoor.
     */
    private fun initLayoutStatus(
        viewHolder: StatusViewHolder,
        listPosition: Int
    ) {
        val device = mDatas!![listPosition]
        val deviceTypeToken = device.deviceTypeToken ?: ""
        val isOn = device.homeStatus ?: ""
        val zigbeeStatus = device.zigbeeStatus ?: ""
        viewHolder.mStatusName.text = device.deviceName

        LogUtils.e("initLayoutStatus ===========${device.deviceName}")

        viewHolder.mStatus.isSelected = false
        if (zigbeeStatus == "PENDING") {
            viewHolder.mStatus.text = mContext.getString(R.string.synchronizing)
        } else if (zigbeeStatus == "FAILED") {
            viewHolder.mStatus.text = mContext.getString(R.string.sync_error)
        } else if (zigbeeStatus == "DELETING") {
            viewHolder.mStatus.text = mContext.getString(R.string.deleting)
        } else if (zigbeeStatus == "DELETE_FAILED") {
            viewHolder.mStatus.text = mContext.getString(R.string.delete_failed)
        } else {
            viewHolder.mStatus.isSelected = true
            if (deviceTypeToken == ThingType.Irobot.type) {
                val statusStr = if (device.sensorState == DeviceUtils.IrobotState.Clean.code) {
                    mContext.getString(R.string.clean)
                } else if (device.sensorState == DeviceUtils.IrobotState.On.code) {
                    mContext.getString(R.string.start)
                } else if (device.sensorState == DeviceUtils.IrobotState.Off.code) {
                    mContext.getString(R.string.stop)
                } else {
                    mContext.getString(R.string.dock)
                }
                viewHolder.mStatus.text = statusStr
            } else if (DeviceUtils.isXiaomiDevice(device) && DeviceUtils.isXiaomiCleanDevice(device)) {
                viewHolder.mStatus.text = if (device.sensorState == DeviceUtils.XiaomiCleanState.On.code) {
                    mContext.getString(R.string.start)
                } else if (device.sensorState == DeviceUtils.XiaomiCleanState.Off.code) {
                    mContext.getString(R.string.pause)
                } else {
                    mContext.getString(R.string.dock)
                }
            } else {
                // homeStatus is lowercased and compared with "indoor", which is STATUS_IN
                // lowercased with its space removed. "InDoor" shows indoor, while "In Door"
                // becomes "in door", does not match, and shows outdoor.
                viewHolder.mStatus.text =
                    if (isOn.lowercase(Locale.getDefault()) == STATUS_IN.lowercase(Locale.getDefault()).replace(" ", "")) {
                        mContext.getString(R.string.indoor)
                    } else {
                        mContext.getString(R.string.outdoor)
                    }
            }
        }
        val typeImage = PreferencesUtiles.getSpString(
            mContext,
            "device_icon_type",
            ""
        )

        // The icon is lit by the same indoor test for every status row, robot and Xiaomi rows
        // included.
        DeviceUtils.displayDeviceIcon(
            typeImage,
            device,
            mListDeviceType,
            mIconDeviceTypes,
            viewHolder.mStatusAva,
            isOn.lowercase(Locale.getDefault()) == STATUS_IN.lowercase(Locale.getDefault()).replace(" ", "")
        )
    }

    /**
     * Binds coordinator rows. Unlike the status row, the icon is drawn before the text, through
     * the displayDeviceIcon variant that takes null and then the view. Outside the sync states,
     * the status text is the device's soundStatus.
     */
    private fun initLayoutSound(
        viewHolder: StatusViewHolder,
        listPosition: Int
    ) {
        val device = mDatas!![listPosition]
        val zigbeeStatus = device.zigbeeStatus ?: ""
        viewHolder.mStatusName.text = device.deviceName

        LogUtils.e("initLayoutSound =========== ${device.deviceName}")

        val typeImage = PreferencesUtiles.getSpString(
            mContext,
            "device_icon_type",
            ""
        )
        DeviceUtils.displayDeviceIcon(
            typeImage,
            device,
            mListDeviceType,
            mIconDeviceTypes,
            null,
            viewHolder.mStatusAva
        )
        viewHolder.mStatus.isSelected = false
        if (zigbeeStatus == "PENDING") {
            viewHolder.mStatus.text = mContext.getString(R.string.synchronizing)
        } else if (zigbeeStatus == "FAILED") {
            viewHolder.mStatus.text = mContext.getString(R.string.sync_error)
        } else if (zigbeeStatus == "DELETING") {
            viewHolder.mStatus.text = mContext.getString(R.string.deleting)
        } else if (zigbeeStatus == "DELETE_FAILED") {
            viewHolder.mStatus.text = mContext.getString(R.string.delete_failed)
        } else {
            viewHolder.mStatus.isSelected = true
            viewHolder.mStatus.text = device.soundStatus
        }
    }

    /**
     * Counts the backing list, which also includes any add tile, since that tile is just a device
     * with an empty token.
     */
    override fun getItemCount(): Int {
        return mDatas!!.size
    }

    fun setItemClickListener(listener: ItemClickListener?) {
        this.mClickListener = listener
    }

    /**
     * Tapping the row plays a scale animation, flips the icon's selected state and reports the new
     * state. The flip is local only, and the next bind resets it from isChoose. Tapping the
     * settings frame opens the device instead.
     */
    inner class DeviceViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val mDeviceIcon: SimpleDraweeView
        val mDeviceName: TextView
        val mDeviceRoom: TextView
        val mValue: TextView?
        private val mSetting: FrameLayout
        private val mImgSetting: ImageView

        init {
            mDeviceIcon = itemView.findViewById(R.id.img_device)
            mDeviceName = itemView.findViewById(R.id.device_name)
            mDeviceRoom = itemView.findViewById(R.id.room_name)
            mValue = itemView.findViewById(R.id.value)
            mSetting = itemView.findViewById(R.id.setting)
            mImgSetting = itemView.findViewById(R.id.img_setting)

            mDeviceRoom.isSelected = true
            mDeviceName.isSelected = true
            itemView.setSafeOnClickListener {
                DeviceUtils.scaleView(itemView,1f,0.8f)
                mDeviceIcon.isSelected = !mDeviceIcon.isSelected
                mClickListener?.onTurnOnOffClick(adapterPosition, mDeviceIcon.isSelected)
            }

            mImgSetting.isSelected = true
            mSetting.setSafeOnClickListener {
                mClickListener?.onItemDeviceClick(adapterPosition)
            }
        }
    }

    inner class AddViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val mAddDevice: ImageView
        init {
            mAddDevice = itemView.findViewById(R.id.btn_add_device)

            itemView.setSafeOnClickListener {
                mClickListener?.onAddDevice()
            }
            mAddDevice.setSafeOnClickListener {
                mClickListener?.onAddDevice()
            }
        }
    }

    /**
     * Handles both status and sound rows with the same tap behaviour as DeviceViewHolder. The
     * reported on/off value is simply the flipped icon state, not the value of homeStatus.
     */
    inner class StatusViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val mStatusAva: SimpleDraweeView
        val mStatusName: TextView
        val mStatus: TextView
        private val mSetting: FrameLayout
        private val mImgSetting: ImageView

        init {
            mStatusAva = itemView.findViewById(R.id.img_device)
            mStatusName = itemView.findViewById(R.id.device_name)
            mStatus = itemView.findViewById(R.id.value)
            mSetting = itemView.findViewById(R.id.setting)
            mImgSetting = itemView.findViewById(R.id.img_setting)

            mStatusName.isSelected = true
            mStatus.isSelected = true
            itemView.setSafeOnClickListener {
                DeviceUtils.scaleView(itemView,1f,0.8f)
                mStatusAva.isSelected = !mStatusAva.isSelected
                mClickListener?.onTurnOnOffClick(adapterPosition, mStatusAva.isSelected)
            }
            mImgSetting.isSelected = true
            mSetting.setSafeOnClickListener {
                mClickListener?.onItemDeviceClick(adapterPosition)
            }

            mImgSetting.isSelected = true
            mSetting.setSafeOnClickListener {
                mClickListener?.onItemDeviceClick(adapterPosition)
            }
        }
    }

    /**
     * These constants are the view type ids shared by getItemViewType, onCreateViewHolder and
     * onBindViewHolder, so they must stay distinct.
     */
    companion object {
        private const val TYPE_ADD_DEVICE = 0
        private const val TYPE_MODE_DEVICE = 1
        private const val TYPE_MODE_STATUS = 2
        private const val TYPE_MODE_SOUND_DEVICE = 3

        private const val STATUS_IN = "In Door"
        private const val STATUS_OUT = "Out Door"
    }
}
