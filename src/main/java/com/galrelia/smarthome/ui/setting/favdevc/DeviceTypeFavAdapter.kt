/*
 * Shows the names of a list of DeviceTypeSearch items and highlights one selected row in bold
 * blue, leaving the others in default black. addDatas replaces the list. Tapping a row first
 * reports its position to the ItemClickListener, then posts a selection change through the
 * Handler, which redraws every row.
 */
package com.galrelia.smarthome.ui.setting.favdevc

import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.device.DeviceTypeSearch

class DeviceTypeFavAdapter(val mContext: Context) : RecyclerView.Adapter<DeviceTypeFavAdapter.RoomViewHolder>() {
    private var mDatas: List<DeviceTypeSearch>? = ArrayList()
    /**
     * Index of the highlighted row, which starts at 0, so the first item is highlighted before any
     * tap.
     */
    private var mSelectedPos: Int = 0
    internal var mItemClickListener: ItemClickListener? = null
    internal var mHandler: Handler? = Handler()


    inner class RoomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name: TextView

        init {
            name = itemView.findViewById(R.id.room_name) as TextView
            itemView.setOnClickListener {
                if (mItemClickListener != null)
                    mItemClickListener!!.onDeviceTypeClick(adapterPosition)

                // Runs after the listener callback returns, and reads adapterPosition only when
                // the posted block executes.
                mHandler?.post { setSelectedPos(adapterPosition) }
            }
        }

    }
   fun addDatas(datas: List<DeviceTypeSearch>) {
        this.mDatas = datas
        notifyDataSetChanged()
    }

    fun getItem(position: Int): DeviceTypeSearch {
        return mDatas!![position]
    }
    fun setSelectedPos(position: Int) {
        mSelectedPos = position
        // Rebinding all rows lets the previously selected row lose its highlight as well.
        notifyDataSetChanged()
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return RoomViewHolder(inflater.inflate(R.layout.name_room_item, parent, false))
    }

    override fun getItemCount(): Int {
        return mDatas!!.size
    }

    override fun onBindViewHolder(holder: RoomViewHolder, position: Int) {
        val search = mDatas!![position]
        // With mSelectedPos 2, row 2 binds bold and blue, and every other row binds default and
        // black.
        holder.name.setTypeface(if (position == mSelectedPos) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)
        holder.name.setTextColor(if (position == mSelectedPos) mContext.resources.getColor(R.color.btn_login_blue) else mContext.resources.getColor(R.color.black))
        holder.name.text = search.name
    }

    fun setItemClickListener(listener: ItemClickListener) {
        mItemClickListener = listener
    }


    interface ItemClickListener {
        fun onDeviceTypeClick(pos: Int)
    }
}
