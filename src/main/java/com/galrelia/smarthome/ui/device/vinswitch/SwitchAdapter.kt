/*
 * A RecyclerView adapter that shows each DeviceEntity as one gang of a wall switch. A row with an
 * empty token becomes an "add device" slot; any other row shows the device's name, room, icon and
 * connection state. The gang artwork depends on the total list size and the row position. Taps on
 * the card go back through ItemClickListener: an add request, or an on/off toggle that shows a
 * progress spinner until a payload rebind or a 10-second timer hides it. Binding and click
 * handling share mDatas and mMsgAddDevice, so the add-slot label also marks which rows count as
 * add slots when tapped.
 */
package com.galrelia.smarthome.ui.device.vinswitch

import android.content.Context
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.card.MaterialCardView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.area.AreaEntity
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType
import com.galrelia.smarthome.service.model.device.type.IconDeviceType
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.UserPreferencesUtils
import com.galrelia.smarthome.utils.view.SafeClickListener
import com.galrelia.smarthome.utils.view.setSafeOnClickListener
import com.wang.avi.AVLoadingIndicatorView

/**
 * mContext may be null, but device-slot binding reads colors through mContext!!, so binding a
 * device row needs a real context.
 */
open class SwitchAdapter(val mContext: Context?) : RecyclerView.Adapter<SwitchAdapter.SwitchViewHolder>() {

    /**
     * Starts empty. addDevices stores the caller's list object itself rather than a copy.
     */
    protected var mDatas: MutableList<DeviceEntity>? = ArrayList<DeviceEntity>()
    protected var mItemClickListener: ItemClickListener? = null
    private var mListDeviceType: List<InfraredDeviceType>? = null
    private var mIconDeviceTypes: List<IconDeviceType>? = null
    /**
     * This is both the text shown on add slots and the value that click handlers compare a row's
     * name against, so a device whose name equals it is handled as an add slot on tap.
     */
    private var mMsgAddDevice: String = mContext?.getString(R.string.add_device_title) ?: ""

    /**
     * Gang artwork picked by handleSwitchNSlot from the list size and the row position.
     */
    private var ic_sw_2_left: Int = R.drawable.ic_switch_2_left
    private var ic_sw_2_right: Int = R.drawable.ic_switch_2_right
    private var ic_sw_3_1: Int = R.drawable.ic_switch_3_1
    private var ic_sw_3_2: Int = R.drawable.ic_switch_3_2
    private var ic_sw_3_3: Int = R.drawable.ic_switch_3_3
    private var ic_sw_4_1: Int = R.drawable.ic_switch_4_1
    private var ic_sw_4_2: Int = R.drawable.ic_switch_4_2
    private var ic_sw_4_3: Int = R.drawable.ic_switch_4_3
    private var ic_sw_4_4: Int = R.drawable.ic_switch_4_4

    fun getDatas(): List<DeviceEntity>? {
        return mDatas
    }

    /**
     * Replaces the whole list and rebinds every row.
     */
    fun addDevices(device: MutableList<DeviceEntity>) {
        mDatas = device
        notifyDataSetChanged()
    }

    /**
     * Despite the nullable return type, an out-of-range position throws rather than returning
     * null.
     */
    fun getItem(position: Int): DeviceEntity? {
        return mDatas!!.get(position)
    }

    /**
     * Does not notify, so rows already bound keep the old text until they are rebound, while click
     * handling compares against the new value.
     */
    fun setMsgAddDevice(msg: String) {
        mMsgAddDevice = msg
    }

    fun addListDeviceType(deviceTypes: List<InfraredDeviceType>?) {
        mListDeviceType = deviceTypes
        notifyDataSetChanged()
    }

    fun addIconDeviceTypes(deviceTypes: List<IconDeviceType>?) {
        mIconDeviceTypes = deviceTypes
        notifyDataSetChanged()
    }

    /**
     * Clears the list in place, and that list is the same object given to addDevices, so the
     * caller's list is emptied too.
     */
    fun removeAll() {
        if (mDatas != null) {
            mDatas!!.removeAll(mDatas!!)
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SwitchViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.switch_new_item, parent, false)
        return SwitchViewHolder(v)
    }

    /**
     * Relies on mDatas being non-null, which the shown setters keep true.
     */
    override fun getItemCount(): Int {
        return mDatas!!.size
    }

    /**
     * Any non-empty payload, whatever its content, first hides the command spinner and shows the
     * icon again, then does the same full bind.
     */
    override fun onBindViewHolder(holder: SwitchViewHolder, position: Int, payloads: MutableList<Any?>) {
        if (payloads.isEmpty()) {
            // Payload rỗng -> full bind như bình thường
            onBindViewHolder(holder, position)
        } else {
            // Payload không rỗng -> partial update
            // Ẩn progress, hiện lại icon device
            holder.pbCmd?.setVisibility(View.GONE)
            holder.imgDevice?.setVisibility(View.VISIBLE)

            // vẫn gọi onBindViewHolder(holder, position) để update status cho item
            onBindViewHolder(holder, position)
            return
        }
    }

    /**
     * An empty token makes an add slot. The status string decides the rest: "active" means
     * switched on and "deleting" means being removed.
     */
    override fun onBindViewHolder(holder: SwitchViewHolder, position: Int) {
        val entity = mDatas!!.get(position)
        val status = entity.status ?: ""
        // For example, status null becomes "" here, so the row is treated as neither active nor
        // deleting.
        val isSwitchActive = status == "active"
        val isDeleting = status == "deleting"
        
        val disconnected = entity.isDisconnected
        val hasToken = !TextUtils.isEmpty(entity.token)
        
        // Views are recycled between add slots and device slots, so each branch sets every view
        // that the other branch changes.
        if (!hasToken) {
            // --- ADD DEVICE SLOT ---
            holder.imgDevice.visibility = View.INVISIBLE
            holder.roomName?.visibility = View.INVISIBLE
            holder.deviceValue?.visibility = View.INVISIBLE
            holder.btnAdd?.visibility = View.VISIBLE
            
            holder.name?.isSelected = true
            holder.name?.text = mMsgAddDevice

            // The permission label is set only on the add slot. Device rows hide it.
            if (isMember()) {
                holder.viewPermission!!.visibility = View.VISIBLE
            } else {
                holder.viewPermission!!.visibility = View.GONE
            }
            
            // An add slot is darkened when its entity is disconnected or deleting, and otherwise
            // gets the card color saved when the holder was created.
            if (disconnected || isDeleting) {
                holder.card?.setCardBackgroundColor(
                    mContext!!.resources.getColor(R.color.black_trans_95)
                )
            } else {
                holder.card?.setCardBackgroundColor(holder.defaultCardBackground)
            }
        } else {
            // --- DEVICE SLOT ---
            holder.btnAdd?.visibility = View.INVISIBLE // Ẩn dấu cộng nếu đã có device
            holder.viewPermission?.visibility = View.GONE
            holder.card?.setCardBackgroundColor(holder.defaultCardBackground)
            // This restores what the add branch hid or recolored, so the holder can be reused
            // safely.
            holder.imgDevice.visibility = View.VISIBLE
            holder.roomName?.visibility = View.VISIBLE
            holder.deviceValue?.visibility = View.VISIBLE // Ban đầu hiện, sau đó sẽ update
            
            holder.name?.text = entity.deviceName
            holder.name?.isSelected = !disconnected && !isDeleting
            
            // Xử lý text hiển thị trạng thái (Deleting / Disconnected)
            if (isDeleting) {
                holder.deviceValue?.visibility = View.VISIBLE
                holder.deviceValue?.text = mContext?.getString(R.string.deleting) ?: ""
            } else if (disconnected) {
                holder.deviceValue?.visibility = View.VISIBLE
                holder.deviceValue?.text = mContext?.getString(R.string.disconnected) ?: ""
            } else {
                // In the normal state the status text is hidden again, overriding the VISIBLE set
                // a few lines above.
                holder.deviceValue?.visibility = View.INVISIBLE
            }
            
            // Màu viền Card theo trạng thái
            holder.card?.strokeColor = if (disconnected || isDeleting) {
                mContext!!.resources.getColor(R.color.text_unselected)
            } else {
                mContext!!.resources.getColor(R.color.colorPrimary)
            }
            
            // Tên phòng
            val area: AreaEntity? = entity.area
            // A room name is shown only when the area has a non-empty parentAreaToken. Otherwise
            // it is cleared so a recycled row does not keep an old name.
            if (area != null && !TextUtils.isEmpty(area.parentAreaToken)) {
                val roomName = area.name
                holder.roomName?.text = roomName
                holder.roomName?.isSelected = !disconnected && !isDeleting && isSwitchActive
            } else {
                holder.roomName?.text = ""
            }

            // Update icon
            val deviceIconType = PreferencesUtiles.getSpString(mContext, "device_icon_type", "")
            val showToolTip = !disconnected && !isDeleting && isSwitchActive
            
            DeviceUtils.displayDeviceIcon(deviceIconType, entity, mListDeviceType, mIconDeviceTypes, holder.imgDevice, showToolTip)
        }

        // --- BINDING ICON CHO SWITCH ITEM (imgItem) ---
        when (mDatas!!.size) {
            2 -> handleSwitch2Slot(holder, position)
            3 -> handleSwitch3Slot(holder, position)
            4 -> handleSwitch4Slot(holder, position)
            else -> holder.imgItem?.setImageResource(R.drawable.ic_switch1)
        }
    }

    // Cụm 1: 2 Gang
    private fun handleSwitch2Slot(holder: SwitchViewHolder, position: Int) {
        // Only position 0 gets the left half. Every other position gets the right half.
        if (position == 0) {
            holder.imgItem?.setImageResource(ic_sw_2_left)
        } else {
            holder.imgItem?.setImageResource(ic_sw_2_right)
        }
    }

    // Cụm 2: 3 Gang
    private fun handleSwitch3Slot(holder: SwitchViewHolder, position: Int) {
        // The else branch covers position 0 as well as anything out of range.
        when(position) {
            1 -> holder.imgItem?.setImageResource(ic_sw_3_2)
            2 -> holder.imgItem?.setImageResource(ic_sw_3_3)
            else -> holder.imgItem?.setImageResource(ic_sw_3_1)
        }
    }

    // Cụm 3: 4 Gang
    private fun handleSwitch4Slot(holder: SwitchViewHolder, position: Int) {
        when(position) {
            1 -> holder.imgItem?.setImageResource(ic_sw_4_2)
            2 -> holder.imgItem?.setImageResource(ic_sw_4_3)
            3 -> holder.imgItem?.setImageResource(ic_sw_4_4)
            else -> holder.imgItem?.setImageResource(ic_sw_4_1)
        }
    }

    /**
     * Declared inner so that click handlers can read the adapter's mDatas, mMsgAddDevice and
     * listener.
     */
    inner class SwitchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView? = itemView.findViewById<TextView>(R.id.device_name)
        val imgItem: ImageView? = itemView.findViewById<ImageView>(R.id.img_item)
        val imgDevice: SimpleDraweeView = itemView.findViewById<SimpleDraweeView>(R.id.img_device)
        val btnAdd: ImageView? = itemView.findViewById<ImageView>(R.id.img_add_device)
        val pbCmd: AVLoadingIndicatorView? = itemView.findViewById<AVLoadingIndicatorView>(R.id.pb_cmd)
        val card: MaterialCardView? = itemView.findViewById<MaterialCardView>(R.id.card)
        /**
         * Captured once at creation, so binding can restore the card color after an add slot was
         * darkened.
         */
        val defaultCardBackground = card?.cardBackgroundColor
        val roomName: TextView? = itemView.findViewById<TextView>(R.id.room_name)
        val deviceValue: TextView? = itemView.findViewById<TextView>(R.id.value) // "Disconnected", etc.
        val viewPermission: TextView? = itemView.findViewById<TextView>(R.id.not_authenticated)

        /**
         * One timer per holder. Each toggle tap replaces it.
         */
        var mTimer: Handler? = null

        init {
            // A tap on the gang image on an add slot asks to add a device, and only for
            // non-members. On any other row it asks to edit.
            imgItem?.setSafeOnClickListener{
                val name_clicked = name?.text?.toString() ?: ""
                if (name_clicked == mMsgAddDevice) {
                    if (!isMember()) {
                        if (mItemClickListener != null) {
                            mItemClickListener!!.onAddDevice(getAdapterPosition())
                        }
                    }
                }else{
                    if (mItemClickListener != null) {
                        mItemClickListener!!.onEditDevice(getAdapterPosition())
                    }
                }
            }
            // A tap on the whole item, with the push-down animation.
            DeviceUtils.setPushDownAnim(itemView, SafeClickListener(onClick = {
                try {
                    // Rows being deleted ignore taps.
                    if (isDeleting(getAdapterPosition())) return@SafeClickListener
                    
                    val current_name = name?.text?.toString() ?: ""
                    // The add slot is recognized by its shown text rather than by its token.
                    // Unlike the image tap above, this path does not check isMember().
                    if (current_name == mMsgAddDevice) {
                        if (mItemClickListener != null) {
                            mItemClickListener!!.onAddDevice(getAdapterPosition())
                        }
                    } else {
                        // Disconnected devices ignore taps, with no spinner and no callback.
                        val entity = mDatas?.get(getAdapterPosition()) ?: return@SafeClickListener
                        if (entity.isDisconnected) return@SafeClickListener

                        val item = getItem(getAdapterPosition())
                        if (item == null || mItemClickListener == null) {
                            return@SafeClickListener
                        }

                        // The request is the opposite of the current state. Status "active" sends
                        // false, and any other status sends true.
                        val isOn = item.status == "active"

                        if (mItemClickListener != null) {
                            mItemClickListener!!.onTurnStateDevice(getAdapterPosition(), !isOn)
                        }
                        
                        // The spinner stays up until a payload rebind hides it or the timer below
                        // fires.
                        pbCmd?.visibility = View.VISIBLE
                        imgDevice.visibility = View.INVISIBLE
                        
                        // Hide the progress again after 10 seconds
                        if (mTimer != null) {
                            mTimer!!.removeCallbacksAndMessages(null)
                            mTimer = null
                        }
                        // The no-argument Handler uses the current thread's looper, which for a
                        // click callback is the main thread.
                        mTimer = Handler()
                        mTimer!!.postDelayed(
                            {
                                // Only the context is checked, so if the holder has been rebound
                                // to another row by the time this runs, that row's spinner is
                                // hidden.
                                if (mContext != null) {
                                    pbCmd?.visibility = View.GONE
                                    imgDevice.visibility = View.VISIBLE
                                }
                            }, 10000
                        )
                    }
                } catch (e: Exception) {
                    LogUtils.e("Index device wrong")
                }
            }))
        }
    }

    open fun setItemClickListener(listener: ItemClickListener) {
        mItemClickListener = listener
    }

    /**
     * After this, card taps stop before showing the spinner, and image taps do nothing.
     */
    fun removeClickCallback() {
        mItemClickListener = null
    }

    /**
     * Out-of-range positions, such as -1, report false instead of throwing.
     */
    private fun isDeleting(position: Int): Boolean {
        try {
            val status = mDatas?.get(position)?.status ?: ""
            return status == "deleting"
        } catch (e: java.lang.Exception) {
            return false
        }
    }

    /**
     * With no context the user is treated as a non-member, so the permission label is hidden and
     * the add action through the image is allowed.
     */
    fun isMember(): Boolean {
        if (mContext == null) {
            return false
        }
        val homeToken = AppTokenManager.getInstance().getHomeToken(mContext)
        return UserPreferencesUtils.isMember(mContext, homeToken)
    }

    /**
     * onEditDevice has an empty default body, so implementers may leave it out.
     */
    interface ItemClickListener {
        fun onAddDevice(position: Int)
        fun onTurnStateDevice(position: Int, state: Boolean)
        fun onEditDevice(position: Int) {}
    }
}
