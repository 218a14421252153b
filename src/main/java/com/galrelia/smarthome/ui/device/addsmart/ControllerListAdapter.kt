/*
 * Supplies a RecyclerView with rows built from a list of SensorTypeInfo, each row showing a tinted
 * round icon button and a title. The owner replaces the data through setDatas, which redraws the
 * whole list. It also registers an ItemClickListener, which each view holder calls with its
 * adapter position when its row is tapped.
 */
package com.galrelia.smarthome.ui.device.addsmart

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.SensorTypeInfo

class ControllerListAdapter(val mContext: Context) : RecyclerView.Adapter<ControllerListAdapter.SensorViewHolder>() {
    /**
     * getItem, getItemCount and onBindViewHolder all force-unwrap this list, so it must stay
     * non-null; it starts empty, so the list shows no rows until setDatas is called.
     */
    var mDatas: List<SensorTypeInfo>? = ArrayList()
    var mItemClickListener: ItemClickListener? = null

    fun getItem(pos: Int): SensorTypeInfo {
        return mDatas!![pos]
    }

    fun setDatas(datas: List<SensorTypeInfo>) {
        mDatas = datas
        // The entire list is rebound rather than diffed, so any scroll or item animation state is
        // reset on each call.
        notifyDataSetChanged()
    }

    /**
     * Create new views (invoked by the layout manager)
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SensorViewHolder {
        // create a new view
        val v = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.controller_item, viewGroup, false)

        return SensorViewHolder(v)
    }

    override fun getItemCount(): Int {
        return mDatas!!.size
    }

    override fun onBindViewHolder(holder: SensorViewHolder, i: Int) {
        val info = mDatas!![i]
        // info.color is a color resource id, resolved through the context and applied as a
        // single-state tint to the button background; info.resId is the drawable shown on it.
        holder.icon.backgroundTintList = ColorStateList.valueOf(mContext.resources.getColor(info.color))
        holder.icon.setImageResource(info.resId)
        holder.name.text = info.name
    }

    fun setItemClickListener(listener: ItemClickListener?) {
        mItemClickListener = listener
    }

    inner class SensorViewHolder
    /**
     * Provide a reference to the type of views that you are using (custom viewholder)
     */
    (itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val icon: FloatingActionButton
        val name: TextView

        init {
            icon = itemView.findViewById(R.id.sensor_icon)
            name = itemView.findViewById(R.id.title)
            // The whole row, not only the icon, reports taps through onClick.
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // Taps made before a listener is set, or after it is cleared with null, are dropped;
            // the position passed on is whatever adapterPosition reports at tap time.
            if (mItemClickListener != null) {
                mItemClickListener!!.onItemClick(adapterPosition)
            }
        }
    }


    //
    // Interfaces
    //
    interface ItemClickListener {
        fun onItemClick(position: Int)
    }
}
