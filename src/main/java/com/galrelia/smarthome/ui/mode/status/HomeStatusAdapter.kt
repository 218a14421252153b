/*
 * Shows a list of strings as rows, each with a label and a radio button, and keeps one selected
 * index in the adapter. Clicking a row clears its radio group and reports the row's position to
 * the registered listener. The checked mark changes only when setItemSelected stores a new index
 * and rebinds every row. The data list is replaced by addDatas, and every read after that uses
 * that list.
 */
package com.galrelia.smarthome.ui.mode.status

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galrelia.smarthome.R
import com.galrelia.smarthome.utils.LogUtils

class HomeStatusAdapter : RecyclerView.Adapter<HomeStatusAdapter.StatusViewHolder>() {
    /**
     * Starts as an empty list and is only ever assigned a non-null list, which is why the `!!`
     * reads below hold.
     */
    private var mDatas: MutableList<String>? = mutableListOf()
    private var mClickListener: ItemClickListener? = null
    /**
     * Index of the checked row, checked against mDatas nowhere. Its default of 0 marks the first
     * row before any selection is made.
     */
    private var mSelectPos = 0

    fun addDatas(names: MutableList<String>) {
        // Stores the caller's list itself, not a copy, so clearAllData later empties that same
        // list.
        this.mDatas = names
        notifyDataSetChanged()
    }

    fun getDatas(): List<String> {
        return mDatas!!
    }

    fun getItem(position: Int): String? {
        return mDatas?.get(position)
    }

    fun clearAllData() {
        this.mDatas?.clear()
        notifyDataSetChanged()
    }

    fun setItemSelected(position: Int) {
        LogUtils.e("setItemSelected $position")
        mSelectPos = position
        notifyDataSetChanged()
    }

    fun getSelectedPos(): Int {
        return mSelectPos
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StatusViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.home_status_item, parent, false)
        return StatusViewHolder(view)
    }

    override fun onBindViewHolder(holder: StatusViewHolder, listPosition: Int) {
        initLayoutNormal(holder, listPosition)
    }

    private fun initLayoutNormal(viewHolder: StatusViewHolder, listPosition: Int) {
        viewHolder.mName.text = mDatas!![listPosition]
        // Every bind sets the check state explicitly, so a recycled row never keeps a stale check
        // from its previous position.
        viewHolder.mSelectedStatus.isChecked = listPosition == mSelectPos
    }

    override fun getItemCount(): Int {
        return mDatas!!.size
    }

    fun setItemClickListener(listener: ItemClickListener) {
        this.mClickListener = listener
    }

    inner class StatusViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val mName: TextView = itemView.findViewById<View>(R.id.name_status) as TextView
        val mSelectedStatus: RadioButton =
            itemView.findViewById<View>(R.id.status_choose) as RadioButton
        val group = itemView.findViewById<View>(R.id.status_choose_group) as RadioGroup

        init {
            itemView.setOnClickListener {
                // Clearing first leaves the check to the rebind that follows setItemSelected. With
                // no listener set, the row stays unchecked until it is rebound.
                group.clearCheck()
                mClickListener?.onItemSelected(adapterPosition)
            }
        }
    }

    interface ItemClickListener {
        fun onItemSelected(position: Int)
    }
}
