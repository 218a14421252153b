/*
 * Displays a list of ModeAirInfo swing options in a RecyclerView. Each row shows an icon tinted
 * white when the item is active and the primary color otherwise. The title is bold only at the
 * selected index. addListSwing replaces the data, and setSelectedPos sets the selection
 * separately. Row taps go to the listener as adapter positions, so the caller decides whether to
 * call setSelectedPos.
 */
package com.galrelia.smarthome.ui.device.ir.airconditioner

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.ModeAirInfo

class SwingAdapter(val mContext: Context) :
    RecyclerView.Adapter<SwingAdapter.SwingViewHolder>() {

    /**
     * -1 means nothing is selected, so every title stays normal weight until setSelectedPos is
     * called.
     */
    private var selectedPos = -1

    private var mItemClickListener: ItemClickListener? = null
    private var mListData: MutableList<ModeAirInfo>? = mutableListOf()

    fun getSelectedPos(): Int {
        return selectedPos
    }

    fun setSelectedPos(position: Int) {
        this.selectedPos = position
        // A full refresh is needed so the previously bold row is redrawn as normal, not just the
        // new one.
        notifyDataSetChanged()
    }

    fun setItemClickListener(listener: ItemClickListener) {
        this.mItemClickListener = listener
    }

    fun getItem(position: Int): ModeAirInfo? {
        // There is no bounds check, so the position must lie in 0 until getItemCount().
        return mListData?.get(position)
    }

    fun addListSwing(list: List<ModeAirInfo>) {
        if (mListData == null) {
            mListData = mutableListOf()
        }
        // The same list is cleared and refilled, so passing 3 items after 5 leaves exactly 3.
        mListData?.clear()
        mListData?.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): SwingViewHolder {
        val view: View = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.air_swing_item, viewGroup, false)
        return SwingViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mListData!!.size
    }

    override fun onBindViewHolder(holder: SwingViewHolder, i: Int) {
        val data : ModeAirInfo? = mListData?.get(i)
        data?.let {
            holder.mImg.setImageResource(it.resId)
            if (it.isActive){
                holder.mImg.setColorFilter(mContext.resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            }else{
                holder.mImg.setColorFilter(mContext.resources.getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
            }
            // The card highlight follows isActive, not selectedPos, so a bold row may still show
            // an unselected card.
            holder.mBgCard.isSelected = it.isActive
            holder.mModeName.setTypeface(null, if(i == selectedPos) Typeface.BOLD else Typeface.NORMAL)
            holder.mModeName.text = it.title
        }
    }

    inner class SwingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        val mImg: ImageView
        val mModeName: TextView
        val mBgCard: FrameLayout

        override fun onClick(view: View) {
            // The adapter never changes selectedPos itself; the listener must do that.
            mItemClickListener?.onItemSelected(getAdapterPosition())
        }

        init {
            mImg = itemView.findViewById(R.id.img_swing)
            mBgCard = itemView.findViewById(R.id.bg_card)
            mModeName = itemView.findViewById(R.id.swing_mode)
            itemView.setOnClickListener(this)
        }
    }

    interface ItemClickListener {
        fun onItemSelected(position: Int)
    }
}
