/*
 * Backs a RecyclerView of schedule cards: each holder inflates one card layout and reports taps on
 * the whole row to an optional listener by the row's current adapter position.
 */
package com.galrelia.smarthome.ui.device.plan.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import com.galrelia.smarthome.R

class ScheduleRecyclerAdapter : androidx.recyclerview.widget.RecyclerView.Adapter<ScheduleRecyclerAdapter.ScheduleViewHolder>() {
    private var mItemClickListener: ItemClickListener? = null

    override fun onBindViewHolder(holder: ScheduleViewHolder, position: Int) {
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScheduleViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_recycler_schedule, parent, false)
        return ScheduleViewHolder(view)
    }

    /**
     * May be called before or after holders exist, since the listener is looked up only when a row
     * is tapped.
     */
    fun setItemClickListener(listener: ItemClickListener) {
        this.mItemClickListener = listener
    }

    override fun getItemCount(): Int {
        return 0
    }

    inner class ScheduleViewHolder(item: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(item) {
        var card: View = item.findViewById<CardView>(R.id.card_schedule)

        init {
            // With no listener set, the tap is simply dropped.
            itemView.setOnClickListener { mItemClickListener?.onScheduleClick(adapterPosition) }
        }
    }

    interface ItemClickListener {
        fun onScheduleClick(pos: Int)
    }
}
