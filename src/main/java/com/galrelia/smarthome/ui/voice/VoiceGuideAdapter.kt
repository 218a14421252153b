/*
 * Shows the voice guide steps as list items, with one view type per position (position plus one).
 * setViewHolder maps each type to a step layout and falls back to step 3. Nothing is bound, so the
 * String items never change what a step shows.
 */
package com.galrelia.smarthome.ui.voice

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseAdapter

class VoiceGuideAdapter(val context: Context) : BaseAdapter<String>(context) {

    companion object {
        /**
         * These match getItemViewType's output for positions 0, 1 and 2.
         */
        private const val TYPE_G_1 = 1
        private const val TYPE_G_2 = 2
        private const val TYPE_G_3 = 3
    }

    override fun setViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val view : View
        view = when (viewType) {
            TYPE_G_1 -> {
                LayoutInflater.from(parent?.context).inflate(R.layout.voice_step_1_item, parent, false)
            }
            TYPE_G_2 -> {
                LayoutInflater.from(parent?.context).inflate(R.layout.voice_step_2_item, parent, false)
            }
            else -> {
                LayoutInflater.from(parent?.context).inflate(R.layout.voice_step_3_item, parent, false)
            }
        }
        return GuideViewHoler(view)
    }

    // Each position gets its own guide step layout (1-based)
    override fun getItemViewType(position: Int): Int {
        return position+1
    }

    /**
     * Empty because the step layouts are static, so data is never read.
     */
    override fun onBindData(holder: RecyclerView.ViewHolder?, data: String, position: Int) {

    }

   inner class GuideViewHoler(itemView: View): RecyclerView.ViewHolder(itemView){

   }
}
