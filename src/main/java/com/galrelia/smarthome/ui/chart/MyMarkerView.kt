/*
 * Whenever a chart point is highlighted, writes its y value into the marker's text with the same
 * formatter the value axis uses. Marker and axis labels therefore agree, e.g. 25.0 shows as 25.
 */
package com.galrelia.smarthome.ui.chart

import android.content.Context
import android.widget.TextView
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.galrelia.smarthome.R

/**
 * The marker shown over a selected chart point: the point's value.
 */
class MyMarkerView(context: Context?, layoutResource: Int) : MarkerView(context, layoutResource) {
    private val tvContent: TextView = findViewById(R.id.tvContent)

    override fun refreshContent(e: Entry, highlight: Highlight?) {
        tvContent.text = YAxisValueFormatter().getFormattedValue(e.y)
        super.refreshContent(e, highlight)
    }
}
