/*
 * Shows a list of Zigbee devices, each row with the device label, its Zigbee MAC address and an
 * add button. The caller hands over a list with addDevices, and every row is drawn from that list
 * by position. Pressing a row's button sends the device at that row's position to whatever
 * ItemClickListener is set, until removeClickCallback clears it.
 */
package com.galrelia.smarthome.ui.device.vinswitch

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.thing.openhab.ZigbeeDevice
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.view.SafeClickListener

class ZigbeeDeviceAdapter(val mContext: Context) : RecyclerView.Adapter<ZigbeeDeviceAdapter.SensorViewHolder>() {
    var mItemClickListener: ItemClickListener? = null
    /**
     * Holds the caller's list itself, not a copy, so changes made through this adapter also show
     * in the caller's list.
     */
    var mDatas : MutableList<ZigbeeDevice>? = ArrayList()

    val datas: List<ZigbeeDevice>?
        get() = mDatas

    /**
     * Swaps in the given list and redraws every row; nothing from the old list is kept.
     */
    fun addDevices(device: MutableList<ZigbeeDevice>) {
        mDatas = device
        notifyDataSetChanged()
    }

    /**
     * Empties the current list in place by removing all of its own elements, then redraws so the
     * view shows no rows.
     */
    fun removeAll() {
        if (mDatas != null) {
            mDatas!!.removeAll(mDatas!!)
        }
        notifyDataSetChanged()
    }

    inner class SensorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.title)
        val status: TextView = itemView.findViewById(R.id.sensor_status)
        val btnInside: Button = itemView.findViewById<AppCompatButton>(R.id.connect_ble)

        /**
         * The listener is read when the press happens, not when the holder is built, so a listener
         * set or cleared later still takes effect.
         */
        init {
            DeviceUtils.setPushDownAnim(btnInside, SafeClickListener {
                try {
                    mItemClickListener?.onConnectClick(mDatas!![adapterPosition])
                } catch (e: IndexOutOfBoundsException) {
                    LogUtils.e("Zigbee device index wrong")
                }
            })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SensorViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.device_ble_item, parent, false)
        return SensorViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mDatas!!.size
    }

    override fun onBindViewHolder(holder: SensorViewHolder, position: Int) {
        val device = mDatas!![position]
        // The button label is always reset to the add text because holders are reused from other
        // rows.
        holder.btnInside.text = mContext.resources.getString(R.string.add)
        holder.name.text = device.label
        // Falls back to an empty string when either the properties or the address is null, so a
        // reused row never keeps a stale address.
        holder.status.text = device.properties?.zigbee_macaddress ?: ""
    }

    fun setItemClickListener(listener: ItemClickListener) {
        mItemClickListener = listener
    }

    fun removeClickCallback() {
        mItemClickListener = null
    }

    interface ItemClickListener {
        fun onConnectClick(device: ZigbeeDevice)
    }
}
