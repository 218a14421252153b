/*
 * Shows infrared brand entries in a RecyclerView, one row each with a label and a single-character
 * keyword. The caller replaces the whole list with setDatas or empties it with clear, and both
 * redraw every row. A tap on a row reaches the registered listener as that row's adapter position,
 * which getItem turns back into the entry.
 */
package com.galrelia.smarthome.ui.device.control.ir

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.device.infrared.InfraredTypeBrand

class DeviceIrBrandAdapter(val mContext: Context) : RecyclerView.Adapter<DeviceIrBrandAdapter.DeviceViewHolder>() {
    var mDatas: MutableList<InfraredTypeBrand>? = ArrayList()
    var mItemClickListener: ItemClickListener? = null
    fun getItem(pos: Int): InfraredTypeBrand? {
        return mDatas?.get(pos)
    }

    /**
     * Keeps the caller's list itself rather than a copy, so a later clear() also empties the
     * caller's list.
     */
    fun setDatas(datas: MutableList<InfraredTypeBrand>) {
        mDatas = datas
        notifyDataSetChanged()
    }

    fun clear() {
        mDatas?.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_device_ir_brand, parent, false)
        return DeviceViewHolder(v)
    }

    override fun getItemCount(): Int {
        // Counts on mDatas being non-null; setDatas only accepts a non-null list.
        return mDatas!!.size
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        val info = mDatas!![position]
        // A null brand is treated like an empty one, so either falls back to brandName, and a null
        // brandName leaves the label empty.
        var brand: String? = info.brand
        if (brand == null) {
            brand = ""
        }
        // Fall back to the brand name when no brand is set
        if (brand.isEmpty()) {
            brand = info.brandName ?: ""
        }
        holder.name.text = brand
        // The keyword shows the first character of the trimmed name, so " abc" gives "a"; a blank
        // name clears the keyword.
        if (!TextUtils.isEmpty(holder.name.text.trim())) {
            holder.keyword.text = holder.name.text.trim()[0].toString()
        } else {
            holder.keyword.text = ""
        }
    }

    fun setItemClickListener(listener: ItemClickListener) {
        mItemClickListener = listener
    }

    inner class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val icon: ImageView = itemView.findViewById(R.id.device_icon)
        val keyword: TextView = itemView.findViewById(R.id.device_keyword)
        val name: TextView = itemView.findViewById(R.id.device_name)
        override fun onClick(v: View?) {
            if (mItemClickListener != null) {
                // Sends adapterPosition, which RecyclerView sets to NO_POSITION (-1) while the row
                // has no current position.
                mItemClickListener!!.onItemClick(adapterPosition)
            }
        }

        init {
            // The holder registers itself, so a tap anywhere on the row runs onClick.
            itemView.setOnClickListener(this)
        }
    }

    interface ItemClickListener {
        fun onItemClick(position: Int)
    }
}
