/*
 * Shows a list of strings as single-choice rows, each with a name label and a radio button, where
 * the row at mSelectPos is checked and bold. The index is held only in mSelectPos; setItemSelected
 * changes it and rebinds every row. When the user checks another row's radio button, the holder
 * reports that row's position to the ItemClickListener but does not change mSelectPos, so the new
 * choice appears once setItemSelected is called.
 */
package com.galrelia.smarthome.ui.automation

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galrelia.smarthome.R

class WeatherStatusAdapter : RecyclerView.Adapter<WeatherStatusAdapter.StatusViewHolder>() {

    /**
     * Holds the caller's list by reference, so clearAllData also empties the list passed to
     * addDatas.
     */
    private var mDatas: MutableList<String>? = ArrayList()
    private var mClickListener: ItemClickListener? = null
    /**
     * Starts at 0, so the first row shows as selected until setItemSelected is called;
     * clearAllData does not reset it.
     */
    private var mSelectPos: Int = 0

    fun addDatas(names: MutableList<String>) {
        this.mDatas = names
        notifyDataSetChanged()
    }

    fun getDatas(): List<String> {
        return mDatas!!
    }

    fun getItem(position: Int): String? {
        return if (mDatas != null) mDatas!![position] else null
    }

    fun clearAllData() {
        if (mDatas != null) mDatas!!.clear()
        notifyDataSetChanged()
    }

    fun setItemSelected(position: Int) {
        mSelectPos = position
        notifyDataSetChanged()
    }

    fun getSelectedPos(): Int{
        return mSelectPos
    }

    interface ItemClickListener {
        fun onItemSelected(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StatusViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_weather_status, parent, false)
        return StatusViewHolder(view)
    }

    override fun onBindViewHolder(holder: StatusViewHolder, listPosition: Int) {
        initLayoutNormal(holder, listPosition)
    }

    private fun initLayoutNormal(viewHolder: StatusViewHolder, listPosition: Int) {
        val entity: String? = mDatas!![listPosition]
        viewHolder.mName.text = entity
        // Setting isChecked here fires the holder's listener, and the mSelectPos check there keeps
        // binding from reporting a selection.
        viewHolder.mSelectStatus.isChecked = listPosition == mSelectPos

        if(listPosition == mSelectPos)
            viewHolder.mName.typeface = Typeface.DEFAULT_BOLD
        else
            viewHolder.mName.typeface = Typeface.DEFAULT
    }

    override fun getItemCount(): Int {
        return mDatas!!.size
    }

    inner class StatusViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mName: TextView = itemView.findViewById(R.id.name_status)
        val mSelectStatus: RadioButton = itemView.findViewById(R.id.status_choose)

        init {
            if(mSelectStatus != null) {
                // Only a change to checked on a row other than mSelectPos is reported; for
                // example, checking row 2 while mSelectPos is 0 calls onItemSelected(2).
                mSelectStatus.setOnCheckedChangeListener { compoundButton: CompoundButton?, isChecked: Boolean ->
                    if (isChecked && adapterPosition != mSelectPos && mClickListener != null) mClickListener!!.onItemSelected(
                        adapterPosition
                    )
                }
            }
        }
    }

    fun setItemClickListener(listener: ItemClickListener) {
        this.mClickListener = listener
    }
}
