/*
 * Lists device names in a RecyclerView and marks one as selected by drawing it in bold. A tap
 * reports the row's adapter position to the registered ItemClickListener. It then posts a
 * selection update that rebinds all rows, so the bold moves to the tapped item.
 */
package com.galrelia.smarthome.ui.device

import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.device.DeviceName

class DeviceNameAdapter(val mContext: Context) :
    RecyclerView.Adapter<DeviceNameAdapter.RoomViewHolder?>() {
    private var mDatas: List<DeviceName> = ArrayList()
    /**
     * Starts at 0, so the first row is bold until another selection is made.
     */
    private var mSelectedPos = 0

    /**
     * Keeps the given list itself and rebinds every row.
     */
    fun addDatas(datas: List<DeviceName>) {
        mDatas = datas
        notifyDataSetChanged()
    }

    fun getItem(position: Int): DeviceName {
        return mDatas[position]
    }

    fun setSelectedPos(position: Int) {
        mSelectedPos = position
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.name_room_item,
            parent, false
        )
        return RoomViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mDatas.size
    }

    override fun onBindViewHolder(holder: RoomViewHolder, position: Int) {
        val room = mDatas[position]
        holder.name.setTypeface(if (position == mSelectedPos) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)
        holder.name.text = room.name
    }

    inner class RoomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView

        init {
            name = itemView.findViewById(R.id.room_name)
            itemView.setOnClickListener {
                if (mItemClickListener != null) {
                    mItemClickListener!!.onDeviceNameClick(this.getAdapterPosition())
                }
                // The selection change runs on mHandler after the click handler returns, and after
                // the listener has been told.
                mHandler.post(Runnable { setSelectedPos(adapterPosition) })
            }
        }
    }

    var mItemClickListener: ItemClickListener? = null
    /**
     * The no-argument Handler uses the Looper of the thread that creates the adapter.
     */
    var mHandler: Handler = Handler()

    fun setItemClickListener(itemClickListener: ItemClickListener) {
        mItemClickListener = itemClickListener
    }

    interface ItemClickListener {
        fun onDeviceNameClick(pos: Int)
    }


}
