/*
 * Keeps a list of scanned BLE devices for a RecyclerView and shows each one with its name, a fixed
 * status text and a connect button. The list and the click listener live in the companion object,
 * so every adapter instance reads and writes the same list, and creating an adapter replaces that
 * list with an empty one. addDevice first drops any entry with the same key and then appends, so a
 * device that is seen again moves to the end. A tap on a row's connect button hands the device at
 * that row to the listener set through setItemClickListener.
 */
package com.galrelia.smarthome.ui.device.addble

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView
import com.clj.fastble.BleManager
import com.clj.fastble.data.BleDevice
import com.galrelia.smarthome.R
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.view.SafeClickListener

class SensorAdapter(val mContext: Context) : RecyclerView.Adapter<SensorAdapter.SensorViewHolder>() {

    init {
        mDatas = ArrayList()
    }

    /**
     * Adds without notifying the adapter, so the caller decides when the list is redrawn.
     */
    fun addDevice(bleDevice: BleDevice) {
        removeDevice(bleDevice)
        mDatas?.add(bleDevice)
    }

    fun getBleData(): ArrayList<BleDevice>? {
        return mDatas
    }

    fun removeDevice(bleDevice: BleDevice) {
        try {
            for (i in 0 until mDatas!!.size) {
                val device: BleDevice? = if (mDatas != null) mDatas!![i] else null
                // Devices match by key, not by object identity.
                if (bleDevice.key == device?.key) {
                    mDatas?.removeAt(i)
                }
            }
        } catch (e: IndexOutOfBoundsException) {
            LogUtils.e("Ble remove device error")
        }
    }

    private fun clearConnectedDevice() {
        try {
            // Walks from the end so that removeAt does not shift the indexes that are still to be
            // visited.
            for (i in mDatas!!.size - 1 downTo 0) {
                val device: BleDevice? = if (mDatas != null) mDatas!![i] else null
                if (BleManager.getInstance().isConnected(device)) {
                    mDatas?.removeAt(i)
                }
            }
        } catch (e: IndexOutOfBoundsException) {
            LogUtils.e("Ble clear device error")
        }
    }

    fun clearScanDevice() {
        // Unconnected devices are collected first and removed in one call after the loop, so the
        // list is not changed while it is being indexed.
        val scanDeviceList = ArrayList<BleDevice>()
        try {
            for (i in 0 until mDatas!!.size) {
                val device: BleDevice? = if (mDatas != null) mDatas!![i] else null
                if (!BleManager.getInstance().isConnected(device)) {
                    scanDeviceList.add(device!!)
                }
            }
            mDatas!!.removeAll(scanDeviceList)
        } catch (e: IndexOutOfBoundsException) {
            LogUtils.e("Ble clear device error")
        }
    }

    /**
     * Together the two passes remove connected and unconnected entries, so the list ends up empty
     * unless a device's connection state changes between them.
     */
    fun clear() {
        clearConnectedDevice()
        clearScanDevice()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SensorViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.device_ble_item, parent, false)
        return SensorViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mDatas!!.size
    }

    override fun onBindViewHolder(holder: SensorViewHolder, position: Int) {
        val device: BleDevice = mDatas!![position]
        holder.name.text = device.name
        holder.status.text = "Available to Connect"
    }

    fun setItemClickListener(listener: ItemClickListener) {
        mItemClickListener = listener
    }

    fun removeClickCallback() {
        mItemClickListener = null
    }

    class SensorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val name: TextView = itemView.findViewById(R.id.title)
        val status: TextView = itemView.findViewById(R.id.sensor_status)
        private val btnConnect: Button = itemView.findViewById<AppCompatButton>(R.id.connect_ble)

        init {
            DeviceUtils.setPushDownAnim(btnConnect, SafeClickListener { _: View ->
                val position = adapterPosition
                // adapterPosition is NO_POSITION while the row is being removed or is not yet laid
                // out, and such taps are dropped.
                if (position != RecyclerView.NO_POSITION) mItemClickListener?.onConnectClick(mDatas!![position])
            })
        }
    }

    companion object {
        /**
         * Static, so the listener set on one adapter also serves rows created by any other
         * instance.
         */
        var mItemClickListener: ItemClickListener? = null
        var mDatas: ArrayList<BleDevice>? = null
    }

    interface ItemClickListener {
        fun onConnectClick(device: BleDevice)
    }
}
