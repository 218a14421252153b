/*
 * Shows a list of devices in a RecyclerView, where each row is a selectable device, a removable
 * device or an "add device" tile. Callers fill the list with addDatas or bindDatas and supply the
 * infrared and icon type lists, which all rows use to draw device icons. getItemViewType picks the
 * row kind from each device's token and the current layoutType. onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder fills it in. Clicks are sent to an
 * ItemChooseDeviceListener or an ItemRemoveDeviceListener, and the adapter never changes the
 * selection state itself.
 */
package com.galrelia.smarthome.ui.setting.favdevc

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.card.MaterialCardView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType
import com.galrelia.smarthome.service.model.device.type.IconDeviceType
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.ItemChooseDeviceListener
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.view.setSafeOnClickListener
import java.lang.ref.WeakReference

/**
 * When mustUsingSafeClick is true, row and remove clicks use the setSafeOnClickListener extension
 * instead of a plain setOnClickListener.
 */
class ChooseDeviceAdapter(
    val context: Context,
    val mustUsingSafeClick: Boolean = false
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    enum class ItemLayoutType { TYPE_NORMAL, TYPE_ADD, TYPE_REMOVE }

    /**
     * The nullable type is never used for a null value here, because both setters take non-null
     * lists. That is why the `!!` reads below hold.
     */
    private var mDatas: MutableList<DeviceEntity>? = arrayListOf()
    private var mListener: ItemChooseDeviceListener? = null
    private var mListenerRemoveItem: ItemChooseDeviceListener.ItemRemoveDeviceListener? = null

    private var mListDeviceType = listOf<InfraredDeviceType>()
    private var mIconDeviceTypes: List<IconDeviceType>? = listOf()

    private val noRoom = ""

    /**
     * Sets the view type for every device that has a token. Devices with an empty token always
     * become TYPE_ADD, whatever this value is.
     */
    private var layoutType = ItemLayoutType.TYPE_NORMAL;

    /**
     * Copies the given items into the current list. After bindDatas, that list is the caller's own
     * list, so the caller's list is cleared and refilled too.
     */
    fun addDatas(datas: List<DeviceEntity>) {
        mDatas?.clear()
        mDatas?.addAll(datas)
        notifyDataSetChanged()
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes made outside the adapter
     * appear on the next refresh.
     */
    fun bindDatas(datas: MutableList<DeviceEntity>) {
        this.mDatas = datas
        notifyDataSetChanged()
    }

    /**
     * An out-of-range position falls back to the first item. For example, position 5 in a
     * three-item list returns the item at index 0.
     */
    fun getItem(position: Int): DeviceEntity {
        return if (position >= 0 && position <= mDatas!!.size - 1) {
            mDatas!![position]
        } else {
            mDatas!![0]
        }
    }

    fun addListDeviceType(deviceTypes: List<InfraredDeviceType>) {
        mListDeviceType = deviceTypes
        notifyDataSetChanged()
    }

    fun addIconDeviceTypes(deviceTypes: List<IconDeviceType>?) {
        mIconDeviceTypes = deviceTypes
        notifyDataSetChanged()
    }

    fun getData(): List<DeviceEntity>? {
        return mDatas
    }

    val data: List<DeviceEntity>?
        @JvmName("data") get() = mDatas

    fun clearAllData(){
        mDatas?.clear()
        notifyDataSetChanged()
    }

    fun getSizeData(): Int {
        return mDatas?.size ?: 0
    }

    fun clear() {
        mDatas?.clear()
        notifyDataSetChanged()
    }

    private val mContext = WeakReference(context)

    /**
     * Example: with layoutType TYPE_REMOVE, a device whose token is "" gets ordinal 1 (TYPE_ADD),
     * and a device with any non-empty token gets ordinal 2.
     */
    override fun getItemViewType(position: Int): Int {
        return if (TextUtils.isEmpty(mDatas?.get(position)!!.token))
            ItemLayoutType.TYPE_ADD.ordinal else layoutType.ordinal
    }

    /**
     * Any view type other than ADD or NORMAL gets the remove layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == ItemLayoutType.TYPE_ADD.ordinal) {
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_add_more_device, parent, false)
            return AddViewHolder(view)
        }else if (viewType == ItemLayoutType.TYPE_NORMAL.ordinal){
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.choose_device_item, parent, false)
            return DeviceViewHolder(view)
        }else{
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.remove_device_item, parent, false)
            return RemoveDeviceViewHolder(view)
        }
    }

    override fun getItemCount(): Int {
        return mDatas!!.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Binding stops if the Context has been garbage collected, leaving the row as it was.
        // TYPE_ADD rows have nothing to bind.
        if (mContext.get() == null) return

        val type = holder.itemViewType
        val data = mDatas!![position]

        if (type == ItemLayoutType.TYPE_NORMAL.ordinal){
            val holderDevice = holder as DeviceViewHolder
            // The icon style preference is read on each bind, so a change in preferences shows up
            // the next time a row is bound.
            val deviceIconType = PreferencesUtiles.getSpString(
                mContext.get(),
                "device_icon_type",
                ""
            )
            DeviceUtils.displayDeviceIcon(
                deviceIconType,
                data,
                mListDeviceType,
                mIconDeviceTypes,
                holderDevice.mDeviceUrl,
                true
            );
            // The check box only shows data.isChoose. A click does not toggle it, so the listener
            // must update the entity and refresh the row.
            holderDevice.mCheckFav.isChecked = data.isChoose
            holderDevice.mDeviceName.text = data.deviceName
            // The room name is blank when there is no area, when the area name is empty, or when
            // the area's type token is "home". Otherwise the area name is shown.
            holderDevice.roomName.text =
                if (data.area == null || data.area?.name.isNullOrEmpty()) noRoom
                else if (data.area!!.areaTypeToken != "home") data.area!!.name
                else noRoom
            holderDevice.mDeviceName.isSelected = true
        }else if (type == ItemLayoutType.TYPE_REMOVE.ordinal){
            val holderDevice = holder as RemoveDeviceViewHolder
            val deviceIconType = PreferencesUtiles.getSpString(
                mContext.get(),
                "device_icon_type",
                ""
            )
            DeviceUtils.displayDeviceIcon(
                deviceIconType,
                data,
                mListDeviceType,
                mIconDeviceTypes,
                holder.mDeviceUrl,
                true
            );
            holderDevice.mDeviceName.text = data.deviceName
            holderDevice.mDeviceName.isSelected = true
            holderDevice.mRoot.alpha = 1f
            // The elevation is the _2sdp dimension converted to pixels, or 0 if the Context is
            // gone.
            holderDevice.mRoot.elevation = mContext.get()?.resources?.getDimensionPixelOffset(R.dimen._2sdp)?.toFloat() ?: 0f
            // This listener is attached on every bind, in addition to the one attached when the
            // holder was created.
            holderDevice.frameSetting.setSafeOnClickListener {
                mListenerRemoveItem?.onItemRemove(holderDevice.position)
            }
        }
    }

    fun setItemCheckChangeListener(listener: ItemChooseDeviceListener?) {
        this.mListener = listener
    }

    fun setItemRemoveListener(listenerRemove: ItemChooseDeviceListener.ItemRemoveDeviceListener) {
        this.mListenerRemoveItem = listenerRemove
    }

    /**
     * This does not call notifyDataSetChanged, so rows that are already bound keep their old type
     * until the next refresh.
     */
    fun setLayoutType(type: ItemLayoutType) {
        this.layoutType = type
    }

    open inner class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var mCheckFav: CheckBox
        val mDeviceName: TextView = itemView.findViewById(R.id.device_name)
        val roomName = itemView.findViewById<TextView>(R.id.room_name)
        val mDeviceUrl: SimpleDraweeView = itemView.findViewById(R.id.img_device)
        val mRoot = itemView.findViewById<MaterialCardView>(R.id.card)
        val frameSetting = itemView.findViewById<FrameLayout>(R.id.setting)

        /**
         * If the id is missing, findViewById returns null, which fails Kotlin's non-null check on
         * this property. The catch then puts in a CheckBox that is never attached to the layout,
         * so the listener still gets a view.
         */
        init {
            // Not every item layout contains the favourite check box
            try {
                mCheckFav = itemView.findViewById(R.id.fav_check)
            } catch (e: Exception) {
                mCheckFav = CheckBox(itemView.context)
            }
            if (mustUsingSafeClick) {
                itemView.setSafeOnClickListener {
                    LogUtils.s("Position: $position")
                    // The adapter position at click time is passed together with the check box, so
                    // the listener can update the right entity.
                    mListener?.onItemCheckChange(this.mCheckFav, this.position)
                }
            } else {
                itemView.setOnClickListener {
                    LogUtils.s("Position: $position")
                    mListener?.onItemCheckChange(this.mCheckFav, this.position)
                }
            }

        }
    }

    /**
     * Because this class inherits from DeviceViewHolder, clicking the whole row still reports
     * onItemCheckChange. The settings frame reports onItemRemove.
     */
    inner class RemoveDeviceViewHolder(itemView: View) : DeviceViewHolder(itemView) {
        init {
            if (mustUsingSafeClick) {
                frameSetting.setSafeOnClickListener {
                    LogUtils.s("Remove Position: $position")
                    mListenerRemoveItem?.onItemRemove(this.position)
                }
            } else {
                frameSetting.setOnClickListener {
                    LogUtils.s("Remove Position: $position")
                    mListenerRemoveItem?.onItemRemove(this.position)
                }
            }
        }
    }

    /**
     * The whole tile and the add image both call onAddDevice, so a click anywhere on the tile
     * starts the add flow.
     */
    inner class AddViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        private var mAddDevice: ImageView? = null

        init {
            itemView.setOnClickListener(this)
            mAddDevice = itemView.findViewById(R.id.add_device)
            mAddDevice?.setSafeOnClickListener {
                mListener?.onAddDevice()
            }
        }

        override fun onClick(v: View) {
            mListener?.onAddDevice()
        }
    }
}
