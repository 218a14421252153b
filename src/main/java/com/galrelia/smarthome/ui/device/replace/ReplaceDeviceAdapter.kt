/*
 * Shows a list of devices to choose a replacement from, along with rows whose token is empty that
 * act as an add-device entry. Each row's view type comes from the item's token. The add layout and
 * the device card are inflated and bound to match that type. Device cards draw their icon from the
 * icon mode stored in preferences and from the lists passed to addListDeviceType and
 * addIconDeviceTypes. The card whose deviceToken equals deviceTokenSelected is checked and
 * highlighted. Taps go to the listener from setItemCheckChangeListener, and the adapter itself
 * never changes deviceTokenSelected, so callers set it and refresh.
 */
package com.galrelia.smarthome.ui.device.replace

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
import com.galrelia.smarthome.base.BaseAdapter
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType
import com.galrelia.smarthome.service.model.device.type.IconDeviceType
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.ItemChooseDeviceListener
import com.galrelia.smarthome.utils.PreferencesUtiles

class ReplaceDeviceAdapter(val context: Context) :BaseAdapter<DeviceEntity>(context)  {

    private var mIconDeviceTypes: List<IconDeviceType>? = null
    private var mListener: ItemChooseDeviceListener? = null
    private var mListDeviceType: List<InfraredDeviceType>? =
        null
    /**
     * Compared with each row's deviceToken at bind time, so after changing it the caller must
     * notify the adapter for the check mark, opacity and stroke to follow.
     */
    var deviceTokenSelected: String = ""

    /**
     * Every bound card's icon depends on this list, so all rows are redrawn rather than one.
     */
    fun addListDeviceType(deviceTypes: List<InfraredDeviceType>) {
        this.mListDeviceType = deviceTypes
        notifyDataSetChanged()
    }

    fun addIconDeviceTypes(deviceTypes: List<IconDeviceType>?) {
        this.mIconDeviceTypes = deviceTypes
        notifyDataSetChanged()
    }

    fun setItemCheckChangeListener(listener: ItemChooseDeviceListener) {
        this.mListener = listener
    }

    fun getDatas(): MutableList<DeviceEntity>? {
        return getItems()
    }

    /**
     * Items with a null or empty token become the add row. The !! means a null item list throws
     * instead of falling back to a type.
     */
    override fun getItemViewType(position: Int): Int {
        val dataSource = getItems()
            val item = dataSource?.get(position)!!
            if (TextUtils.isEmpty(item.token)) {
                return ItemLayoutType.TYPE_ADD.ordinal
            }
        return ItemLayoutType.TYPE_NORMAL.ordinal
    }

    override fun setViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ItemLayoutType.TYPE_ADD.ordinal) {
            val view: View =
                LayoutInflater.from(parent?.context).inflate(com.galrelia.smarthome.R.layout.item_add_replace_device, parent, false)
            AddViewHolder(view)
        } else {
            val view: View =
                LayoutInflater.from(parent?.context).inflate(com.galrelia.smarthome.R.layout.choose_replace_device_item, parent, false)
            DeviceViewHolder(view)
        }
    }

    /**
     * The view type is recomputed from the position, and the cast matches because setViewHolder
     * built the holder from that same type.
     */
    override fun onBindData(holder: RecyclerView.ViewHolder?, data: DeviceEntity, position: Int) {
        val viewHolderIsAddOrNormal = getItemViewType(position)
        if (viewHolderIsAddOrNormal == ItemLayoutType.TYPE_ADD.ordinal) {
            // Set attributes for add view holder
            initLayoutAdd(holder as AddViewHolder)
        } else {
            initLayoutDevice(holder as DeviceViewHolder, data, position)
        }
    }

    private fun initLayoutAdd(holder: AddViewHolder) {
    }

    private fun initLayoutDevice(
        holder: DeviceViewHolder,
        data: DeviceEntity,
        position: Int
    ) {
        // A null deviceToken becomes "" before it is compared with the selection.
        val deviceToken = data.deviceToken ?: ""
        val isDisconnected: Boolean = data.isDisconnected
        val mode = PreferencesUtiles.getSpString(context, "device_icon_type", "")
        DeviceUtils.displayDeviceIcon(
            mode,
            data,
            mListDeviceType,
            mIconDeviceTypes,
            holder.mDeviceUrl,
            !isDisconnected
        )
        holder.mCheckFav.isChecked = deviceToken == deviceTokenSelected
        holder.mDeviceName.text = data.deviceName
        holder.mDeviceName.isSelected = !isDisconnected
        // Disconnected rows stay fully opaque, while connected rows are dimmed unless selected.
        // For example, a selected connected row gets 1.0 and every other connected row gets 0.6.
        if (isDisconnected) {
            holder.mRoot.alpha = 1.0f
        } else {
            holder.mRoot.alpha = if (deviceToken == deviceTokenSelected) {
                1.0f
            } else {
                0.6f
            }
        }
        // The selected state of both text views follows the connection state, so any state-based
        // styling comes from the layout resources.
        holder.value.isSelected = !isDisconnected
        holder.value.text = if (isDisconnected) context.getString(R.string.disconnected) else ""
        // The stroke uses the unselected text colour for disconnected devices and the primary
        // colour otherwise.
        if (isDisconnected) {
            holder.mRoot.strokeColor = context.resources.getColor(R.color.text_unselected)
        } else {
            holder.mRoot.strokeColor = context.resources.getColor(R.color.colorPrimary)
        }
    }

    inner class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mDeviceName: TextView = itemView.findViewById(R.id.device_name)
        private val mOuterCheckBox: FrameLayout = itemView.findViewById(R.id.setting)
        val mCheckFav: CheckBox = itemView.findViewById(R.id.fav_check)
        val mDeviceUrl: SimpleDraweeView = itemView.findViewById(R.id.img_device)
        val value = itemView.findViewById<TextView>(R.id.value)
        val mRoot = itemView.findViewById<MaterialCardView>(R.id.card)

        init {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // While the list is changing the position can be NO_POSITION, and the click is
                    // dropped. Disconnected devices are ignored too, so only connected rows reach
                    // onItemCheckChange with this row's checkbox and position.
                    val position = adapterPosition
                    if (position == RecyclerView.NO_POSITION) return
                    val dataSource = getItems()
                    val devideEntity = dataSource?.get(position)
                    val isDisconnected = devideEntity?.isDisconnected ?: false
                    if (isDisconnected) return
                    mListener?.onItemCheckChange(mCheckFav, position)
                }
            })
        }
    }

    /**
     * The whole row and its image both call onAddDevice, so a tap anywhere on the add row asks the
     * listener to add a device.
     */
    inner class AddViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        private var mAddDevice: ImageView? = null

        init {
            mAddDevice = itemView.findViewById(R.id.item)
            itemView.setOnClickListener(this)
            mAddDevice?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    mListener?.onAddDevice()
                }

            })
        }

        override fun onClick(v: View) {
            mListener?.onAddDevice()
        }
    }
}
