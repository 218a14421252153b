/*
 * Shows a list of devices as rows built from the item_scene_device_error layout, each with an
 * icon, a name and an optional room label. Callers pass in the device list and two type lists
 * through the add methods; each call swaps in the caller's list as-is and redraws every row. When
 * a row is bound, the adapter reads the "device_icon_type" preference and hands both type lists to
 * DeviceUtils to draw the icon. If a type list arrives later, the redraw it triggers updates the
 * icons that are already shown.
 */
package com.galrelia.smarthome.ui.mode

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

import java.lang.ref.WeakReference
import java.util.ArrayList

class ExecuteSceneDeviceAdapter (context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The context is held weakly, so get() can return null once the context has been released.
     */
    private val mContext: WeakReference<Context> = WeakReference(context)

    private var mDatas: List<DeviceEntity> = ArrayList<DeviceEntity>()
    private var mListDeviceType: List<InfraredDeviceType> = ArrayList()
    private var mIconDeviceTypes: List<IconDeviceType> = ArrayList()


    fun addListDeviceType(deviceTypes: List<InfraredDeviceType>) {
        mListDeviceType = deviceTypes
        notifyDataSetChanged()
    }


    fun addIconDeviceTypes(deviceTypes: List<IconDeviceType>) {
        mIconDeviceTypes = deviceTypes
        notifyDataSetChanged()
    }


    fun addDatas(deviceEntities: List<DeviceEntity>) {
        mDatas = deviceEntities
        notifyDataSetChanged()
    }

    fun getItem(pos: Int): DeviceEntity {
        return mDatas[pos]
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater: LayoutInflater? = LayoutInflater.from(mContext.get())
        val itemView: View? = inflater?.inflate(R.layout.item_scene_device_error, parent, false)
        // The !! throws if no inflater was available and so no view was inflated.
        return DeviceViewHolder(itemView!!)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listPosition: Int) {
        // Every row is created as a DeviceViewHolder, so this cast holds for every row.
        val deviceViewHolder: DeviceViewHolder = holder as DeviceViewHolder
        initLayoutNormal(deviceViewHolder, listPosition)

    }

    fun clear() {
        (mDatas as MutableList<DeviceEntity>).clear()
        notifyDataSetChanged()
    }

    private fun initLayoutNormal(deviceViewHolder: DeviceViewHolder, listPosition: Int) {
        val entity = mDatas[listPosition]
        val area = entity.area
        // Only "true", in any letter case, counts as online; "on", "1" or null all count as
        // offline.
        val isOnline = java.lang.Boolean.parseBoolean(entity.status)
        val isDisconnected = entity.isDisconnected
        deviceViewHolder.mDeviceName.text = entity.deviceName
        // The name is marked selected only when the device is online and not disconnected, so a
        // status of "true" with isDisconnected set still leaves it unselected.
        deviceViewHolder.mDeviceName.setSelected(!isDisconnected && isOnline)
        val deviceIconType = PreferencesUtiles.getSpString(mContext.get(), "device_icon_type", "")
        DeviceUtils.displayDeviceIcon(deviceIconType, entity, mListDeviceType, mIconDeviceTypes, deviceViewHolder.mDeviceAvar, true)

        // The room shows only for areas with a non-empty parentAreaToken, and its selected state
        // follows isOnline alone.
        if(area != null && !TextUtils.isEmpty(area.parentAreaToken)) {
            deviceViewHolder.mDeviceRoom.setVisibility(View.VISIBLE)
            deviceViewHolder.mDeviceRoom.text = area.name
            deviceViewHolder.mDeviceRoom.setSelected(isOnline)
        } else {
            deviceViewHolder.mDeviceRoom.setVisibility(View.GONE)
        }

    }

    override fun getItemCount(): Int {
        return mDatas.size
    }

    class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mDeviceAvar: SimpleDraweeView = itemView.findViewById(R.id.device_ava)
        val mDeviceName: TextView = itemView.findViewById(R.id.device_name)
        val mDeviceRoom: TextView = itemView.findViewById(R.id.device_room)

    }
}
