/*
 * Lists devices for an automation action, showing each device's icon, name and room. The device
 * list is replaced through addDatas or addList. The infrared device types and icon types come from
 * separate setters, and every bind passes both to DeviceUtils along with the stored icon-type
 * preference. Row taps are forwarded as positions to a single ItemClickListener.
 */
package com.galrelia.smarthome.ui.automation

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType
import com.galrelia.smarthome.service.model.device.type.IconDeviceType
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.PreferencesUtiles

class ActionDeviceAdapter(val mContext: Context) :
    RecyclerView.Adapter<ActionDeviceAdapter.DeviceViewHolder>() {

    private var mDatas: MutableList<DeviceEntity> = mutableListOf()
    private var mListener: ItemClickListener? = null
    private var mListDeviceType: List<InfraredDeviceType> = mutableListOf()
    private var mIconDeviceTypes: List<IconDeviceType>? = mutableListOf()

    /**
     * The list is cleared and refilled in place, so anything holding the result of getData sees
     * the new contents.
     */
    fun addDatas(datas: List<DeviceEntity>) {
        this.mDatas.clear()
        this.mDatas.addAll(datas)
        notifyDataSetChanged()
    }

    /**
     * An alias of addDatas, with identical behaviour.
     */
    fun addList(datas: List<DeviceEntity>) = addDatas(datas)

    fun getItem(position: Int): DeviceEntity {
        return mDatas[position]
    }

    fun addListDeviceType(deviceTypes: List<InfraredDeviceType>){
        mListDeviceType = deviceTypes
        notifyDataSetChanged()
    }

    fun addIconDeviceTypes(deviceTypes: List<IconDeviceType>?){
        mIconDeviceTypes = deviceTypes
        notifyDataSetChanged()
    }

    fun clearAllData(){
        mDatas.clear()
        notifyDataSetChanged()
    }

    /**
     * Returns the adapter's own backing list, not a copy.
     */
    fun getData(): List<DeviceEntity>{
        return mDatas
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_action_device, parent, false)
        return DeviceViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mDatas.size
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        val deviceInfo = mDatas[position]
        // The preference is read on every bind, so a changed icon style shows up as rows rebind.
        val deviceIconType = PreferencesUtiles.getSpString(
            mContext, "device_icon_type", "")
        DeviceUtils.displayDeviceIcon(
            deviceIconType, deviceInfo,mListDeviceType,
            mIconDeviceTypes, holder.mDeviceUrl, true)
        holder.mDeviceName.text = deviceInfo.deviceName
        // Selecting the TextView lets a marquee scroll long names.
        holder.mDeviceName.isSelected = true //marquee

        val area = deviceInfo.area

        // The room name appears only when the area has a non-empty parentAreaToken; otherwise the
        // room field is left blank.
        if (area != null && !TextUtils.isEmpty(area.parentAreaToken)) {

            val areaName = area.name
            holder.mRoomName.text = areaName
            holder.mRoomName.isSelected = true

        } else {
            // Clearing is required because holders are recycled and would otherwise show the
            // previous row's room.
            holder.mRoomName.text = ""
        }
    }

    fun setItemClickListener(listener: ItemClickListener) {
        this.mListener = listener
    }

    inner class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mDeviceName: TextView = itemView.findViewById(R.id.device_name)
        val mRoomName: TextView = itemView.findViewById(R.id.room_name)
        val mDeviceUrl: SimpleDraweeView = itemView.findViewById(R.id.img_device)

        init {
            itemView.setOnClickListener {
                // Passes the holder's current adapter position, which callers resolve to a device
                // through getItem; a tap does nothing until setItemClickListener has been called.
                mListener?.onItemClicked(adapterPosition)
            }
        }
    }
    interface ItemClickListener {
        fun onItemClicked(position: Int)
    }
}
