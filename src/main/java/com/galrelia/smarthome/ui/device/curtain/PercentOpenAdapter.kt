/*
 * Shows a list of integer percentages as grid cells labelled like "25%" and reports taps by
 * position through ItemClickListener. The fragment supplies the list with addDatas and, on a tap,
 * looks the value up with getItem. Each view holder sets its click handler once, so the position
 * it reports is read when the click happens.
 */
package com.galrelia.smarthome.ui.device.curtain

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.view.SafeClickListener

class PercentOpenAdapter : RecyclerView.Adapter<PercentOpenAdapter.PercentViewHolder>() {
    private var mDatas: MutableList<Int>? = mutableListOf()
    internal var mClickListener: ItemClickListener? = null

    /**
     * Keeps a reference to the given list rather than copying it, so clearAllData also empties the
     * caller's list.
     */
    fun addDatas(items: MutableList<Int>) {
        mDatas = items
        notifyDataSetChanged()
    }

    fun getDatas(): List<Int> {
        // mDatas is private and is only ever assigned non-null lists, so this !! and the one in
        // getItemCount do not throw.
        return mDatas!!
    }

    fun getItem(position: Int): Int? {
        return mDatas?.get(position)
    }

    fun clearAllData() {
        mDatas?.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PercentViewHolder {
        val listItem: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.percent_curtain_item, parent, false)
        return PercentViewHolder(listItem)
    }

    override fun onBindViewHolder(holder: PercentViewHolder, position: Int) {
        mDatas?.let {
            val sensor: Int = it[position]
            holder.mPercent.text = "${sensor}%"

        }

    }

    override fun getItemCount(): Int {
        return mDatas!!.size
    }

    fun setItemClickListener(listener: ItemClickListener) {
        mClickListener = listener
    }

    inner class PercentViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val mPercent: TextView

        init {
            mPercent = itemView.findViewById(R.id.percent)
            // adapterPosition is read at click time, so it matches whichever item the recycled
            // holder currently shows.
            DeviceUtils.setPushDownAnim(itemView, SafeClickListener {
                if (mClickListener != null) {
                    mClickListener!!.onItemClick(adapterPosition)
                }
            })
        }
    }

    interface ItemClickListener {
        fun onItemClick(position: Int)
    }
}
