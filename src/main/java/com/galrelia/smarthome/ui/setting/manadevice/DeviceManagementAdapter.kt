/*
 * Renders DeviceEntity rows for firmware updates, each showing the device icon, name, current and
 * latest versions, and an update button that passes the device token to
 * ItemClickListener.onUpdateOta. onBindViewHolder picks one of three layouts from statusUpdate,
 * isUpdateFromMqtt and isDisconnected: idle with version info, downloading, or updating with a
 * percentage. When a result string is present, showResultUpdate shows a success or failure
 * message. After 3.5 seconds it resets the entity's status fields in place and redraws every row.
 * The adapter keeps one list for its whole life: addDatas refills it, and setItem replaces a
 * single entry.
 */
package com.galrelia.smarthome.ui.setting.manadevice

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.card.MaterialCardView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType
import com.galrelia.smarthome.service.model.device.type.IconDeviceType
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.view.setSafeOnClickListener

class DeviceManagementAdapter(
    val mContext: Context,
    val mUpdateStateSuccess: UpdateStateSuccess
) : RecyclerView.Adapter<DeviceManagementAdapter.DeviceViewHolder>() {

    companion object {
        /**
         * These are the values compared against DeviceEntity.statusUpdate. The disconnected check
         * in onBindViewHolder uses the literals 1 and 2, which equal DOWNLOADING and UPDATING.
         */
        private const val STATUS_UPDATE_NONE = 0
        private const val STATUS_UPDATE_DOWNLOADING = 1
        private const val STATUS_UPDATE_UPDATING = 2

        /**
         * Matched against DeviceEntity.resultUpdateOta in showResultUpdate, where ERROR and
         * CANCELED are displayed the same way.
         */
        const val RESULT_UPDATE_SUCCESS = "SUCCESS"
        const val RESULT_UPDATE_ERROR = "ERROR"
        const val RESULT_UPDATE_CANCELED = "CANCELED"
    }

    private var mListener: ItemClickListener? = null
    /**
     * The list object is never replaced. addDatas and clearAllData empty it and refill it, so the
     * data property always returns this same list.
     */
    private var mDatas: MutableList<DeviceEntity>? = mutableListOf()
    /**
     * Both type lists are passed to DeviceUtils.displayDeviceIcon for every row, and replacing
     * either one redraws all rows.
     */
    private var mListDeviceType: List<InfraredDeviceType> = ArrayList()
    private var mIconDeviceTypes: List<IconDeviceType>? = ArrayList()

    val data: MutableList<DeviceEntity>?
        get() = mDatas

    /**
     * A null list counts as empty, so setNewData(null) leaves no rows.
     */
    fun setNewData(datas: List<DeviceEntity>?) = addDatas(datas.orEmpty())

    @SuppressLint("NotifyDataSetChanged")
    fun addDatas(datas: List<DeviceEntity>) {
        // Clear runs before addAll, so passing in this adapter's own data list would leave it
        // empty.
        mDatas?.clear()
        mDatas?.addAll(datas)
        notifyDataSetChanged()
    }

    fun getItem(position: Int): DeviceEntity {
        return mDatas!![position]
    }

    /**
     * Only replaces an existing index, so position must be below getItemCount(). Only that one row
     * is redrawn.
     */
    fun setItem(position: Int, device: DeviceEntity) {
        mDatas!![position] = device
        notifyItemChanged(position)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun addListDeviceType(deviceTypes: List<InfraredDeviceType>) {
        mListDeviceType = deviceTypes
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun addIconDeviceTypes(deviceTypes: List<IconDeviceType>?) {
        mIconDeviceTypes = deviceTypes
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun clearAllData() {
        mDatas?.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        return DeviceViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_device_ota, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return mDatas!!.size
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        val info = mDatas!![position]
        // Read again on every bind, so a changed icon preference shows up as rows are rebound.
        val selectedType =
            PreferencesUtiles.getSpString(mContext, "device_icon_type", "")
        // A device is drawn as disconnected only when no download or update is running. For
        // example, isDisconnected true with statusUpdate 2 still gets the connected colours.
        val lightDisconnected = info.isDisconnected && info.statusUpdate != 1 && info.statusUpdate != 2
        LogUtils.d("OtaItem: ${info.deviceName} - $lightDisconnected - ${info.isDisconnected} - ${info.isActive} - ${info.isFirmUpdating} - ${info.isUpdateFromMqtt}")
        DeviceUtils.displayDeviceIcon(
            selectedType,
            info,
            mListDeviceType,
            mIconDeviceTypes,
            holder.mDeviceUrl,
            !lightDisconnected
        )
        holder.mDeviceName.text = info.deviceName
        holder.mDeviceName.isSelected = !lightDisconnected
        holder.mVersion.isSelected = !lightDisconnected
        holder.mNewVersion.isSelected = !lightDisconnected
        // The card border uses the unselected text colour for disconnected rows and the primary
        // colour for connected rows.
        val btnBackgroundColor = if (lightDisconnected) {
            ContextCompat.getColor(mContext, R.color.text_unselected)
        } else {
            ContextCompat.getColor(mContext, R.color.colorPrimary)
        }
        if (lightDisconnected) {
            holder.mDeviceValue.visibility = View.VISIBLE
        } else {
            holder.mDeviceValue.visibility = View.INVISIBLE
        }
        var strokeColor = btnBackgroundColor
        // A require value of 0 replaces the border with ota_forced_border, whatever the connection
        // state.
        if (info.require == 0) {
            strokeColor = ContextCompat.getColor(mContext, R.color.ota_forced_border)
        }
        holder.mCard.strokeColor = strokeColor
        // The idle layout is used when no update is running. It is also used whenever the status
        // did not come from MQTT, even if statusUpdate is nonzero.
        if (info.statusUpdate == STATUS_UPDATE_NONE || !info.isUpdateFromMqtt) {
            holder.mImgUpdating.visibility = View.GONE
            holder.mUpdateText.visibility = View.GONE
            holder.mVersion.visibility = View.VISIBLE
            holder.mNewVersion.visibility = View.VISIBLE
            holder.mImgUpdate.visibility = View.VISIBLE
            if (TextUtils.isEmpty(info.firmwareVersion)) {
                holder.mVersion.text = ""
                holder.mNewVersion.text = ""
                holder.mImgUpdate.isEnabled = false
            } else {
                holder.mVersion.text = "${mContext.getString(R.string.version)} ${info.firmwareVersion}"
                // The button is enabled only when both versions are known, they differ, and the
                // device is connected. For example, 1.0 against 1.2 while connected enables it,
                // and 1.2 against 1.2 disables it.
                if (TextUtils.isEmpty(info.latestVersion) || info.firmwareVersion == info.latestVersion) {
                    holder.mNewVersion.text = ""
                    holder.mImgUpdate.isEnabled = false
                } else {
                    holder.mNewVersion.text = "${mContext.getString(R.string.new_version)} ${info.latestVersion}"
                    holder.mImgUpdate.isEnabled = info.firmwareVersion != info.latestVersion && !lightDisconnected
                }
            }
            // A leftover result string still shows its success or failure message after the status
            // has gone back to none.
            if (!TextUtils.isEmpty(info.resultUpdateOta) && info.isUpdateFromMqtt) {
                showResultUpdate(info, holder)
            }
        } else if (info.isUpdateFromMqtt) {
            holder.mImgUpdating.visibility = View.VISIBLE
            holder.mUpdateText.visibility = View.VISIBLE
            // Downloading shows the plain updating text with no percentage and hides the version
            // texts and the button.
            if (info.statusUpdate == STATUS_UPDATE_DOWNLOADING) {
                holder.mUpdateText.text = mContext.getString(R.string.updating)
                holder.mVersion.visibility = View.INVISIBLE
                holder.mNewVersion.visibility = View.INVISIBLE
                holder.mImgUpdate.visibility = View.GONE
            } else if (info.statusUpdate == STATUS_UPDATE_UPDATING) {
                // A process value of 45 appends 45% to the updating text; a value of 0 or below
                // shows the text alone.
                if (info.process > 0) {
                    holder.mUpdateText.text = "${mContext.getString(R.string.updating)}${info.process}%"
                } else {
                    holder.mUpdateText.text = mContext.getString(R.string.updating)
                }
                holder.mVersion.visibility = View.INVISIBLE
                holder.mNewVersion.visibility = View.INVISIBLE
                holder.mImgUpdate.visibility = View.GONE
                if (!TextUtils.isEmpty(info.resultUpdateOta)) {
                    showResultUpdate(info, holder)
                }
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun showResultUpdate(info: DeviceEntity, holder: DeviceViewHolder) {
        // A null result, or one that matches neither case, falls through to the idle layout
        // further down.
        info.resultUpdateOta?.let {
            when (it) {
                RESULT_UPDATE_SUCCESS -> {
                    holder.mUpdateText.text = mContext.getString(R.string.successfull)
                    holder.mUpdateText.visibility = View.VISIBLE
                    holder.mVersion.visibility = View.INVISIBLE
                    holder.mNewVersion.visibility = View.INVISIBLE
                    holder.mImgUpdating.visibility = View.GONE
                    holder.mImgUpdate.visibility = View.VISIBLE
                    holder.mImgUpdate.isEnabled = false
                    // After 3500 ms the entity is marked idle and connected, with its
                    // firmwareVersion set to latestVersion, and then every row is redrawn. The
                    // change is made on the entity object itself, so it only shows while that
                    // object is still in the list.
                    holder.mUpdateText.postDelayed({
                        info.statusUpdate = STATUS_UPDATE_NONE
                        info.process = 0
                        info.resultUpdateOta = ""
                        info.isDisconnected = false
                        info.firmwareVersion = info.latestVersion
                        notifyDataSetChanged()
                    }, 3500)
                    return
                }
                RESULT_UPDATE_ERROR, RESULT_UPDATE_CANCELED -> {
                    holder.mUpdateText.text = mContext.getString(R.string.update_fail)
                    holder.mUpdateText.visibility = View.VISIBLE
                    holder.mVersion.visibility = View.INVISIBLE
                    holder.mNewVersion.visibility = View.INVISIBLE
                    holder.mImgUpdating.visibility = View.GONE
                    holder.mImgUpdate.visibility = View.VISIBLE
                    holder.mImgUpdate.isEnabled = false
                    // A failure resets only the status, progress and result. firmwareVersion and
                    // isDisconnected keep their values, so the next bind works out the button
                    // state from the old version.
                    holder.mUpdateText.postDelayed({
                        info.statusUpdate = STATUS_UPDATE_NONE
                        info.process = 0
                        info.resultUpdateOta = ""
                        notifyDataSetChanged()
                    }, 3500)
                    return
                }
                else -> {}
            }
        }
        // Reached only when the result matched neither case. It rebuilds the idle layout using the
        // raw isDisconnected flag rather than the derived connection state. Unlike the idle branch
        // in onBindViewHolder, equal versions here still show the new-version text.
        holder.mUpdateText.visibility = View.GONE
        holder.mVersion.visibility = View.VISIBLE
        holder.mNewVersion.visibility = View.VISIBLE
        holder.mImgUpdating.visibility = View.GONE
        holder.mImgUpdate.visibility = View.VISIBLE
        holder.mImgUpdate.isEnabled = true
        if (TextUtils.isEmpty(info.firmwareVersion)) {
            holder.mVersion.text = ""
            holder.mImgUpdate.isEnabled = false
        } else {
            holder.mVersion.text = "${mContext.getString(R.string.version)} ${info.firmwareVersion}"
            if (TextUtils.isEmpty(info.latestVersion)) {
                holder.mNewVersion.text = ""
                holder.mImgUpdate.isEnabled = false
            } else {
                holder.mNewVersion.text = "${mContext.getString(R.string.new_version)} ${info.latestVersion}"
                holder.mImgUpdate.isEnabled = info.firmwareVersion != info.latestVersion && !info.isDisconnected
            }
        }
    }

    fun setItemClickListener(listener: ItemClickListener) {
        mListener = listener
    }

    inner class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mCard: MaterialCardView = itemView.findViewById(R.id.card)
        val mDeviceName: TextView = itemView.findViewById(R.id.device_name)
        val mDeviceValue: TextView = itemView.findViewById(R.id.value)
        val mVersion: TextView = itemView.findViewById(R.id.version)
        val mNewVersion: TextView = itemView.findViewById(R.id.new_version)
        val mUpdateText: TextView = itemView.findViewById(R.id.update_state)
        val mDeviceUrl: SimpleDraweeView = itemView.findViewById(R.id.img_device)
        val mImgUpdate: ImageView = itemView.findViewById(R.id.img_setting)
        val mImgUpdating: ImageView = itemView.findViewById(R.id.img_updating)

        init {
            // The size check ignores taps whose position falls outside the current list.
            // onUpdateOta receives the row's deviceToken, which may be null.
            mImgUpdate.setSafeOnClickListener {
                if (mDatas?.size!! > position) {
                    mListener?.onUpdateOta(mDatas?.get(position)?.deviceToken)
                }
            }
        }
    }

    interface UpdateStateSuccess {
        fun onSuccess()
    }

    /**
     * Receives the token of the device whose update button was tapped.
     */
    interface ItemClickListener {
        fun onUpdateOta(deviceToken: String?)
    }
}
