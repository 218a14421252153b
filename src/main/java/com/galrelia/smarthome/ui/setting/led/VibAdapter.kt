/*
 * Lists LedLevelSetting entries in a RecyclerView, with one row per entry showing its title and
 * its value followed by a percent sign. Taps on a row go to an optional ItemClickListener along
 * with the row's adapter position. addDatas swaps in a whole new list and redraws every row.
 * setSelectedPos stores a position that callers read back through getSelectedPos.
 */
package com.galrelia.smarthome.ui.setting.led

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.NonNull
import androidx.recyclerview.widget.RecyclerView

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.setting.LedLevelSetting

@SuppressLint("NotifyDataSetChanged")
class VibAdapter(val mContext: Context) :
    RecyclerView.Adapter<VibAdapter.VibViewHolder>() {

    private var mItemClickListener: ItemClickListener? = null
    private var mData: List<LedLevelSetting>? = arrayListOf()

    /**
     * -1 means no row has been chosen yet; each setSelectedPos call redraws the whole list.
     */
    private var mPosSelected = -1

    fun getDatas() = mData

    fun getItem(position: Int): LedLevelSetting? {
        return mData?.get(position)
    }

    fun setSelectedPos(pos: Int) {
        mPosSelected = pos
        notifyDataSetChanged()
    }

    fun getSelectedPos(): Int {
        return mPosSelected
    }

    override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        viewType: Int
    ): VibViewHolder {
        val vH = VibViewHolder(
            LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.vib_item, viewGroup, false)
        )
        return vH
    }

    override fun onBindViewHolder(
        @NonNull viewHolder: VibViewHolder,
        position: Int
    ) {
        val item = mData?.get(position)
        item?.let {
            viewHolder.mModeTitle.text = it.title
            // For example, a value of 40 is shown as "40%".
            viewHolder.mModeValue.text = "${item.value}%"
        }
    }

    override fun getItemCount(): Int {
        return mData!!.size
    }

    fun addDatas(data: List<LedLevelSetting>) {
        // Stores the caller's list object itself instead of a copy of it, then redraws every row.
        mData = data
        notifyDataSetChanged()
    }

    inner class VibViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {

        val mModeTitle: TextView = itemView.findViewById(R.id.mode_title)
        val mModeValue: TextView = itemView.findViewById(R.id.mode_value)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // adapterPosition gives the row's current place in the data, which can differ from the
            // position it was bound at.
            mItemClickListener?.onItemClick(v, adapterPosition)
        }

    }

    fun setItemClickListener(i: ItemClickListener?) {
        mItemClickListener = i
    }

    interface ItemClickListener {
        fun onItemClick(v: View?, position: Int)
    }
}
