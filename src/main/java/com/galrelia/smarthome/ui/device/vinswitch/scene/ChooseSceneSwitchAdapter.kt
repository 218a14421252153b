/*
 * Shows a list of scenes, each with an icon, a name, a sync status and a checkbox, and reports
 * taps to a listener. The scene list arrives through addDatas and the icon catalogue through
 * addImageIconScenes, and each call redraws the whole list. When a row is bound, it looks up the
 * icon by imageId using the icon style stored in preferences, then falls back to the scene's own
 * imageUrl, then to a plain circle background. A tap passes the adapter position to the listener;
 * the adapter never changes isChoose itself, so the listener must update the data and refresh.
 */
package com.galrelia.smarthome.ui.device.vinswitch.scene

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.annimon.stream.Stream
import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.area.ImageIcon
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo
import com.galrelia.smarthome.utils.PreferencesUtiles

class ChooseSceneSwitchAdapter(val mContext: Context) :
    RecyclerView.Adapter<ChooseSceneSwitchAdapter.ModeViewHolder>() {
    private var mImageIcons: List<ImageIcon> = listOf()
    /**
     * Nullable in type, but the shown setters never store null; getItemCount and onBindViewHolder
     * dereference it with !!.
     */
    private var mDatas: MutableList<ModeHomeInfo>? = ArrayList()
    private var mListener: ItemCheckChangeListener? = null

    @SuppressLint("NotifyDataSetChanged")
    fun addDatas(datas: MutableList<ModeHomeInfo>) {
        // Keeps the caller's list by reference, so later changes to that list show up here after
        // the next refresh.
        this.mDatas = datas
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun clearAllData() {
        // Clears in place, which also empties the list object the caller handed to addDatas.
        mDatas?.clear()
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun addImageIconScenes(data: List<ImageIcon>) {
        mImageIcons = data
        notifyDataSetChanged()
    }

    fun getItem(position: Int): ModeHomeInfo {
        return mDatas!![position]
    }

    /**
     * Returns the live list, so callers can change isChoose on its items directly.
     */
    fun getListData(): MutableList<ModeHomeInfo>? {
        return mDatas
    }

    interface ItemCheckChangeListener {
        fun onItemCheckChange(position: Int)
    }

    inner class ModeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mModeUrl: SimpleDraweeView = itemView.findViewById(R.id.img_device)
        val mSynchronizing: AppCompatImageView = itemView.findViewById(R.id.icon_synchronized)
        val mCheckFav: FrameLayout = itemView.findViewById(R.id.setting)

        val mModeName: TextView = itemView.findViewById(R.id.device_name)
        val mCheckBox: CheckBox = itemView.findViewById(R.id.fav_check)
        val mRoot: ConstraintLayout = itemView.findViewById(R.id.root)

        init {
            mCheckFav.setOnClickListener {
                // adapterPosition may be RecyclerView.NO_POSITION (-1) while a layout is pending;
                // it is passed to the listener unchanged.
                mListener?.onItemCheckChange(adapterPosition)
            }
            itemView.setOnClickListener {
                mListener?.onItemCheckChange(adapterPosition)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ModeViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.favourite_mode_item, parent, false)
        return ModeViewHolder(view)
    }

    override fun getItemCount(): Int = mDatas!!.size

    @SuppressLint("ResourceType")
    override fun onBindViewHolder(holder: ModeViewHolder, position: Int) {
        val info = mDatas!![position]
        var iconUrl = ""
        // The catalogue lookup runs only when icons are loaded and the scene has an imageId;
        // otherwise iconUrl stays empty.
        if (mImageIcons.isNotEmpty() && !TextUtils.isEmpty(info.imageId)) {
            val findImage =
                Stream.of(mImageIcons).filter {
                    it.id != null && it.id == info.imageId
                }.toList()
            if (!findImage.isNullOrEmpty()) {
                // If several icons share the id, the first match wins.
                val imageIcon = findImage[0]
                // The icon style (1D / 2D / 3D) is chosen by the user and stored in preferences
                iconUrl = when (PreferencesUtiles.getSpString(mContext, "device_icon_type", "")) {
                    "1D" -> {
                        // The matched icon must have the chosen variant set, or binding throws.
                        imageIcon.icon1D!!
                    }

                    "3D" -> {
                        imageIcon.icon3D!!
                    }

                    else -> {
                        // Any other stored value, including the default when nothing is saved,
                        // selects the 2D variant.
                        imageIcon.icon2D!!
                    }
                }
            }
        }
        // Example: iconUrl is empty and imageUrl is set, so the background is cleared and imageUrl
        // is loaded. If both are empty, the circle background shows and an empty URI is loaded.
        val urlToLoad = if (TextUtils.isEmpty(iconUrl)) {
            if (!TextUtils.isEmpty(info.imageUrl)) {
                holder.mModeUrl.setBackgroundResource(0)
                info.imageUrl
            } else {
                holder.mModeUrl.setBackgroundResource(R.drawable.device_bg_circle_active)
                ""
            }
        } else {
            holder.mModeUrl.setBackgroundResource(0)
            iconUrl
        }
        // The same green tint applies to every row, whatever the image source.
        holder.mModeUrl.setColorFilter(Color.rgb(23, 173, 116), PorterDuff.Mode.SRC_ATOP)
        holder.mModeUrl.setImageURI(urlToLoad)
        // A failure state takes precedence over isPending. INVISIBLE keeps the icon's space, so
        // row layout does not shift.
        if ("FAIL" == info.state || "DEVICE_FAILED" == info.state) {
            holder.mSynchronizing.visibility = View.VISIBLE
            holder.mSynchronizing.setImageResource(R.drawable.mode_sync_fail)
        } else {
            if (info.isPending) {
                holder.mSynchronizing.visibility = View.VISIBLE
                holder.mSynchronizing.setImageResource(R.drawable.mode_synchronizing)
            } else {
                holder.mSynchronizing.visibility = View.INVISIBLE
            }
        }
        holder.mModeName.text = info.name
        holder.mCheckBox.isChecked = info.isChoose
        // Rows that are not chosen are dimmed to 60% opacity.
        holder.mRoot.alpha = if (info.isChoose) 1F else 0.6F
    }

    fun setItemCheckChangeListener(listener: ItemCheckChangeListener) {
        this.mListener = listener
    }
}
