/*
 * Shows a list of temperatures, each row giving the value in °C and a "learned" marker, and routes
 * a tap to one of two callbacks depending on whether that temperature is marked learned. The list
 * comes in through addData. The learned marks sit in a map keyed by temperature, changed either
 * one at a time or replaced all at once, and each change rebinds the affected rows.
 */
package com.galrelia.smarthome.ui.device.control.ir.learn

import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.utils.view.setSafeOnClickListener

class TemperatureAdapter constructor(private val listener: ((Int) -> Unit)?, private val tmpLearnedListener: ((Int) -> Unit)?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var data = emptyList<Int>()
    /**
     * Keyed by temperature value, not by row position; a key never put reads as false, so any
     * temperature without a mark counts as not learned.
     */
    private val tempsLearned = SparseBooleanArray()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_air_conditioner_temperature, parent, false)

        return TemperatureViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TemperatureViewHolder) {
            holder.bindView(position)
        }
    }

    fun addData(temperatures: List<Int>?) {
        temperatures?.let { mData ->
            this.data = mData
            notifyDataSetChanged()
        }
    }

    inner class TemperatureViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private var textTemperature: AppCompatTextView? = null
        private var textLearned: AppCompatTextView? = null
        /**
         * Set in bindView and read by the click handler, so a recycled holder reports whichever
         * temperature it was last bound to.
         */
        var temp = 0

        init {
            textTemperature = view.findViewById(R.id.textTemperature)
            textLearned = view.findViewById(R.id.textLearned)
            // Learned temperatures go to the re-learn listener, others to the learn listener
            textTemperature?.setSafeOnClickListener {
                if (tempsLearned[temp]) {
                    tmpLearnedListener?.invoke(temp)
                } else {
                    listener?.invoke(temp)
                }
            }
        }

        fun bindView(pos: Int) {
            temp = data[pos]
            textTemperature?.text = "${temp}°C"
            if (tempsLearned[temp]) {
                textLearned?.visibility = View.VISIBLE
            } else {
                // INVISIBLE rather than GONE keeps the label's space, so rows keep the same layout
                // whether or not they are learned.
                textLearned?.visibility = View.INVISIBLE
            }
        }
    }

    fun updateStateTemperature(temp: Int) {
        tempsLearned.put(temp, true)
        // indexOf gives the first row holding this value; with data [16, 17, 18] and temp 17, row
        // 1 is rebound and shows its marker.
        notifyItemChanged(data.indexOf(temp))
    }

    fun updateStateTemperatures(temps: List<Int>) {
        // Clearing first makes the given list replace all earlier marks instead of adding to them.
        tempsLearned.clear()
        temps.forEach {
            tempsLearned.put(it, true)
        }
        notifyDataSetChanged()
    }
}
