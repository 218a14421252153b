/*
 * Lists BLE scan results (ScanObj) in a RecyclerView, each row showing the ssid as its title and
 * the mac as its status. The list and the click listener live in the companion object, so every
 * adapter instance reads and writes the same data. Callers fill the list with addDevice and shrink
 * it with removeDevice or clear. Connect taps arrive as row positions through ItemClickListener.
 */
package com.galrelia.smarthome.ui.device.addble

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rtk.btconfigbluetooth.ScanResults.ScanObj
import com.galrelia.smarthome.R
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.view.setSafeOnClickListener
import java.util.ArrayList

class SensorVersion3Adapter(val mContext: Context) :
    RecyclerView.Adapter<SensorVersion3Adapter.SensorViewHolder>() {

    init {
        // Writes the shared list, so creating another adapter empties what earlier instances
        // display.
        mDatas = ArrayList()
    }

    fun addDevice(bleDevice: MutableList<ScanObj>?) {
        // Keeps the caller's list object itself, then redraws every row.
        mDatas = bleDevice
        notifyDataSetChanged()
    }

    fun getItem(position: Int): ScanObj? {
        // An out-of-range position yields null instead of throwing, and a null list also gives
        // null.
        return try {
            mDatas?.get(position)
        } catch (e: IndexOutOfBoundsException) {
            null
        }
    }

    fun getList(): MutableList<ScanObj>? = mDatas

    fun removeDevice(bleDevice: ScanObj) {
        try {
            // Walks from the last index down so each removal leaves lower indices valid. Every
            // entry with a matching ssid goes, e.g. matches at 1 and 3 are both removed.
            for (i in mDatas!!.indices.reversed()) {
                if (bleDevice.ssid == mDatas?.get(i)?.ssid) {
                    mDatas?.removeAt(i)
                }
            }
        } catch (e: IndexOutOfBoundsException) {
            LogUtils.e("Ble remove device error")
        }
    }

    private fun clearConnectedDevice() {
        try {
            for (position in mDatas!!.indices) {
                mDatas?.get(position)
                mDatas?.removeAt(position)
            }
        } catch (e: IndexOutOfBoundsException) {
            LogUtils.e("Ble clear device error")
        }
    }

    fun clearScanDevice() {
        // Collects each current entry, then removeAll drops every entry equal to one collected,
        // leaving the list empty.
        val removeItems = ArrayList<ScanObj>()
        try {
            for (position in mDatas!!.indices) {
                val device = mDatas?.get(position)
                removeItems.add(device!!)
            }
            mDatas!!.removeAll(removeItems)
        } catch (e: IndexOutOfBoundsException) {
            LogUtils.e("Ble clear device error")
        }
    }

    fun clear() {
        clearConnectedDevice()
        clearScanDevice()
        // One redraw after both clearing passes.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SensorViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.device_ble_item, parent, false)
        return SensorViewHolder(view)
    }

    override fun getItemCount(): Int = mDatas!!.size

    override fun onBindViewHolder(holder: SensorViewHolder, position: Int) {
        val device = mDatas!![position]
        holder.name.text = device.ssid
        holder.status.text = device.mac
    }

    class SensorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val name: TextView = itemView.findViewById(R.id.title)
        val status: TextView = itemView.findViewById(R.id.sensor_status)

        /**
         * findViewById gives null when the layout lacks this id, and the click is then never
         * attached.
         */
        private val btnConnect: Button? = itemView.findViewById(R.id.connect_ble)

        init {
            btnConnect?.setSafeOnClickListener {
                // Sends the holder's current position. A tap does nothing when no listener is set.
                mItemClickListener?.onConnectClick(adapterPosition)
            }
        }
    }

    fun setItemClickListener(listener: ItemClickListener) {
        mItemClickListener = listener
    }

    fun removeClickCallback() {
        mItemClickListener = null
    }

    companion object {
        // Shared across all adapter instances
        var mItemClickListener: ItemClickListener? = null
        var mDatas: MutableList<ScanObj>? = null
    }

    interface ItemClickListener {
        fun onConnectClick(position: Int)
    }
}
