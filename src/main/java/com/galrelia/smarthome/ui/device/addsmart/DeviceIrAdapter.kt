/*
 * Shows a list of IrDeviceInfo entries in a RecyclerView, one row per device, with the MAC and IP
 * each shown as a localized label followed by the value in bold. setDatas swaps in a whole new
 * list and redraws every row. Row taps go to a single ItemClickListener, which receives the row's
 * position so the caller can look the entry up through getItem.
 */
package com.galrelia.smarthome.ui.device.addsmart

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.device.IrDeviceInfo

class DeviceIrAdapter(val mContext: Context) :
    RecyclerView.Adapter<DeviceIrAdapter.IrDeviceViewHolder>() {

    var mDatas: List<IrDeviceInfo>? = mutableListOf()
    var mItemClickListener: ItemClickListener? = null

    /**
     * Reads straight from the current list, so pos must be in the range 0 until getItemCount().
     */
    fun getItem(pos: Int): IrDeviceInfo {
        return mDatas!![pos]
    }

    fun setDatas(datas: List<IrDeviceInfo>) {
        mDatas = datas
        notifyDataSetChanged()
    }

    inner class IrDeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mac: TextView = itemView.findViewById(R.id.mac)
        val ip: TextView = itemView.findViewById(R.id.ip)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IrDeviceViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.device_ir_item, parent, false)
        return IrDeviceViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mDatas!!.size
    }

    override fun onBindViewHolder(holder: IrDeviceViewHolder, position: Int) {
        val irDevice: IrDeviceInfo = mDatas!![position]
        holder.mac.text =
            Html.fromHtml("${mContext.getString(R.string.mac_address)} <b>${irDevice.mac}</b>")
        holder.ip.text =
            Html.fromHtml("${mContext.getString(R.string.ip_address)} <b>${irDevice.ip}</b>")
        // holder.adapterPosition is read when the click happens, not when the row is bound, so the
        // index matches the row's current place in the list. With no listener set, the tap is
        // ignored.
        holder.itemView.setOnClickListener { mItemClickListener?.onItemClick(holder.adapterPosition) }
    }

    fun setItemClickListener(listener: ItemClickListener) {
        mItemClickListener = listener
    }

    interface ItemClickListener {
        fun onItemClick(position: Int)
    }
}
