/*
 * Shows sensor types in a RecyclerView, where a non-null entry becomes an icon-and-name row and a
 * null entry becomes a label row. The list and the click listener sit in the companion object, so
 * all instances share them, and setDatas swaps the list and redraws every row. A tap on a sensor
 * row passes its adapter position to the listener, and getItem can map that position back to the
 * entry.
 */
package com.galrelia.smarthome.ui.device.addble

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

class SensorTypeAdapter(val mContext: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var TYPE_NORMAL: Int = 0
    private val TYPE_LABEL: Int = 1
    private var typeView: Int = 0

    fun getItem(pos: Int): SensorTypeInfo? {
        return mDatas!![pos]
    }

    fun setDatas(datas: List<SensorTypeInfo>) {
        mDatas = datas
        notifyDataSetChanged()
    }

    init {
        mDatas = ArrayList()
    }

    /**
     * Null entries act as labels: for [null, a, b], position 0 gives TYPE_LABEL and positions 1
     * and 2 give TYPE_NORMAL.
     */
    override fun getItemViewType(position: Int): Int {
        return if (mDatas != null) {
            if (mDatas!![position] != null) {
                TYPE_NORMAL
            } else {
                TYPE_LABEL
            }
        } else {
            TYPE_LABEL
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The view type picks both the layout and the holder class, so the two choices must stay
        // paired.
        val view = LayoutInflater.from(parent.context).inflate(if (viewType == TYPE_NORMAL) R.layout.sensor_type_item else R.layout.type_label_item, parent, false)
        return if (viewType == TYPE_NORMAL) SensorViewHolder(view) else LabelViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mDatas!!.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SensorViewHolder) {
            val sensorTypeInfo: SensorTypeInfo? = mDatas!![position]
            sensorTypeInfo?.let {
                // it.color is a color resource id, resolved through the context's resources before
                // it is used as the icon tint.
                holder.icon.backgroundTintList = ColorStateList.valueOf(mContext.resources.getColor(it.color))
                holder.icon.setImageResource(it.resId)
                holder.name.text = it.name
            }
        }
    }

    inner class LabelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class SensorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        override fun onClick(v: View) {
            if (mItemClickListener != null) {
                // adapterPosition can be NO_POSITION (-1) while the row is being removed, and the
                // listener receives it as is.
                mItemClickListener?.onItemClick(adapterPosition)
            }
        }

        val icon: FloatingActionButton
        val name: TextView

        init {
            // The whole row is clickable, not only the icon.
            itemView.setOnClickListener(this)
            icon = itemView.findViewById(R.id.sensor_icon)
            name = itemView.findViewById(R.id.title)
        }
    }

    companion object {
        var mItemClickListener: ItemClickListener? = null
        /**
         * Entries may be null; a null entry marks a label row rather than a sensor type.
         */
        var mDatas: List<SensorTypeInfo>? = null
    }

    fun setItemClickListener(listener: ItemClickListener?) {
        mItemClickListener = listener
    }

    interface ItemClickListener {
        fun onItemClick(position: Int);
    }

}
