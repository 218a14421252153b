/*
 * A list of environment display settings, each row with a title and a radio button that shows the
 * item's isActive flag. Tapping a row clears every other flag, redraws the list and passes the
 * tapped item's id to onTypeChange.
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
import com.galrelia.smarthome.service.model.device.sensor.EnvSetting

class SettingDisplayAdapter(
    val context: Context,
    val onTypeChange: (Int) -> Unit
) : BaseAdapter<EnvSetting>(context) {
    override fun setViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(parent?.context)
            .inflate(R.layout.setting_env_display_item, parent, false)
        return SettingViewHolder(view)
    }

    override fun onBindData(holder: RecyclerView.ViewHolder?, data: EnvSetting, position: Int) {

        // A holder of another type is skipped, because every later step uses safe calls.
        val holderItem = holder as? SettingViewHolder
        holderItem?.title?.text = data.title
        holderItem?.switch?.isChecked = data.isActive

        holderItem?.itemView?.setOnClickListener {
            // Flags are updated before the callback runs, so the callback already sees the new
            // selection.
            updateCheckRadio(position)
            handleTypeChange(position)
        }

    }

    private fun handleTypeChange(position: Int) {
        try {
            // Falls back to id 0 when there is no item list.
            onTypeChange.invoke(
                items?.get(position)?.id ?: 0
            )
        } catch (e: IndexOutOfBoundsException) {
            // Positions outside the current list are ignored.
        }

    }

    private fun updateCheckRadio(positionSelected: Int) {
        items?.let {
            for (i in 0 until it.size) {
                // Tapping position 1 of three items leaves index 1 as the only active one, with 0
                // and 2 cleared.
                it[i].isActive = i == positionSelected
            }
        }
        // A full rebind refreshes every radio button and the position that each click listener
        // holds.
        notifyDataSetChanged()
    }

    inner class SettingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val switch: AppCompatRadioButton? = itemView.findViewById(R.id.rb_check)
        val title: TextView? = itemView.findViewById(R.id.title)

        init {
            // Selection is driven by the item click, so the radio button itself does nothing.
            switch?.setOnCheckedChangeListener { _, _ -> }
        }
    }
}
