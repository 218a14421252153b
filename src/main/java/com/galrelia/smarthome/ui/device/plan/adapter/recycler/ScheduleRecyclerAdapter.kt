/*
 * Shows a list of schedule entries in a RecyclerView, one row per ScheduleEntity, in a card or
 * plain row layout chosen at construction. Each row is inflated with its click listeners already
 * attached and then bound from the current list. The action text depends on whether the device
 * type is a curtain. updateData swaps in a new list and lets DiffUtil, matching rows by id, send
 * only the needed change notifications. Taps, long presses, delete taps and switch toggles are
 * passed up with the row position to the two listener interfaces.
 */
package com.galrelia.smarthome.ui.device.plan.adapter.recycler

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.plan.schedule.ScheduleEntity
import com.galrelia.smarthome.utils.view.checkbox.daysofweek.DaysOfWeekCheckBoxView

class ScheduleRecyclerAdapter(
    private var lstData: List<ScheduleEntity>,
    internal val mItemClickListener: ItemClickListener,
    internal val mItemStateChangeListener: ItemStateChangeListener,
    private val nameDevice: String,
    private val deviceType: String?,
    private val typeLayout : TYPE_ADAPTER = TYPE_ADAPTER.TYPE_WITHOUT_CARD
) :
    RecyclerView.Adapter<ScheduleRecyclerAdapter.ScheduleViewHolder>() {
    /**
     * Set from the parent view in onCreateViewHolder. The text helpers read it, so they work only
     * after a row has been created, which RecyclerView does before any bind.
     */
    private lateinit var mContext: Context

    enum class TYPE_ADAPTER {
        TYPE_CARD,
        TYPE_WITHOUT_CARD
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScheduleViewHolder {
        mContext = parent.context
        val itemView = LayoutInflater.from(mContext)
            .inflate(
                if (typeLayout == TYPE_ADAPTER.TYPE_CARD) R.layout.item_recycler_schedule else R.layout.item_recycler_schedule_without_card,
                parent,
                false
            )
        return ScheduleViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return lstData.size
    }

    override fun onBindViewHolder(holder: ScheduleViewHolder, position: Int) {
        val data = lstData[holder.adapterPosition]
        holder.daysOfWeek.setListCheckByString(data.days)
        // A null active flag shows the switch as off.
        holder.active.isChecked = data.active ?: false
        holder.time.text = data.timer
        holder.action.text = displayValue(data.value)
        // The processing text shows only when processing is exactly true, and null counts as
        // false; INVISIBLE keeps the row's layout space.
        if (data.processing == true) {
            holder.processing.visibility = View.VISIBLE
        } else {
            holder.processing.visibility = View.INVISIBLE
        }
        displayDetailProcessing(holder, data)
        // Set again on every bind because a recycled holder may now show another entry. The
        // position and isChecked are read at click time, after the switch has toggled, so the
        // listener gets the new state.
        holder.active.setOnClickListener {
            mItemStateChangeListener.onItemStateChange(holder.adapterPosition, holder.active.isChecked)
        }
    }

    private fun displayValue(data: String?): String {
        // Curtains show a percentage: a value equal to VALUE_CURTAIN_0 shows the close text, while
        // any other value, for example "50", shows the open text followed by " 50 %".
        if (isCurtainDevice()) {
            return if (data == ScheduleEntity.VALUE_CURTAIN_0) mContext.resources.getString(R.string.close) else "${
                mContext.resources.getString(
                    R.string.open
                )
            } $data %"
        }
        // Other devices show the on or off schedule text followed by the device name.
        return if (data == ScheduleEntity.VALUE_ON)
            "${mContext.getString(R.string.turn_on_schedule)} $nameDevice"
        else if (data == ScheduleEntity.VALUE_OFF)
            "${mContext.getString(R.string.turn_off_schedule)} $nameDevice"
        else
            "${mContext.getString(R.string.turn_on_schedule)} $nameDevice"
    }

    private fun isCurtainDevice(): Boolean {
        // A null deviceType is never a curtain, so such rows use the on/off wording.
        return deviceType != null && (deviceType == ThingType.Curtain2LayerNew.type || deviceType == ThingType.Curtain1New.type || deviceType == ThingType.Curtain1.type)
    }

    private fun displayDetailProcessing(holder: ScheduleViewHolder, data: ScheduleEntity) {
        // The switch is hidden while the entry is processing and shown otherwise. The status text
        // is refreshed in both cases.
        if (data.processing == true) {
            holder.active.visibility = View.INVISIBLE
        } else {
            holder.active.visibility = View.VISIBLE
        }
        holder.processing.text = data.getStringStatus(mContext)
    }

    fun updateData(newDatas: List<ScheduleEntity>) {
        // The diff is computed against the old list before it is replaced and dispatched
        // afterwards, so getItemCount already reports the new size while the notifications are
        // applied.
        val diffResult = DiffUtil.calculateDiff(ScheduleDiffCallback(lstData, newDatas))
        lstData = newDatas
        diffResult.dispatchUpdatesTo(this)
    }


    inner class ScheduleDiffCallback(
        private val currentDatas: List<ScheduleEntity>,
        private val newDatas: List<ScheduleEntity>
    ) : DiffUtil.Callback() {
        /**
         * processing is not among the compared fields, so an entry that differs only in processing
         * yields no change notification and its row is not rebound.
         */
        private fun compareScheduleData(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val currentData = currentDatas[oldItemPosition]
            val newData = newDatas[newItemPosition]
            return currentData.id == newData.id && currentData.active == newData.active &&
                    currentData.value == newData.value && currentData.channel == newData.channel &&
                    currentData.days == newData.days && currentData.timer == newData.timer
        }

        private fun compareIDScheduleData(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val currentData = currentDatas[oldItemPosition]
            val newData = newDatas[newItemPosition]
            return currentData.id == newData.id
        }

        /**
         * Rows are matched by id alone, so an entry that keeps its id is treated as moved or
         * changed rather than removed and re-added.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            compareIDScheduleData(oldItemPosition, newItemPosition)

        override fun getOldListSize(): Int = currentDatas.size
        override fun getNewListSize(): Int = newDatas.size
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            compareScheduleData(oldItemPosition, newItemPosition)

        override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
            return super.getChangePayload(oldItemPosition, newItemPosition)
        }

    }


    /**
     * Inner so that its listeners can reach the adapter's callbacks; views are looked up once per
     * inflated row.
     */
    inner class ScheduleViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        var daysOfWeek: DaysOfWeekCheckBoxView = item.findViewById(R.id.checkbox_daysofweek)
        var active: Switch = item.findViewById(R.id.switch_active)
        var action: TextView = item.findViewById(R.id.txt_action)
        var time: TextView = item.findViewById(R.id.txt_time_schedule)
        var processing: TextView = item.findViewById(R.id.txt_processing)
        var iDelete : ImageView = item.findViewById(R.id.img_delete)

        init {
            // Listeners are attached once when the holder is made and read adapterPosition at
            // click time, so they report the row's current position after inserts or moves.
            itemView.setOnClickListener {
                mItemClickListener.onItemClick(adapterPosition)
            }
            itemView.setOnLongClickListener {
                mItemClickListener.onLongItemClick(adapterPosition)
                // Returning false leaves the long press unconsumed.
                false
            }
            iDelete.setOnClickListener {
                // The tapped delete image is passed along with the position.
                mItemClickListener.onViewItemClick(adapterPosition , it)
            }
        }
    }
}
