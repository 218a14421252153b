/*
 * Shows a device's history of state reports as a RecyclerView list, one row per Content, each with
 * a date, a time and a status text. Callers add rows through addDatas, which drops repeated
 * reports within the batch. They can also supply DeviceEntity records through addDeviceEntities,
 * so switch rows show a device name in place of a channel number. onBindViewHolder splits each
 * report's receivedDate into date and time strings, then picks the status wording from three
 * things: the device type token fixed at construction, the report's name suffix and its value. For
 * RGB controller reports it also paints a round colour swatch from the value.
 */
package com.galrelia.smarthome.ui.device.info

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.door.Content
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.TimeConvertUtils
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * mDeviceTypeToken is compared against ThingType types on every bind, so one adapter instance
 * serves the reports of a single device type.
 */
class DeviceStateAdapter(val mContext: Context, val mDeviceTypeToken: String) :
    RecyclerView.Adapter<DeviceStateAdapter.DoorViewHolder>() {
    /**
     * Rows in display order; addDatas appends to this list and clearAll empties it, and
     * getItemCount and onBindViewHolder read it by position.
     */
    private var mDatas: MutableList<Content>? = mutableListOf()
    /**
     * Parses only the date part of the converted timestamp; sdf2 and sdf3 then reformat that
     * parsed day for display.
     */
    private var sdf: SimpleDateFormat? = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    /**
     * Locale.ENGLISH keeps the month abbreviation in English whatever the device locale, and the
     * pattern puts a dash before it.
     */
    private var sdf2: SimpleDateFormat? = SimpleDateFormat("- MMM dd", Locale.ENGLISH)
    /**
     * Day before month; the dash is added at bind time because this pattern has none.
     */
    private var sdf3: SimpleDateFormat? = SimpleDateFormat("dd/MM", Locale.getDefault())
    /**
     * Read once in init, so a language change after the adapter is built takes effect only in a
     * new instance.
     */
    private var mIsLanguageVi: Boolean = false
    /**
     * Looked up by item_name when a switch report is bound; replaced wholesale by
     * addDeviceEntities.
     */
    private var mDeviceEntities: MutableList<DeviceEntity>? = mutableListOf()

    companion object {
        // Name suffix that marks an RGB controller report as carrying a colour value rather than
        // an on/off state.
        const val RGB_COLOR_CHANEL = "_color"

        // The four SWITCH suffixes are the fallback for switch reports with no matching
        // DeviceEntity, turning the name ending into a channel number.
        const val SWITCH1 = "switch1"
        const val SWITCH2 = "switch2"
        const val SWITCH3 = "switch3"
        const val SWITCH4 = "switch4"
    }

    /**
     * All three formatters use GMT, so a day parsed by sdf and formatted by sdf2 or sdf3 comes out
     * as the same calendar day, with no shift from the device's own zone.
     */
    init {
        sdf?.timeZone = TimeZone.getTimeZone("GMT")
        sdf2?.timeZone = TimeZone.getTimeZone("GMT")
        sdf3?.timeZone = TimeZone.getTimeZone("GMT")
        mIsLanguageVi = AppUtils.isCurrentLanguageVi(mContext)
    }

    /**
     * Duplicates are removed only within the incoming batch, because the check map is local to
     * getListContentNoDuplicateFromSrc; a report equal to one already in mDatas is still appended.
     * The full rebind follows because rows are only ever added at the end.
     */
    fun addDatas(datas: List<Content>) {
        mDatas?.addAll(getListContentNoDuplicateFromSrc(datas))
        notifyDataSetChanged()
    }

    // Keeps only the first entry for each receivedDate/name/value combination
    fun getListContentNoDuplicateFromSrc(src: List<Content>): List<Content> {
        val listNoDup = mutableListOf<Content>()
        // A null receivedDate, name or value turns into the text "null" in the key, so two reports
        // that are null in the same field and equal elsewhere count as duplicates.
        val map = hashMapOf<String, Boolean>()
        src.forEach { content ->
            val unique = "${content.receivedDate}:${content.name}:${content.value}"
            if (!map.containsKey(unique)) {
                listNoDup.add(content)
            }
            // Written for every entry, duplicate or not; only the first occurrence of a key
            // reaches listNoDup.
            map[unique] = true
        }
        return listNoDup
    }

    /**
     * Replaces the previous entities rather than appending, then rebinds, so switch rows already
     * on screen can swap a channel label for the device name.
     */
    fun addDeviceEntities(devices: List<DeviceEntity>) {
        mDeviceEntities?.clear()
        mDeviceEntities?.addAll(devices)
        notifyDataSetChanged()
    }

    /**
     * Clears only the reports; the DeviceEntity list stays, so a later addDatas still resolves
     * switch names.
     */
    fun clearAll() {
        mDatas?.clear()
        notifyDataSetChanged()
    }

    /**
     * There is a single row layout for every report. attachToRoot is false because RecyclerView
     * attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DoorViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.door_status_item, parent, false)
        return DoorViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mDatas!!.size
    }

    override fun onBindViewHolder(holder: DoorViewHolder, position: Int) {
        val content = mDatas!![position]
        // The ISO-style receivedDate loses its T separator and trailing Z, so "...T10:20:30Z"
        // reaches the converter as "... 10:20:30" in the pattern passed beside it.
        val strTimeConvert =
            TimeConvertUtils.convertFromTimeZoneToCurrent(
                content.receivedDate!!.replace("T", " ").replace("Z", ""),
                "yyyy-MM-dd HH:mm:ss"
            )
        // Expects the converted text as a date and a time joined by one space; arr[0] is the date,
        // arr[1] the time.
        val arr = strTimeConvert.split(" ")
        val dateTime = sdf?.parse(arr[0])
        var date: String? = null
        // When mIsLanguageVi is true, the date shows day/month after a dash; otherwise it shows
        // the English month abbreviation and day from sdf2.
        date = if (mIsLanguageVi) {
            "- ${sdf3?.format(dateTime)}"
        } else {
            sdf2?.format(dateTime)
        }
        // If the converted text has no time part, or the time has fewer than three colon fields,
        // nothing in the holder is written for this position.
        if (arr.size > 1) {
            val time = arr[1].split(":")
            if (time.size > 2) {
                val hour = time[0]
                val minutes = time[1]
                val seconds = time[2]
                holder.date.text = date
                holder.time.text = "$hour:$minutes:$seconds"
                // status is a var because an RGB controller report later replaces it with a
                // brightness line. Battery reports are matched by name alone, so a value of 87
                // reads as the battery label followed by ": 87%", whatever the device type.
                var status = if (content.name!!.contains("_battery")) {
                    "${mContext.getString(R.string.battery_power)}: ${content.value}%"
                } else {
                    // Plain OFF and ON values get wording chosen by device type; any other value
                    // falls through to the numeric and label cases further down.
                    if (content.value == "OFF") {
                        when {
                            mDeviceTypeToken == ThingType.SmokeSensor.type ||
                                    mDeviceTypeToken == ThingType.XiaomiSmoke.type -> {
                                mContext.getString(R.string.has_no_fire)
                            }

                            mDeviceTypeToken == ThingType.VirtualDevice.type -> {
                                mContext.getString(R.string.status_off)
                            }

                            mDeviceTypeToken == ThingType.VinDoorSensor.type -> {
                                mContext.getString(R.string.open)
                            }

                            mDeviceTypeToken == ThingType.MotionSensor.type || mDeviceTypeToken == ThingType.LumiMotionSensor.type -> {
                                mContext.getString(R.string.no_motion)
                            }

                            mDeviceTypeToken == ThingType.VinsmartSwitch1.type ||
                                    mDeviceTypeToken == ThingType.VinsmartSwitch2.type ||
                                    mDeviceTypeToken == ThingType.VinsmartSwitch3.type ||
                                    mDeviceTypeToken == ThingType.VinsmartSwitch4.type ||
                                    mDeviceTypeToken == ThingType.VinsmartSwitch2OneWire.type ||
                                    mDeviceTypeToken == ThingType.VinsmartSwitch1OneWire.type -> {
                                // Takes the first entity whose gateway item_name equals the report
                                // name; an empty name never matches, so it falls to the generic
                                // off text.
                                val deviceEntity = mDeviceEntities?.firstOrNull {
                                    if (!TextUtils.isEmpty(content.name)) {
                                        content.name == it.configurationGatewayClass?.item_name
                                    } else {
                                        false
                                    }
                                }
                                // The device name and the off text are joined by two spaces, the
                                // same spacing as the channel fallback below.
                                if (deviceEntity != null) {
                                    "${deviceEntity.deviceName}  ${mContext.getString(R.string.status_off)}"
                                } else {
                                    if (!TextUtils.isEmpty(content.name)) {
                                        when {
                                            // Suffix tests run in order, so a name such as
                                            // "lamp_switch3" with no matching entity shows the
                                            // channel label, then 3, then the off text.
                                            content.name!!.endsWith(SWITCH1) -> {
                                                "${mContext.getString(R.string.channel)} 1  ${
                                                    mContext.getString(
                                                        R.string.status_off
                                                    )
                                                }"
                                            }

                                            content.name!!.endsWith(SWITCH2) -> {
                                                "${mContext.getString(R.string.channel)} 2  ${
                                                    mContext.getString(
                                                        R.string.status_off
                                                    )
                                                }"
                                            }

                                            content.name!!.endsWith(SWITCH3) -> {
                                                "${mContext.getString(R.string.channel)} 3  ${
                                                    mContext.getString(
                                                        R.string.status_off
                                                    )
                                                }"
                                            }

                                            content.name!!.endsWith(SWITCH4) -> {
                                                "${mContext.getString(R.string.channel)} 4  ${
                                                    mContext.getString(
                                                        R.string.status_off
                                                    )
                                                }"
                                            }

                                            else -> {
                                                mContext.getString(R.string.status_off)
                                            }
                                        }
                                    } else {
                                        mContext.getString(R.string.status_off)
                                    }
                                }
                            }

                            else -> {
                                mContext.getString(R.string.status_off)
                            }
                        }
                    } else if (content.value == "ON") {
                        when {
                            mDeviceTypeToken == ThingType.SmokeSensor.type ||
                                    mDeviceTypeToken == ThingType.XiaomiSmoke.type -> {
                                mContext.getString(R.string.has_fire)
                            }

                            mDeviceTypeToken == ThingType.VirtualDevice.type -> {
                                mContext.getString(R.string.status_on)
                            }

                            mDeviceTypeToken == ThingType.VinDoorSensor.type -> {
                                mContext.getString(R.string.close)
                            }

                            mDeviceTypeToken == ThingType.MotionSensor.type || mDeviceTypeToken == ThingType.LumiMotionSensor.type -> {
                                mContext.getString(R.string.motion_detect)
                            }

                            mDeviceTypeToken == ThingType.VinsmartSwitch1.type ||
                                    mDeviceTypeToken == ThingType.VinsmartSwitch2.type ||
                                    mDeviceTypeToken == ThingType.VinsmartSwitch3.type ||
                                    mDeviceTypeToken == ThingType.VinsmartSwitch4.type ||
                                    mDeviceTypeToken == ThingType.VinsmartSwitch2OneWire.type ||
                                    mDeviceTypeToken == ThingType.VinsmartSwitch1OneWire.type -> {
                                // Same entity lookup as the OFF branch: an exact match of the
                                // report name against each entity's gateway item_name, first match
                                // wins.
                                val deviceEntity = mDeviceEntities?.firstOrNull {
                                    if (!TextUtils.isEmpty(content.name)) {
                                        content.name == it.configurationGatewayClass?.item_name
                                    } else {
                                        false
                                    }
                                }
                                if (deviceEntity != null) {
                                    "${deviceEntity.deviceName}  ${mContext.getString(R.string.status_on)}"
                                } else {
                                    if (!TextUtils.isEmpty(content.name)) {
                                        when {
                                            // Same suffix order as the OFF branch. A name ending
                                            // in switch1 shows the channel label, then 1, then the
                                            // on text.
                                            content.name!!.endsWith(SWITCH1) -> {
                                                "${mContext.getString(R.string.channel)} 1  ${
                                                    mContext.getString(
                                                        R.string.status_on
                                                    )
                                                }"
                                            }

                                            content.name!!.endsWith(SWITCH2) -> {
                                                "${mContext.getString(R.string.channel)} 2  ${
                                                    mContext.getString(
                                                        R.string.status_on
                                                    )
                                                }"
                                            }

                                            content.name!!.endsWith(SWITCH3) -> {
                                                "${mContext.getString(R.string.channel)} 3  ${
                                                    mContext.getString(
                                                        R.string.status_on
                                                    )
                                                }"
                                            }

                                            content.name!!.endsWith(SWITCH4) -> {
                                                "${mContext.getString(R.string.channel)} 4  ${
                                                    mContext.getString(
                                                        R.string.status_on
                                                    )
                                                }"
                                            }

                                            else -> {
                                                mContext.getString(R.string.status_on)
                                            }
                                        }
                                    } else {
                                        mContext.getString(R.string.status_on)
                                    }
                                }
                            }

                            else -> {
                                mContext.getString(R.string.status_on)
                            }
                        }
                    } else {
                        // Power readings are found by name fragment for any device type, and the
                        // raw value is passed into the wattage format string.
                        if (content.name?.contains("plug1_ap") == true
                            || content.name?.contains("activepower") == true
                        ) {
                            "${mContext.getString(R.string.wattage, content.value)}"
                        } else if (mDeviceTypeToken == ThingType.VinSmartDimmer.type && content.name!!.endsWith(
                                "_dimmer"
                            )
                        ) {
                            "${mContext.getString(R.string.brightness)}: ${content.value}"
                        } else {
                            // For both curtain types, "_switch1" and "_switch2" are the two
                            // curtain layers. A value of "0" shows closed, and any other value
                            // shows open with it as a percent, so "45" reads as the curtain label,
                            // open, then 45%.
                            if (mDeviceTypeToken == ThingType.Curtain2Layer.type || mDeviceTypeToken == ThingType.Curtain2LayerNew.type) {
                                when {
                                    content.name!!.endsWith("_switch1") -> {
                                        if (content.value == "0") {
                                            "${mContext.getString(R.string.curtain1)}: ${
                                                mContext.getString(
                                                    R.string.close
                                                )
                                            }"
                                        } else {
                                            "${mContext.getString(R.string.curtain1)}: ${
                                                mContext.getString(
                                                    R.string.open
                                                )
                                            } ${content.value}%"
                                        }
                                    }

                                    content.name!!.endsWith("_switch2") -> {
                                        if (content.value == "0") {
                                            "${mContext.getString(R.string.curtain2)}: ${
                                                mContext.getString(
                                                    R.string.close
                                                )
                                            }"
                                        } else {
                                            "${mContext.getString(R.string.curtain2)}: ${
                                                mContext.getString(
                                                    R.string.open
                                                )
                                            } ${content.value}%"
                                        }
                                    }

                                    else -> {
                                        "${content.convertNametoLabel(mContext)}: ${
                                            content.convertNametoUnit(
                                                mContext
                                            )
                                        }"
                                    }
                                }
                            } else
                                "${content.convertNametoLabel(mContext)}: ${content.convertNametoUnit(mContext)}"
                        }
                    }
                }
                // Only RGB controller rows touch the swatch views; for other device types they
                // keep the visibility the layout inflates them with.
                if (ThingType.VinsmartRgbController.type == mDeviceTypeToken) {
                    if (content.name?.endsWith(RGB_COLOR_CHANEL) == true) {
                        holder.rgbColor.visibility = View.VISIBLE
                        holder.containerRgbColor.visibility = View.VISIBLE
                        // Value is "hue,saturation,brightness"
                        val rgbValue = content.value?.split(",")
                        // A value without exactly three comma-separated parts hides the swatch,
                        // and status keeps the wording chosen above.
                        if (!rgbValue.isNullOrEmpty() && rgbValue.size == 3) {
                            status = "${mContext.getString(R.string.brightness)}: ${rgbValue[2]}"
                            // Only hue and saturation set the swatch colour, and brightness is
                            // fixed, so the dot's shade does not follow the brightness. For
                            // example, "120,100,80" shows brightness 80 and draws hue 120 at
                            // full saturation; saturation is on a 0..100 scale. A
                            // non-numeric hue or saturation throws NumberFormatException.
                            val color = Color.HSVToColor(
                                floatArrayOf(
                                    rgbValue[0].toFloat(),
                                    rgbValue[1].toFloat() / 100,
                                    100f
                                )
                            )
                            // A fresh oval drawable is built on each bind, so a recycled row never
                            // shows the previous report's colour.
                            val drawable = GradientDrawable()
                            drawable.setColor(color)
                            drawable.shape = GradientDrawable.OVAL
                            holder.rgbColor.background = drawable
                        } else {
                            // Both the image and its container are hidden, so the row collapses to
                            // text when there is no colour to show.
                            holder.rgbColor.visibility = View.GONE
                            holder.containerRgbColor.visibility = View.GONE
                        }
                    } else {
                        holder.rgbColor.visibility = View.GONE
                        holder.containerRgbColor.visibility = View.GONE
                    }
                }
                // Written last so it includes any brightness override from the RGB branch above.
                holder.status.text = status
            }
        }
    }

    /**
     * Looks up the row's views once at creation, so binding only sets text, visibility and
     * background.
     */
    class DoorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val date: TextView = itemView.findViewById(R.id.date)
        val time: TextView = itemView.findViewById(R.id.time)
        val status: TextView = itemView.findViewById(R.id.status)
        val rgbColor: AppCompatImageView = itemView.findViewById(R.id.rgbColor)
        val containerRgbColor = itemView.findViewById<FrameLayout>(R.id.container_rgb)
    }
}
