package com.galrelia.smarthome.ui.chart

import com.github.mikephil.charting.formatter.ValueFormatter
import java.text.DecimalFormat

/**
 * Labels of a sensor chart's value axis: at most one decimal, e.g. 25 and 25.5.
 */
class YAxisValueFormatter : ValueFormatter() {
    private val format = DecimalFormat("0.#")

    override fun getFormattedValue(value: Float): String = format.format(value)
}
