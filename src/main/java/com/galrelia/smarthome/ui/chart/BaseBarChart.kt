/*
 * Gives bar-chart sensor screens the shared chart fragment behaviour, inflating the bar-chart
 * layout without attaching it to the container.
 */
package com.galrelia.smarthome.ui.chart

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galrelia.smarthome.R

abstract class BaseBarChart : BaseChartFragment() {

    override fun getInflateLayout(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_sensor_bar_chart, container, false)
}
