/*
 * Shows AreaFilter names in a RecyclerView and highlights one row as selected. Callers replace the
 * list with addDatas or clear, and setSelectedPos moves the highlight; each of these redraws every
 * row. A row tap first reports the row's position to the ItemClickListener. It then posts the
 * selection change to mHandler, so the highlight updates on a later pass of the message loop.
 */
package com.galrelia.smarthome.ui.device

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.area.AreaFilter

class RoomNameAdapter(val mContext: Context) :
    RecyclerView.Adapter<RoomNameAdapter.RoomViewHolder>() {
    /**
     * Starts empty, so getItemCount returns 0 before addDatas is called. The shown code never
     * assigns null, which the !! uses depend on.
     */
    private var mDatas: List<AreaFilter>? = ArrayList()
    private var mHandler: Handler? = Handler()
    private var mItemClickListener: ItemClickListener? = null
    /**
     * Starts at 0, so the first row is highlighted until something else is chosen. It is not
     * adjusted when the list is replaced or cleared.
     */
    private var mSelectedPos = 0

    fun addDatas(datas: List<AreaFilter>) {
        // Holds the list passed in, not a copy.
        mDatas = datas
        notifyDataSetChanged()
    }

    fun getItem(position: Int): AreaFilter {
        return mDatas!![position]
    }

    fun setSelectedPos(position: Int) {
        mSelectedPos = position
        notifyDataSetChanged()
    }

    fun clear() {
        mDatas = emptyList()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.name_room_item, parent, false)
        return RoomViewHolder(v)
    }

    override fun getItemCount(): Int {
        return mDatas!!.size
    }

    override fun onBindViewHolder(holder: RoomViewHolder, position: Int) {
        val data = mDatas!![position]
        // At most one row matches mSelectedPos, so only that row gets the selected state.
        holder.name.isSelected = position == mSelectedPos
        holder.name.text = data.name
    }

    inner class RoomViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var name: TextView = v.findViewById(R.id.room_name)

        init {
            v.setOnClickListener {
                if (mItemClickListener != null) {
                    mItemClickListener!!.onRoomNameClick(adapterPosition)
                }
                // If the row is no longer bound, adapterPosition is RecyclerView.NO_POSITION (-1).
                // No row then matches, so nothing is highlighted.
                mHandler?.post { setSelectedPos(adapterPosition) }
            }
        }

    }

    fun setItemClickListener(listener: ItemClickListener) {
        mItemClickListener = listener
    }

    interface ItemClickListener {
        fun onRoomNameClick(pos: Int)
    }
}
