/*
 * Shows CityAqi entries by state name, each with a radio button. The selection is stored as an
 * adapter position in mPosSelected. A tap records the tapped position and rebinds all rows, so
 * exactly the row at that index shows as checked. Because selection is positional, after the list
 * changes it points to whatever item now occupies that index.
 */
package com.galrelia.smarthome.ui.device.sensor.env.aqi

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseAdapter
import com.galrelia.smarthome.service.model.device.sensor.CityAqi

class LocationAqiAdapter(val context: Context) : BaseAdapter<CityAqi>(context) {

    /**
     * -1 means no selection, since no row has a negative position.
     */
    var mPosSelected: Int = -1

    override fun setViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent?.context)
        val view = inflater.inflate(R.layout.city_aqi_item, parent, false)
        return TimeViewHolder(view)
    }

    inner class TimeViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {
        val cityName : TextView? = itemView.findViewById(R.id.city_name)
        val rbCheck: AppCompatRadioButton? = itemView.findViewById(R.id.rb_check)
        init {
            itemView.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // If adapterPosition is NO_POSITION (-1), this tap clears the selection
                        // instead of choosing a row.
                        setStateCity(adapterPosition)
                    }
                }
            )
        }
    }

    fun setStateCity(pos: Int) {
        mPosSelected = pos
        notifyDataSetChanged()
    }

    override fun onBindData(holder: RecyclerView.ViewHolder?, data: CityAqi, position: Int) {
        val viewHolder = holder as TimeViewHolder?
        val state = data.state ?: ""
        viewHolder?.cityName?.text = state
        viewHolder?.rbCheck?.isChecked = mPosSelected== position
    }

}
