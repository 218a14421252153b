/*
 * Holds a list of statistic entries, which addDatas replaces whole and redraws. A sensor type, set
 * with setType, picks the unit appended to each average. Each row shows the entry's hour followed
 * by "h" (hour 14 shows as "14h") and its average followed by the unit. setType does not refresh
 * the list itself, so a new type shows in rows only on the next addDatas or redraw.
 */
package com.galrelia.smarthome.ui.chart

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.StatisticInfo

/**
 * The rows under a sensor chart: one hour of a day and its average value with the sensor's unit.
 */
class TempStatAdapter(private val context: Context?) : BaseAdapter() {
    private val datas: MutableList<StatisticInfo> = ArrayList()
    /**
     * Null, or a sensor without a case in unit, gives an empty unit.
     */
    private var type: ParamsConstant.Sensor? = null

    fun setType(type: ParamsConstant.Sensor?) {
        this.type = type
    }

    fun addDatas(list: List<StatisticInfo>) {
        datas.clear()
        datas.addAll(list)
        notifyDataSetChanged()
    }

    private fun unit(): String = when (type) {
        ParamsConstant.Sensor.Temperature -> "°C"
        ParamsConstant.Sensor.Humidity -> "%"
        ParamsConstant.Sensor.Brightness -> "lux"
        ParamsConstant.Sensor.CO2 -> "ppm"
        ParamsConstant.Sensor.TVOC -> "ppb"
        ParamsConstant.Sensor.Dust -> "µg/m³"
        else -> ""
    }

    override fun getCount(): Int = datas.size

    override fun getItem(position: Int): StatisticInfo = datas[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Rows are reused through convertView. Without a context passed in, the parent's context
        // inflates new rows.
        val view = convertView ?: LayoutInflater.from(context ?: parent.context).inflate(R.layout.item_temp_stat, parent, false)
        val info = datas[position]
        view.findViewById<TextView>(R.id.txt_hour).text = "${info.hour}h"
        view.findViewById<TextView>(R.id.txt_value).text = "${info.avgValue}${unit()}"
        return view
    }
}
