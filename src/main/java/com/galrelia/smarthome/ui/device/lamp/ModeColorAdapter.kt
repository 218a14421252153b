/*
 * Shows a list of colour strings as swatches and tracks one highlighted position. Each string is
 * parsed with Color.parseColor and painted onto the item's GradientDrawable background, and the
 * item at mSelectedPos gets a selected stroke frame. A click does not change the highlight here:
 * the adapter position goes to the ItemClickListener, which is expected to call setSelectedPos
 * back.
 */
package com.galrelia.smarthome.ui.device.lamp

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import com.galrelia.smarthome.R

class ModeColorAdapter(val mContext: Context) : RecyclerView.Adapter<ModeColorAdapter.ColorViewHolder>() {

    /**
     * Starts as an empty list, so getItemCount reports zero until addListColor is called.
     */
    private var mListData: List<String>? = mutableListOf()
    private var mItemClickListener:ItemClickListener? =  null
    /**
     * -1 means nothing is highlighted, because no adapter position is negative.
     */
    private var mSelectedPos= -1

    fun setItemClickListener(listener: ItemClickListener) {
        this.mItemClickListener = listener
    }

    fun setSelectedPos(position: Int) {
        this.mSelectedPos = position
        // Every row is rebound, so the old highlight is cleared and the new one is drawn in one
        // pass.
        notifyDataSetChanged()
    }

    // Returns an empty string when the position is out of range
    fun getItem(position: Int): String? {
        try {
            return mListData?.get(position)
        } catch (e: IndexOutOfBoundsException) {
            return ""
        }
    }

    fun addListColor(list: List<String>) {
        // Keeps the caller's list reference; the list is not copied.
        mListData = list
        notifyDataSetChanged()
    }

    interface ItemClickListener {
        fun onItemSelected(position: Int)
    }

    inner class ColorViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        val stroke: FrameLayout = itemView.findViewById(R.id.stroke)
        val color: View = itemView.findViewById(R.id.color)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // Forwards only the position; the listener decides whether to move the highlight.
            mItemClickListener?.onItemSelected(adapterPosition)
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ColorViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.color_item, viewGroup, false)
        return ColorViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mListData!!.size
    }

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        mListData?.get(position)?.let {
                // mutate() keeps the colour change on this view and stops it spreading to other
                // views that share the drawable's state.
                val bg = holder.color.background.mutate()
                (bg as GradientDrawable).setColor(Color.parseColor(it))
                // Each bind sets or clears the flag, so a recycled holder never keeps a highlight
                // from another position.
                holder.stroke.isSelected = position == mSelectedPos
        }
    }
}
