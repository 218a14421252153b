/*
 * RecyclerView adapter that shows each schedule history entry as a row. Each row shows start and
 * end times converted from UTC, a localized status label and a line of repeat days. The day codes
 * are shifted when the converted start time lands on another day. Long press and click are both
 * forwarded to the OnCallback registered through setCallback. Long press passes the whole entity,
 * while click passes only the adapter position. Neither does anything until a callback is set.
 */
package com.galrelia.smarthome.ui.device.camera.schedule

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseAdapter
import com.galrelia.smarthome.utils.TimeConvertUtils
import com.galrelia.smarthome.utils.view.setSafeOnClickListener

class HistoryScheduleCameraAdapter(val context: Context) :
    BaseAdapter<HistoryScheduleCameraEntity>(context) {
    /**
     * Stays null until setCallback is called; both row listeners check it, so taps before then are
     * ignored.
     */
    internal var mListener: OnCallback? = null
    /**
     * getContentStatus compares these exactly and case-sensitively; any other status, including an
     * empty one, falls through to the generic processing label.
     */
    private val STATE_SCHEDULE_CREATING = "CREATING"
    private val STATE_SCHEDULE_CREATED = "CREATED"
    private val STATE_SCHEDULE_UPDATING = "UPDATING"
    private val STATE_SCHEDULE_UPDATED = "UPDATED"
    private val STATE_SCHEDULE_DELETING = "DELETING"
    private val STATE_SCHEDULE_PAUSING = "PAUSING"
    private val STATE_SCHEDULE_PAUSED = "PAUSED"
    private val STATE_SCHEDULE_RESUMING = "RESUMING"
    private val STATE_SCHEDULE_RESUMED = "RESUMED"
    private val STATE_SCHEDULE_FAILED = "FAILED"
    /**
     * attachToRoot is false because RecyclerView attaches the row itself; there is one row type,
     * so viewType is not used.
     */
    override fun setViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(
                R.layout.item_history_schedule_notification_camera,
                parent,
                false
            )
        return HistoryScheduleHolder(view)
    }

    override fun onBindData(
        holder: RecyclerView.ViewHolder?,
        data: HistoryScheduleCameraEntity,
        position: Int
    ) {
        // The cast relies on every holder coming from setViewHolder; any other holder type would
        // throw ClassCastException.
        bindData(holder as HistoryScheduleHolder, data)
    }

    private fun bindData(holder: HistoryScheduleHolder, data: HistoryScheduleCameraEntity) {
        // A missing config or time falls back to "00:00", so the converter always receives an
        // HH:mm string.
        val timeUTC = data.config?.timerStart ?: "00:00"
        val timeUTCEnd = data.config?.timerEnd ?: "00:00"
        holder.tvTimeStart?.text = TimeConvertUtils.convertFromUTCToGMT(timeUTC, "HH:mm")
        holder.tvTimeEnd?.text = TimeConvertUtils.convertFromUTCToGMT(timeUTCEnd, "HH:mm")
        //status
        val contentStatus = getContentStatus(holder.itemView.context, data.status ?: "")
        holder.tvStatus?.text = contentStatus
        // INVISIBLE rather than GONE keeps the status view's space, so rows stay aligned whether
        // or not a label shows.
        holder.tvStatus?.visibility = if (contentStatus.isNotEmpty()) View.VISIBLE else View.INVISIBLE

        // The UTC start time is expanded to a full date and then converted. Comparing the date
        // before and after conversion shows whether the converted time falls on the previous day,
        // the same day or the next day.
        val timerStartGMT = createDateLocalByHourAndMinute(timeUTC)
        val timeStartUTC = TimeConvertUtils.convertFromUTCToGMT(timerStartGMT, "dd-MM-yyyy HH:mm")
        //check day code
        val isCompareDay = isCompareDay(timeStartUTC, timerStartGMT)
        val realDays = data.config?.days ?: ""
        // The comparison result picks the offset: -1 gives TYPE_DECREASE, 1 gives TYPE_INCREASE
        // and anything else gives TYPE_SAME. The shifted day list, not the raw config days, is
        // what the row displays.
        val listDaysWeek = getListDaysOffsetFromListDaysSelected(realDays, when (isCompareDay) {
            -1 -> OffsetDayOfWeek.TYPE_DECREASE
            1 -> OffsetDayOfWeek.TYPE_INCREASE
            else -> {
                OffsetDayOfWeek.TYPE_SAME
            }
        })

        holder.tvDaysWeek?.text = context.getString(
            R.string.camera_format_repeat_schedule,
            getContentDays(holder.itemView.context, listDaysWeek)
        )
        // Padding is reapplied on every bind and overrides whatever the layout declares, so
        // recycled rows always keep the same spacing.
        val paddingHorizontal = context.resources.getDimensionPixelSize(R.dimen.dimen_16)
        val paddingVertical = context.resources.getDimensionPixelSize(R.dimen.dimen_12)
        holder.itemView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)
    }

    fun setCallback(listener: OnCallback) {
        mListener = listener
    }

    /**
     * Declared inner so the listeners can read the adapter's mListener and items.
     */
    inner class HistoryScheduleHolder(itemView: View) : RecyclerView.ViewHolder(
        itemView
    ) {
        var tvTimeStart: TextView? = null
        var tvTimeEnd: TextView? = null
        var tvDaysWeek: TextView? = null
        var tvStatus: TextView? = null

        init {
            tvTimeStart =
                itemView.findViewById(R.id.history_schedule_notifi_camera_itm_tv_time_start)
            tvTimeEnd =
                itemView.findViewById(R.id.history_schedule_notifi_camera_itm_tv_time_end)
            tvDaysWeek =
                itemView.findViewById(R.id.history_schedule_notifi_camera_itm_tv_daysweek)
            tvStatus = itemView.findViewById(R.id.history_schedule_notifi_camera_itm_tv_status)
            itemView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View?): Boolean {
                    // adapterPosition is negative while the row is being removed or waits for
                    // layout; skipping those cases avoids indexing items with -1.
                    if (adapterPosition >= 0) {
                        if (mListener != null) {
                            val id = items?.get(adapterPosition)
                            mListener?.onShowOption(id!!)
                        }
                    }
                    // Returning true consumes the long press, so releasing the finger does not
                    // also trigger the click listener below.
                    return true
                }
            })
            // Unlike the long press, this passes only the position, so the receiver has to look
            // the entity up itself.
            itemView.setSafeOnClickListener {
                if (adapterPosition >= 0) {
                    if (mListener != null) {
                            mListener?.onShowEditSchedule(adapterPosition)
                    }
                }
            }
        }
    }

    /**
     * Maps a raw status string to its display text; the else branch ensures an unknown status
     * still yields text.
     */
    private fun getContentStatus(ctx: Context, status: String): String {
        return when (status) {
            STATE_SCHEDULE_CREATING -> {
                ctx.getString(R.string.camera_creating_schedule)
            }
            STATE_SCHEDULE_CREATED -> {
                ctx.getString(R.string.camera_created_schedule)
            }
            STATE_SCHEDULE_UPDATING -> {
                ctx.getString(R.string.camera_updating_schedule)
            }
            STATE_SCHEDULE_UPDATED -> {
                ctx.getString(R.string.camera_updated_schedule)
            }
            STATE_SCHEDULE_DELETING -> {
                ctx.getString(R.string.camera_delete_schedule)
            }
            STATE_SCHEDULE_PAUSING -> {
                ctx.getString(R.string.camera_pausing_schedule)
            }
            STATE_SCHEDULE_PAUSED -> {
                ctx.getString(R.string.camera_paused_schedule)
            }
            STATE_SCHEDULE_RESUMING -> {
                ctx.getString(R.string.camera_resuming_schedule)
            }
            STATE_SCHEDULE_RESUMED -> {
                ctx.getString(R.string.camera_resumed_schedule)
            }
            STATE_SCHEDULE_FAILED -> {
                ctx.getString(R.string.camera_failed_schedule)
            }
            else -> {
                ctx.getString(R.string.camera_processing)
            }
        }
    }

    interface OnCallback {
        fun onShowEditSchedule(position: Int)
        fun onShowOption(data: HistoryScheduleCameraEntity)
    }

    /**
     * Builds a readable day list from comma-separated codes. For example, "MO,WE" becomes the mon
     * and wed strings joined by ", ". Codes other than the seven listed are skipped silently.
     */
    private fun getContentDays(context: Context, days: String): String {
        val contentDays = StringBuilder("")
        val arrDaysSelections = days.split(",")
        // Any seven entries count as every day, whatever their content. An empty input splits into
        // one empty entry, so it does not reach this branch.
        if (arrDaysSelections.size == 7) {
            return context.getString(R.string.everyday)
        }
        if (days.isNotEmpty() && days.isNotBlank()) {
            for (itemDay in arrDaysSelections) {
                when (itemDay) {
                    "MO" -> {
                        contentDays.append(context.getString(R.string.mon)).append(", ")
                    }
                    "TU" -> {
                        contentDays.append(context.getString(R.string.tue)).append(", ")
                    }
                    "WE" -> {
                        contentDays.append(context.getString(R.string.wed)).append(", ")
                    }
                    "TH" -> {
                        contentDays.append(context.getString(R.string.thu)).append(", ")
                    }
                    "FR" -> {
                        contentDays.append(context.getString(R.string.fri)).append(", ")
                    }
                    "SA" -> {
                        contentDays.append(context.getString(R.string.sat)).append(", ")
                    }
                    "SU" -> {
                        contentDays.append(context.getString(R.string.sun)).append(", ")
                    }
                }
            }
            // Drops the trailing ", " left by the loop; if no code matched, the builder is empty
            // and the result is "".
            return if (contentDays.length >= 2) contentDays.substring(0, contentDays.length - 2) else ""
        }
        return ""
    }
}
