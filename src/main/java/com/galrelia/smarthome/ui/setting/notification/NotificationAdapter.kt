/*
 * Displays a list of notification records as rows showing a localized date and body text, and
 * reports taps to a callback. addDatas and clearAll change the shared list mDatas and refresh the
 * whole list, and both binding and click handling read it by position. A tap on an automation or
 * command-group result passes that record's raw payload with true. Any other tap passes the row's
 * shown date and body joined by CHARACTER_DIVIDER, with false.
 */
package com.galrelia.smarthome.ui.setting.notification

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.setting.NotificationData
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.TimeConvertUtils
import com.galrelia.smarthome.utils.view.setSafeOnClickListener
import java.text.SimpleDateFormat
import java.util.Locale

class NotificationAdapter(val mContext: Context, listener: (String, Boolean) -> Unit) :
    RecyclerView.Adapter<NotificationAdapter.DoorViewHolder>() {

    /**
     * Shared by binding and the click handler, and both index it by adapter position, so edits
     * must go through addDatas or clearAll to keep rows in step.
     */
    internal var mDatas: MutableList<NotificationData>? = mutableListOf()
    private var sdf: SimpleDateFormat? = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    private var sdf2: SimpleDateFormat? = SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH)
    private var sdf3: SimpleDateFormat? = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
    private var sdfMini: SimpleDateFormat? = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    /**
     * Read once at construction, so a language change only shows in a new adapter.
     */
    internal var mIsLanguageVi = AppUtils.isCurrentLanguageVi(mContext)
    internal var mListener: ((String, Boolean) -> Unit)? = listener

    fun addDatas(datas: List<NotificationData>) {
        mDatas?.addAll(datas)
        notifyDataSetChanged()
    }

    fun clearAll() {
        mDatas?.clear()
        notifyDataSetChanged()
    }

    fun getData(): MutableList<NotificationData>? {
        return mDatas
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DoorViewHolder {
        val holder = DoorViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_notification, parent, false)
        )
        return holder
    }

    override fun getItemCount(): Int {
        return mDatas!!.size
    }

    override fun onBindViewHolder(holder: DoorViewHolder, position: Int) {
        val data = mDatas!![position]
        // Turns an ISO-style timestamp into the "yyyy-MM-dd HH:mm:ss" shape that sdf parses: "T"
        // becomes a space and the trailing "Z" is dropped before the time-zone conversion.
        val time = data.createdAt?.replace("T", " ")?.replace("Z", "")?.let { time ->
            TimeConvertUtils.convertFromTimeZoneToCurrent(
                time,
                "yyyy-MM-dd HH:mm:ss"
            )
        }
        val date = sdf?.parse(time)
        // Vietnamese shows the day first, as "dd/MM/yyyy"; other languages use an English month
        // name, as "MMM dd, yyyy".
        val date_now = if (mIsLanguageVi) {
            sdf3?.format(date)
        } else {
            sdf2?.format(date)
        }
        holder.date.text = date_now

        var body: String? = ""
        // A non-empty top-level body wins; otherwise the localized body from the nested data is
        // used, which may be null.
        if (TextUtils.isEmpty(data.body)) {
            body = (if (mIsLanguageVi) data.data?.bodyVi else data.data?.bodyEn)
        } else {
            body = data.body
        }

        holder.status.text = body
    }

    inner class DoorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val date: TextView = itemView.findViewById(R.id.date)
        val status: TextView = itemView.findViewById(R.id.status)
        init {
            itemView.setSafeOnClickListener {
                val item = mDatas!![adapterPosition]
                // The type decides what the listener gets: the raw payload for automation results,
                // the results field for command groups, and display text otherwise.
                if (item.data?.type == "automationExecResult") {
                    mListener?.invoke(item.data?.data!!, true)
                } else if (item.data?.type == "commandGroupExecResult") {
                    mListener?.invoke(item.data?.results!!, true)
                } else {
                    // Uses the same body fallback as onBindViewHolder, so the detail text matches
                    // the row.
                    var data = mDatas?.get(adapterPosition)?.body
                    if (TextUtils.isEmpty(data)) {
                        data =
                            (if (mIsLanguageVi) mDatas?.get(adapterPosition)?.data?.bodyVi else mDatas?.get(
                                adapterPosition
                            )?.data?.bodyEn)
                    }
                    // Detail text: date without dashes, divider, then the message
                    mListener?.invoke(
                        "${date.text.toString().replace("-","")}$CHARACTER_DIVIDER$data",
                        false
                    )
                }
            }
        }
    }

    companion object {
        /**
         * Joins the date and the message in the detail text, so the receiver can split them apart
         * again.
         */
        const val CHARACTER_DIVIDER =  "__"
    }
}
