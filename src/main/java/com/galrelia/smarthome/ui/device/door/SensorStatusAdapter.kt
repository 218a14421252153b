/*
 * A RecyclerView adapter that lists a sensor's state records (Content), showing each as a date, a
 * time and a status label. Callers append records with addDatas or empty the list with clearAll,
 * and each call redraws the whole list. For each row, onBindViewHolder converts the record's
 * received timestamp to local time through TimeConvertUtils, formats the date according to the app
 * language, and picks the status text from the record's name and value plus the device type token
 * given at construction. DoorViewHolder looks up the three TextViews once for each inflated row.
 */
package com.galrelia.smarthome.ui.device.door

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.door.Content
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.TimeConvertUtils

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import java.util.TimeZone

class SensorStatusAdapter(val mContext: Context, val mDeviceTypeToken: String) : androidx.recyclerview.widget.RecyclerView.Adapter<SensorStatusAdapter.DoorViewHolder>() {
    private var mDatas: MutableList<Content>? = null
    private var sdf: SimpleDateFormat? = null
    private var sdf2: SimpleDateFormat? = null
    private var sdf3: SimpleDateFormat? = null
    private var mIsLanguageVi = false

    init {
        mDatas = ArrayList()
        // All three formats use GMT, so a date parsed by sdf at midnight is formatted back by sdf2
        // or sdf3 on the same calendar day.
        sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        sdf?.timeZone = TimeZone.getTimeZone("GMT")
        // English output looks like "- Mar 05". The Vietnamese branch in onBindViewHolder adds the
        // "- " itself in front of sdf3's "05/03".
        sdf2 = SimpleDateFormat("- MMM dd", Locale.ENGLISH)
        sdf2?.timeZone = TimeZone.getTimeZone("GMT")
        sdf3 = SimpleDateFormat("dd/MM", Locale.getDefault())
        sdf3?.timeZone = TimeZone.getTimeZone("GMT")

        // The language is read only once, so the date style does not follow a language change made
        // after the adapter is built.
        mIsLanguageVi = AppUtils.isCurrentLanguageVi(mContext)
    }

    /**
     * Appends to the current records rather than replacing them, so call clearAll first to reload
     * the list.
     */
    fun addDatas(datas: List<Content>) {
        mDatas?.addAll(datas)
        notifyDataSetChanged()
    }

    fun clearAll() {
        mDatas?.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DoorViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.door_status_item, parent, false)
        return DoorViewHolder(v)
    }

    override fun getItemCount(): Int {
        // mDatas is assigned in init and never set to null, so the non-null assertion holds.
        return mDatas!!.size
    }

    override fun onBindViewHolder(holder: DoorViewHolder, position: Int) {
        val item = mDatas!![position]
        val receivedDate = item.receivedDate
        // Removes the ISO "T" and "Z" so the text matches "yyyy-MM-dd HH:mm:ss". The converted
        // result is then split on the space into a date part and a time part.
        val converted = TimeConvertUtils.convertFromTimeZoneToCurrent(receivedDate.replace("T"," ").replace("Z",""), "yyyy-MM-dd HH:mm:ss")
        val date = converted.split(" ")
        val dateConvert = sdf?.parse(date[0])
        var dateText: String? = ""
        dateText = if (mIsLanguageVi) {
            "- " + sdf3?.format(dateConvert)
        } else {
            sdf2?.format(dateConvert)
        }
        // If the converted text has no time part, or the time has fewer than three fields, none of
        // the holder's views are set.
        if (date.size > 1) {
            val times = date[1].split(":")
            if (times.size > 2) {
                val hour = times[0]
                val minute = times[1]
                val second = times[2]
                holder.date.text = dateText
                holder.time.text = "$hour:$minute:$second"
                val status = item.name
                var statusText = ""
                // A name containing "_battery" shows a percentage; for example, value "85" gives
                // "<battery_power>: 85%".
                when (status.contains("_battery")) {
                    true -> {
                        statusText = mContext.getString(R.string.battery_power) + ": " + item.value + "%"
                    }
                    false -> {
                        // OFF and ON map to paired labels by device type: smoke types get the no
                        // fire and fire labels, motion types get the no motion and motion labels,
                        // and every other type gets open and close. Any other value is shown as it
                        // is, after the state_value_sensor prefix.
                        statusText = when (item.value == "OFF") {
                            true -> {
                                when(mDeviceTypeToken == ThingType.SmokeSensor.type || mDeviceTypeToken == ThingType.XiaomiSmoke.type) {
                                    true -> mContext.getString(R.string.has_no_fire)
                                    false -> when(mDeviceTypeToken == ThingType.MotionSensor.type || mDeviceTypeToken == ThingType.LumiMotionSensor.type) {
                                        true -> mContext.getString(R.string.no_motion)
                                        false -> mContext.getString(R.string.open)
                                    }
                                }
                            }
                            false -> when (item.value == "ON") {
                                true -> {
                                    when(mDeviceTypeToken == ThingType.SmokeSensor.type || mDeviceTypeToken == ThingType.XiaomiSmoke.type) {
                                        true -> mContext.getString(R.string.has_fire)
                                        false -> when(mDeviceTypeToken == ThingType.MotionSensor.type || mDeviceTypeToken == ThingType.LumiMotionSensor.type) {
                                            true -> mContext.getString(R.string.motion_detect)
                                            false -> mContext.getString(R.string.close)
                                        }
                                    }
                                }
                                false -> mContext.getString(R.string.state_value_sensor) + ": " + item.value
                            }
                        }
                    }
                }
                holder.status.text = statusText
            }
        }
    }

    class DoorViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        val date: TextView
        val time: TextView
        val status: TextView

        init {
            date = itemView.findViewById(R.id.date)
            time = itemView.findViewById(R.id.time)
            status = itemView.findViewById(R.id.status)
        }
    }
}
