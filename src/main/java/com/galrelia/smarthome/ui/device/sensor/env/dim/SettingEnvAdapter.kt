/*
 * Shows a list of EnvSetting entries, each a title with a switch, and reports switch changes to
 * the onDimChange callback the owner passes in. onBindData fills a row from its item and attaches
 * the switch listener. Tapping the row instead of the switch flips the switch, rewrites isActive
 * across the whole list through updateCheckRadio and redraws every row, so the switches are then
 * set again from the data.
 */
package com.galrelia.smarthome.ui.device.sensor.env.dim

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseAdapter
import com.galrelia.smarthome.service.model.device.sensor.EnvSetting

class SettingEnvAdapter(val context: Context, val onDimChange: (isChecked: Boolean, item: EnvSetting) -> Unit) : BaseAdapter<EnvSetting>(context) {
    override fun setViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.setting_env_item, parent, false)
        return SettingViewHolder(view)
    }

    override fun onBindData(holder: RecyclerView.ViewHolder?, data: EnvSetting, position: Int) {
        (holder as SettingViewHolder?)?.run {
            title?.text = data.title
            // The listener is removed before isChecked is set, so restoring the bound state on a
            // recycled row does not call onDimChange with the listener of the item it showed
            // before.
            switch?.setOnCheckedChangeListener(null)
            switch?.isChecked = data.isActive
            switch?.setOnCheckedChangeListener { _, isChecked ->
                try {
                    // The item is looked up again by the bound position when the switch changes,
                    // rather than using data.
                    val curr = items?.get(position)
                    curr?.run {
                        onDimChange(isChecked, this)
                    }
                } catch (e: IndexOutOfBoundsException) {
                    // the bound position is no longer in the list
                }
            }
        }
    }

    inner class SettingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val switch: SwitchCompat? = itemView.findViewById(R.id.on_off)
        val title: TextView? = itemView.findViewById(R.id.title)

        init {
            itemView.setOnClickListener {
                switch?.run {
                    // Setting isChecked fires the listener attached in onBindData, so onDimChange
                    // runs before updateCheckRadio rewrites the list.
                    isChecked = !isChecked
                    updateCheckRadio(isChecked, adapterPosition)
                }

            }
        }
    }

    private fun updateCheckRadio(isCheck: Boolean, positionSelected: Int) {
        items?.run {
            for ((index) in this.withIndex()) {
                // Example with three items: tapping row 1 to on gives false, true, false, and
                // tapping it to off gives true, false, true.
                if (index == positionSelected) this[index].isActive = isCheck
                else this[index].isActive = !isCheck
            }
        }
        // Redrawing every row rebinds each switch from its item's isActive, with the listener
        // removed first.
        notifyDataSetChanged()
    }

}
