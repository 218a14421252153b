/*
 * Shows a camera's activity history in a RecyclerView, one row per HistoryActivityCameraEntity
 * with a localized status line and a formatted time. Callers fill or empty the list through
 * addDatas and clearAll, and both redraw every row. Binding turns the entity's type and epoch
 * seconds into the two texts. A tap hands the row's entity to the listener last passed to
 * setOnCallBack.
 */
package com.galrelia.smarthome.ui.device.info

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galrelia.smarthome.R
import com.galrelia.smarthome.ui.device.camera.history.HistoryActivityCameraEntity
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.TimeConvertUtils
import com.galrelia.smarthome.utils.view.setSafeOnClickListener

class CameraDeviceStateAdapter(val mContext: Context, val mDeviceTypeToken: String) :
    RecyclerView.Adapter<CameraDeviceStateAdapter.CameraStateViewHolder>() {
    private var mListener: OnCallback? = null
    /**
     * Starts empty and is never set to null in this class, so the !! uses below do not fail on the
     * list itself.
     */
    private var mDatas: MutableList<HistoryActivityCameraEntity>? = ArrayList()

    /**
     * Appends rather than replaces, so call clearAll first to show only a new batch.
     */
    fun addDatas(datas: List<HistoryActivityCameraEntity>) {
        mDatas?.addAll(datas)
        notifyDataSetChanged()
    }

    fun clearAll() {
        mDatas?.clear()
        notifyDataSetChanged()
    }

    /**
     * Read once at construction, so a language change made while the adapter exists does not
     * change the time pattern.
     */
    private var isLanguageVi: Boolean = AppUtils.isCurrentLanguageVi(mContext)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CameraStateViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_camera_activity_state, parent, false)
        return CameraStateViewHolder(v)
    }

    override fun getItemCount(): Int = mDatas!!.size

    override fun onBindViewHolder(holder: CameraStateViewHolder, position: Int) {
        val data = mDatas!![position]

        // Every entry must carry a non-null type and timeEpochSecond, or these !! calls throw
        // during binding.
        holder.status.text = getMessageType(holder.itemView.context,data.type!!)

        // A colon is appended after the formatted time; the Vietnamese pattern puts day before
        // month, the other puts a month name first.
        holder.date.text = getFormatTime(data.timeEpochSecond!!) + ":"
    }

    inner class CameraStateViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val date: TextView = itemView.findViewById(R.id.date)
        val status: TextView = itemView.findViewById(R.id.status)

        init {
            itemView.setSafeOnClickListener {
                mDatas?.let {
                    // Reads the row's current adapter position at tap time, not the position it
                    // was bound at.
                    mListener?.onShowDetailStateOfActivityCamera(it[adapterPosition])
                }
            }
        }
    }

    fun setOnCallBack(listener: OnCallback) {
        mListener = listener
    }

    interface OnCallback {
        fun onShowDetailStateOfActivityCamera(data: HistoryActivityCameraEntity?)
    }

    companion object {
        const val TYPE_OFFLINE = "OFFLINE"
        const val TYPE_ONLINE = "ONLINE"
        const val TYPE_MOTION = "MOTION"
        const val TYPE_CROSS_LINE = "CROSS_LINE"
    }

    private fun getMessageType(context: Context, type: String): String
    {
        // Matching is exact and case-sensitive, so a lowercase motion or any other value shows the
        // unknown text.
        return when (type) {
            TYPE_MOTION -> context.getString(R.string.format_camera_detected,context.getString(R.string.motion))
            TYPE_ONLINE -> context.getString(R.string.format_camera_status,context.getString(R.string.connect))
            TYPE_OFFLINE -> context.getString(R.string.format_camera_status,context.getString(R.string.disconnected))
            TYPE_CROSS_LINE -> context.getString(R.string.format_camera_detected,context.getString(R.string.motion_through_cross_line))
            else -> {
                context.getString(R.string.unknow)
            }
        }
    }

    private fun getFormatTime(timeEpoch: Long): String {
        return if (isLanguageVi) {
            TimeConvertUtils.convertTimeEpochToDateCurrent(timeEpoch, "dd/MM  HH:mm:ss")
        } else {
            TimeConvertUtils.convertTimeEpochToDateCurrent(timeEpoch, "MMM dd  HH:mm:ss")
        }
    }
}
