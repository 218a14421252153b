/*
 * Shows TimeDimSetting entries as single-choice radio rows. Binding copies each item's title and
 * isActive into its row, and a tap anywhere on the row makes that position the only active entry
 * and redraws the list. The radio buttons therefore follow the isActive flags rather than their
 * own click state, and the selection is held only in those flags, with no callback.
 */
package com.galrelia.smarthome.ui.device.sensor.env.dim

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseAdapter
import com.galrelia.smarthome.service.model.device.sensor.TimeDimSetting

class TimeDimAdapter(val context: Context) : BaseAdapter<TimeDimSetting>(context) {
    override fun setViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.env_dim_item, parent, false)
        return TimeViewHolder(view)
    }

    override fun onBindData(holder: RecyclerView.ViewHolder?, data: TimeDimSetting, position: Int) {
        (holder as TimeViewHolder?)?.run {
            title?.text = data.title
            // No listener is attached to the radio button, so setting its state here has no other
            // effect.
            switch?.isChecked = data.isActive
        }
    }

    inner class TimeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val switch: AppCompatRadioButton? = itemView.findViewById(R.id.rb_check)
        val title: TextView? = itemView.findViewById(R.id.time)
        init {
            itemView.setOnClickListener {
                switch?.run {
                    // If adapterPosition is -1, no index matches it, and every entry ends up
                    // inactive.
                    updateCheckRadio(adapterPosition)
                }

            }
        }
    }

    private fun updateCheckRadio(positionSelected: Int) {
        items?.run {
            for ((index) in this.withIndex()) {
                // Example with four entries: tapping position 2 gives false, false, true, false.
                this[index].isActive = index == positionSelected
            }
        }
        // A full redraw is needed because the row that was active before must also be unchecked.
        notifyDataSetChanged()
    }
}
