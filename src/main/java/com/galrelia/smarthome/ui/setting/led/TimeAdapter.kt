/*
 * Displays a list of TimeSetting entries, with each row showing its title and time, and reports
 * row clicks to an optional listener along with the adapter position. Data is replaced as a whole
 * through addDatas, which triggers a full refresh.
 */
package com.galrelia.smarthome.ui.setting.led

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.setting.TimeSetting

import java.util.ArrayList

class TimeAdapter(val mContext: Context) : RecyclerView.Adapter<TimeAdapter.ItemHolder>() {
    var mItemClickListener: ItemClickListener? = null
    var mDatas: List<TimeSetting?>? = ArrayList()

    /**
     * Returns null rather than throwing when the position is out of range or the list is null; for
     * example, position 5 on a 3-item list gives null.
     */
    fun getItem(position: Int): TimeSetting? {
        return try {
            mDatas?.get(position)
        } catch (e: IndexOutOfBoundsException) {
            null
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ItemHolder {
        return ItemHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.pick_item, viewGroup, false))
    }

    /**
     * A null entry sets no texts, so the recycled row keeps whatever it showed before.
     */
    override fun onBindViewHolder(viewHolder: ItemHolder, i: Int) {
        mDatas?.get(i)?.let { item ->
            viewHolder.mTitle.text = item.title
            viewHolder.mTime.text = item.time
        }
    }

    override fun getItemCount(): Int {
        return mDatas!!.size
    }

    fun addDatas(datas: List<TimeSetting?>?) {
        mDatas = datas
        notifyDataSetChanged()
    }

    fun setItemClickListener(listener: ItemClickListener?) {
        mItemClickListener = listener
    }

    interface ItemClickListener {
        fun onItemClick(v: View?, position: Int)
    }

    inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val mTitle: TextView = itemView.findViewById(R.id.title)
        val mTime: TextView = itemView.findViewById(R.id.time)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // adapterPosition can be RecyclerView.NO_POSITION (-1) while a row is being removed,
            // and the listener receives it as given.
            mItemClickListener?.onItemClick(v, adapterPosition)
        }
    }
}
