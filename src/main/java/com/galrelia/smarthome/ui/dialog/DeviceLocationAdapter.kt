/*
 * Shows a list of rooms (areas) by name in a RecyclerView and reports a tapped row's position
 * through ItemClickListener. The caller passes in the list with addListRoom and sets the listener
 * with addItemClickListener; each row binds only the area name.
 */
package com.galrelia.smarthome.ui.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.area.AreaEntity

class DeviceLocationAdapter(val mContext: Context) :
    RecyclerView.Adapter<DeviceLocationAdapter.RoomViewHolder>() {

    internal var mItemClickListener: ItemClickListener? = null
    /**
     * Starts empty. addListRoom replaces it with the caller's own list object rather than a copy,
     * so clear() also empties the list the caller passed in.
     */
    private var mDatas: MutableList<AreaEntity> = ArrayList()

    fun addListRoom(list: MutableList<AreaEntity>) {
        this.mDatas = list
        notifyDataSetChanged()
    }

    fun addItemClickListener(itemClickListener: ItemClickListener) {
        mItemClickListener = itemClickListener
    }

    fun clear() {
        mDatas.clear()
        notifyDataSetChanged()
    }

    /**
     * No bounds check, so a position outside 0 until getItemCount() throws.
     */
    fun getItem(position: Int): AreaEntity {
        return mDatas[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomViewHolder {
        val view = LayoutInflater.from(mContext)
            .inflate(R.layout.location_device_item, parent, false)
        return RoomViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mDatas.size
    }

    override fun onBindViewHolder(holder: RoomViewHolder, position: Int) {
        val itemData = getItem(position)
        holder.mHomeName?.text = itemData.name
    }

    inner class RoomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Nullable, so a layout without room_name leaves the row blank instead of failing in
         * onBindViewHolder.
         */
        val mHomeName: TextView? = itemView.findViewById(R.id.room_name)

        init {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // adapterPosition can be RecyclerView.NO_POSITION (-1) if the row is being
                    // removed, and that value is still passed on.
                    mItemClickListener?.onChangeRoom(adapterPosition)
                }
            })
        }
    }

    interface ItemClickListener {
        fun onChangeRoom(position: Int)
    }
}
