/*
 * Backs a single-choice RecyclerView of text rows, each with a radio button that is checked only
 * for the row at mSelectPos. A row tap clears that row's radio group and reports its adapter
 * position to the ItemClickListener. The adapter never changes the selection itself; the caller
 * must pass the position back to setItemSelected, which stores it and rebinds every row. Selection
 * is held as an index, so replacing or clearing the data leaves it unchanged.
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

class ConditionSensorAdapter : RecyclerView.Adapter<ConditionSensorAdapter.StatusViewHolder>() {
    private var mDatas : MutableList<String>? = mutableListOf()
    /**
     * -1 matches no row, so every radio button renders unchecked.
     */
    private var mSelectPos: Int = -1

    fun addDatas(names: MutableList<String>) {
        // Keeps the caller's list itself rather than a copy, so clearAllData also empties the
        // caller's list.
        this.mDatas = names
        notifyDataSetChanged()
    }

    fun getDatas() : List<String> {
        return this.mDatas!!
    }

    fun getItem(position: Int): String? {
        // An out-of-range position throws from List.get instead of returning null.
        return mDatas?.get(position)
    }

    fun clearAllData() {
        mDatas?.clear()
        notifyDataSetChanged()
    }

    fun setItemSelected(position: Int) {
        mSelectPos = position
        notifyDataSetChanged()
    }

    fun getSelectedPos(): Int {
        return mSelectPos
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConditionSensorAdapter.StatusViewHolder {
        val layoutId = R.layout.home_status_item
        val inflater = LayoutInflater.from(parent.context)
        val createdView = inflater.inflate(layoutId, parent, false)
        return StatusViewHolder(createdView)
    }

    override fun onBindViewHolder(holder: ConditionSensorAdapter.StatusViewHolder, listPosition: Int) {
        initLayoutNormal(holder, listPosition)
    }


    private fun initLayoutNormal(viewHolder : StatusViewHolder, listPosition: Int) {
        val value = mDatas!![listPosition]
        viewHolder.mName.text = value
        // Recomputed on every bind because rows are recycled; otherwise a check left from an
        // earlier position would stay visible.
        viewHolder.mSelectStatus.isChecked = (listPosition == mSelectPos)
    }

    override fun getItemCount() : Int {
        return mDatas!!.size
    }

    inner class StatusViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val mName: TextView = itemView.findViewById(R.id.name_status)
        val mSelectStatus: RadioButton = itemView.findViewById(R.id.status_choose)
        val group: RadioGroup = itemView.findViewById(R.id.status_choose_group)

        private val onClickListener = object : View.OnClickListener {
            override fun onClick(view: View) {
                // Unchecks the tapped button at once; the final checked state comes from the
                // rebind that setItemSelected triggers.
                group.clearCheck()
                mClickListener?.onItemSelected(adapterPosition)
            }
        }

        init {
            itemView.setOnClickListener(onClickListener)
        }
    }

    private var mClickListener: ItemClickListener? = null

    interface ItemClickListener {
        fun onItemSelected(position: Int)
    }

    fun setItemClickListener(listener: ItemClickListener) {
        mClickListener = listener
    }
}
