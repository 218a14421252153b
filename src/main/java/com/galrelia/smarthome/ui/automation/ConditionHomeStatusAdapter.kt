/*
 * Shows a list of strings, each with a radio button, and tracks a single selected row by its
 * index. A row tap only reports the adapter position to the listener. The checked radio changes
 * when the listener calls setItemSelected, which rebinds every row against the new index.
 */
package com.galrelia.smarthome.ui.automation

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R

class ConditionHomeStatusAdapter(
) : RecyclerView.Adapter<ConditionHomeStatusAdapter.StatusViewHolder>() {

    /**
     * addDatas keeps the caller's list object, so clearAllData also empties that list.
     */
    private var mDatas: MutableList<String> = java.util.ArrayList()
    /**
     * -1 means no selection, and no row shows as checked.
     */
    private var mSelectPos = -1
    var mClickListener: ItemClickListener? = null

    fun addDatas(names: MutableList<String>) {
        mDatas = names
        notifyDataSetChanged()
    }
    fun getDatas(): List<String> {
        return mDatas
    }

    /**
     * The position must lie from 0 to size - 1; -1 from getSelectedPos would throw.
     */
    fun getItem(position: Int):String? {
        return mDatas?.get(position)
    }

    fun clearAllData() {
        mDatas?.clear()
        notifyDataSetChanged()
    }

    fun setItemSelected(position: Int) {
        mSelectPos = position
        // Rebinding all rows unchecks the previously selected radio button.
        notifyDataSetChanged()
    }

    fun getSelectedPos() = mSelectPos

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StatusViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        val scenesView: View = inflater.inflate(R.layout.home_status_item, parent, false)

        return StatusViewHolder(scenesView)
    }

    override fun onBindViewHolder(holder: StatusViewHolder, listPosition: Int) {
        initLayoutNormal(holder, listPosition)
    }

    private fun initLayoutNormal(viewHolder: StatusViewHolder, listPosition: Int) {
        val name = mDatas[listPosition]
        viewHolder.mName.text = name
        // The checked state comes only from mSelectPos, so recycled views never keep a stale
        // check.
        viewHolder.mSelectedStatus.isChecked = listPosition == mSelectPos
    }

    override fun getItemCount(): Int {
        return mDatas.size
    }

    inner class StatusViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        val mName: TextView = itemView.findViewById(R.id.name_status)
        val mSelectedStatus: RadioButton = itemView.findViewById(R.id.status_choose)
        val group: RadioGroup = itemView.findViewById(R.id.status_choose_group)

        init {
            itemView.setOnClickListener {
                // The group is cleared first, then the position is reported; adapterPosition can
                // be RecyclerView.NO_POSITION while layout is changing.
                group.clearCheck()
                mClickListener?.onItemSelected(adapterPosition)
            }
        }
    }

    fun setItemClickListener(listener: ItemClickListener) {
        this.mClickListener = listener
    }

    interface ItemClickListener {
        fun onItemSelected(position: Int)
    }
}
