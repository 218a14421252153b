/*
 * Lists automation rules as rows with an icon, a scrolling name and a checkbox mirroring each
 * rule's isChoose flag. An icon is looked up in the ImageIcon table by the rule's imageId, with
 * the variant picked by the device_icon_type preference; otherwise the rule's own imageUrl is
 * used. Tapping a row does not tick the box itself; it reports the position and the wanted new
 * state to the ItemClickListener.
 */
package com.galrelia.smarthome.ui.mode.add

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.card.MaterialCardView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.area.ImageIcon
import com.galrelia.smarthome.service.model.automation.RuleModel
import com.galrelia.smarthome.utils.PreferencesUtiles

class ConfigAutoAdapter(val mContext: Context) :
    RecyclerView.Adapter<ConfigAutoAdapter.ModeViewHolder>() {
    private var mClickListener: ItemClickListener? = null
    /**
     * Starts empty and is only changed in place here, which the !! in getItemCount relies on.
     */
    private var mDatas: MutableList<RuleModel>? = ArrayList()
    private var mImageIcons: List<ImageIcon> = ArrayList()
    fun clearData() {
        // Removing the list's own elements empties it but keeps the same instance that allData
        // hands out.
        if (mDatas != null) mDatas!!.removeAll(mDatas!!)
        notifyDataSetChanged()
    }

    fun addImageIconScenes(data: List<ImageIcon>) {
        // Rows rebind so their icons resolve against the new table.
        mImageIcons = data
        notifyDataSetChanged()
    }

    fun addAll(list: List<RuleModel>?) {
        // A null list is ignored and no refresh happens.
        if (list == null) {
            return
        }
        if (mDatas != null) {
            mDatas!!.addAll(list)
        }
        notifyDataSetChanged()
    }

    val allData: List<RuleModel>?
        get() = mDatas

    fun getItem(position: Int): RuleModel? {
        return if (mDatas != null) {
            mDatas!![position]
        } else null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ModeViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.auto_config_item, parent, false)
        return ModeViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return mDatas!!.size
    }

    override fun onBindViewHolder(viewHolder: ModeViewHolder, position: Int) {
        val item: RuleModel? = if (mDatas != null) mDatas!![position] else null
        val isChecked: Boolean = item?.isChoose ?: false
        var url: String? = ""
        // Example: with a non-empty table, imageId "a" and preference "3D", the first icon with id
        // "a" gives icon3D; no match gives an empty url. imageUrl is used only when the table is
        // empty or imageId is blank.
        url = if(!mImageIcons.isEmpty() && !TextUtils.isEmpty(item?.imageId)) {
            val lists = mImageIcons.filter { imageIcon ->
                imageIcon.id != null && imageIcon.id == item?.imageId
            }
            if(lists.isNotEmpty() && lists.size > 0) {
                val imageIcon = lists[0]
                // Any other value, including the empty default, selects the 2D icon.
                when(mContext?.let { PreferencesUtiles.getSpString (it, "device_icon_type", "") }) {
                    "1D" -> {
                        imageIcon.icon1D
                    }
                    "3D" -> {
                        imageIcon.icon3D
                    }
                    else -> {
                        imageIcon.icon2D
                    }
                }
            } else {
                ""
            }
        } else if(!TextUtils.isEmpty(item?.imageUrl) ) {
            item?.imageUrl
        } else {
            ""
        }

        viewHolder.mModeUrl.setImageURI(url);
        viewHolder.mModeName.setText(item?.name ?: "")
        viewHolder.mModeName.setSelected(true)
        viewHolder.mDeviceCbx.setChecked(isChecked)
        // SRC_ATOP recolours only the opaque pixels, so every icon is drawn in the same green.
        viewHolder.mModeUrl!!.setColorFilter(Color.rgb(23, 173, 116), PorterDuff.Mode.SRC_ATOP)
    }

    fun updateAllItemCheckChange(isChecked: Boolean, isControl: Boolean) {
        mDatas?.forEach { it.isChoose = isChecked }
        // With isControl false only the data changes; visible rows keep their old boxes until
        // rebound.
        if (isControl) notifyDataSetChanged()
    }

    fun setItemClickListener(listener: ItemClickListener) {
        mClickListener = listener
    }

    interface ItemClickListener {
        fun onDeviceAddOrRemove(position: Int, isAdd: Boolean)
    }

    inner class ModeViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val mModeName: TextView
        val mModeUrl: SimpleDraweeView
        val mDeviceCbx: CheckBox
        val card: MaterialCardView?

        init {
            mModeName = itemView.findViewById(R.id.rule_name)
            mModeUrl = itemView.findViewById(R.id.img_rule)
            mDeviceCbx = itemView.findViewById(R.id.fav_check)
            card = itemView.findViewById(R.id.card)
            itemView.setOnClickListener {
                // The state is read from the checkbox, not the item, so isAdd is the opposite of
                // what the row shows.
                val checker = mDeviceCbx!!.isChecked
                if (mClickListener != null) mClickListener!!.onDeviceAddOrRemove(
                    adapterPosition,
                    !checker
                )
            }
        }
    }
}
