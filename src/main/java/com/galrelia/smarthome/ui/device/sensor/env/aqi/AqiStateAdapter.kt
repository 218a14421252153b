/*
 * Shows a list of StateCityAqi rows in a RecyclerView through BaseAdapter: each row has a city
 * name, a US AQI number, a card tinted by AQI band, and a radio button. At most one location is
 * selected, and it is kept in mCityData. A tap on a row stores that row's location and rebinds
 * every row. onBindData then checks each row whose city and shortName both match the stored
 * location. Selection is matched by value, not by index, so it follows the location itself if the
 * list is reordered.
 */
package com.galrelia.smarthome.ui.device.sensor.env.aqi

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseAdapter
import com.galrelia.smarthome.service.model.device.sensor.StateCityAqi
import com.galrelia.smarthome.service.model.device.sensor.StateLocation

class AqiStateAdapter(val context: Context) : BaseAdapter<StateCityAqi>(context) {

    private var mCityData: StateLocation? = null

    /**
     * Maps an AQI value to a colour by band: 120 falls in 101..150 and gets aqi_high, while
     * anything above 300 or below 0 falls through to aqi_max.
     */
    val colorAqi: (Int) -> Int = { aqi ->
        when {
            aqi in 0..50 -> context.resources.getColor(R.color.aqi_low)
            aqi in 51..100 -> context.resources.getColor(R.color.aqi_normal)
            aqi in 101..150 -> context.resources.getColor(R.color.aqi_high)
            aqi in 151..200 -> context.resources.getColor(R.color.aqi_very_high)
            aqi in 201..300 -> context.resources.getColor(R.color.aqi_ultra_high)
            else -> context.resources.getColor(R.color.aqi_max)
        }
    }

    override fun setViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent?.context)
        val view = inflater.inflate(R.layout.aqi_item, parent, false)
        return TimeViewHolder(view)
    }

    inner class TimeViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {
        val switch : AppCompatRadioButton? = itemView.findViewById(R.id.rb_check)
        val cityName: TextView? = itemView.findViewById(R.id.city_name)
        val aqi : TextView? = itemView.findViewById(R.id.aqi_number)
        val aqiCard : MaterialCardView? = itemView.findViewById(R.id.aqi_card)
        init {
            itemView.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // adapterPosition can be out of range, for example NO_POSITION (-1) during
                        // removal; the empty catch simply ignores such a tap.
                        try {
                            items?.let { list ->
                                setStateCity(list[adapterPosition]?.location)
                            }
                        } catch (ex: IndexOutOfBoundsException) { }
                    }
                }
            )
        }
    }

    /**
     * Every row is rebound because any row's checked state may change; passing null unchecks all
     * rows that have a non-null stored city.
     */
    fun setStateCity(data: StateLocation?) {
        mCityData = data
        notifyDataSetChanged()
    }

    override fun onBindData(holder: RecyclerView.ViewHolder?, data: StateCityAqi, position: Int) {
        val viewHolder = holder as TimeViewHolder?
        val city = data.location?.city ?: ""
        val shortName = data.location?.shortName ?: ""
        viewHolder?.cityName?.text = city
        viewHolder?.switch?.isChecked = (city == mCityData?.city && shortName == mCityData?.shortName)
        // isChoose is written onto the data item only when that row is bound, so items that have
        // not yet been bound keep their old flag.
        data.isChoose = (city == mCityData?.city && shortName == mCityData?.shortName)
        // A missing reading shows 0 and tints the card aqi_low.
        viewHolder?.aqi?.text = "${data.aqi?.aqius ?: 0}"
        viewHolder?.aqiCard?.setCardBackgroundColor(colorAqi(data.aqi?.aqius ?: 0))
    }

}
