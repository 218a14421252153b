/*
 * Gives line-chart sensor screens the shared chart fragment behaviour with their own layout, and
 * adds a public SAMPLE_INDICES constant of 25 that is not used here.
 */
package com.galrelia.smarthome.ui.chart

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galrelia.smarthome.R

abstract class BaseLineChart : BaseChartFragment() {


    companion object{
        const val SAMPLE_INDICES = 25
    }

    /**
     * Line-chart screens use the generic sensor chart layout.
     */
    override fun getInflateLayout(inflater: LayoutInflater, container: ViewGroup?): View =
        inflater.inflate(R.layout.fragment_sensor_chart, container, false)

}
