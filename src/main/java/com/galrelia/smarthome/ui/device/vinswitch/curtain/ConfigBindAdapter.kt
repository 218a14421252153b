/*
 * Lists devices for the user to pick exactly one, tracking the choice as a single position that
 * starts at -1 for none. A tap on a row, or a call to one of the setSelected overloads, stores the
 * new position and redraws all rows, so only the chosen row shows its check mark. Each row's icon
 * is drawn by DeviceUtils from a saved preference plus the infrared and icon type lists, which
 * must be supplied for icons to resolve. Each data or type-list setter also redraws every row.
 */
package com.galrelia.smarthome.ui.device.vinswitch.curtain

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType
import com.galrelia.smarthome.service.model.device.type.IconDeviceType
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.PreferencesUtiles

class ConfigBindAdapter(val mContext: Context) : RecyclerView.Adapter<ConfigBindAdapter.DeviceViewHolder>() {
    /**
     * Index into mDatas of the chosen row; -1 means nothing is chosen, so no row matches it in
     * onBindViewHolder.
     */
    private var mPosSelected = -1
    private var mDatas: List<DeviceEntity> = ArrayList()
    private var mListDeviceType : List<InfraredDeviceType> = ArrayList()
    private var mIconDeviceTypes : List<IconDeviceType>? = ArrayList()
    private var mHandler: Handler = Handler()

    /**
     * Receives the tapped position after the selection has already been stored, so reading
     * selectedPos inside it gives the same value.
     */
    var callbackSelectChanged: (Int) -> Unit = {}

    val selectedPos: Int
        get() = mPosSelected

    fun getItem(pos: Int): DeviceEntity {
        return mDatas[pos]
    }

    fun setDatas(datas: List<DeviceEntity>) {
        this.mDatas = datas
        notifyDataSetChanged()
    }

    fun addListDeviceType(deviceTypes  : List<InfraredDeviceType>) {
        this.mListDeviceType = deviceTypes
        notifyDataSetChanged()
    }

    fun addIconDeviceTypes(deviceTypes: List<IconDeviceType>?) {
        this.mIconDeviceTypes = deviceTypes
        notifyDataSetChanged()
    }

    fun setSelected(pos: Int) {
        this.mPosSelected = pos
        notifyDataSetChanged()
    }

    /**
     * Picks the first row whose deviceToken equals the token. If none matches, the earlier
     * selection stays as it was. For example, a match at index 2 sets the selection to 2 and row 2
     * is drawn checked.
     */
    fun setSelected(token: String) {
        for (i in mDatas.indices) {
            if (mDatas[i].deviceToken == token) {
                this.mPosSelected = i
                break
            }
        }
        // Redraws every row, not just the new one, because the old checked row must also lose its
        // mark.
        notifyDataSetChanged()
    }

    inner class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: SimpleDraweeView = itemView.findViewById(R.id.img_device)
        val name: TextView = itemView.findViewById(R.id.device_name)
        val room: TextView = itemView.findViewById(R.id.device_room)
        private val flCheckBox: FrameLayout = itemView.findViewById(R.id.fl_choice)
        val checkBox: ImageView = itemView.findViewById(R.id.img_choice)

        init {
            // The row is selected before the callback runs so that the listener already sees the
            // new state.
            itemView.setOnClickListener {
                val pos = adapterPosition
                setSelected(pos)
                callbackSelectChanged.invoke(pos)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.switch_type_choose_item, parent, false)
        return DeviceViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mDatas.size
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        val item = mDatas[position]

        // Read again on each bind, so a changed preference shows up the next time rows are
        // redrawn; the empty string is the value used when nothing is saved.
        val deviceTypeImage = PreferencesUtiles.getSpString(
            mContext,
            "device_icon_type",
            ""
        )
        DeviceUtils.displayDeviceIcon(
            deviceTypeImage,
            item,
            mListDeviceType,
            mIconDeviceTypes,
            null,
            holder.avatar,
            true
        )

        holder.name.text = item.deviceName
        // Set on every bind because holders are reused. A recycled row that was checked would
        // otherwise keep its mark.
        holder.checkBox.isSelected = position == mPosSelected
    }
}
