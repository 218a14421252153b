/*
 * Shows a list of DeviceEntity rows in a RecyclerView: a row whose rule is null becomes an
 * add-automation tile, and every other row shows its rule's icon, name and an on/off switch.
 * Callers change the shared list through the add and remove methods, and each one notifies the
 * adapter. getItemViewType picks the layout for onCreateViewHolder and the binder for
 * onBindViewHolder. Taps leave through ItemClickListener: the tile calls onAddAuto and a switch
 * calls onTurnOnOffAuto. The mIsBinding flag is shared by the binder and the switch listener, so
 * it must be raised around any setChecked made during binding.
 */
package com.galrelia.smarthome.ui.mode

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import com.annimon.stream.Stream
import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.area.ImageIcon
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.utils.PreferencesUtiles

class AutoAdapter(val mContext: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Rows are held by reference, so a list passed to addDatas stays shared with the caller.
     */
    private var mDatas: MutableList<DeviceEntity>? = ArrayList()
    private var mImageIcons: List<ImageIcon> = ArrayList()
    private var mClickListener: ItemClickListener? = null
    private var mIsFavMode = false
    /**
     * True only while initLayoutAutomation sets the switch, so the listener can tell a bind from a
     * user toggle.
     */
    private var mIsBinding = false

    fun addDatas(devices: MutableList<DeviceEntity>) {
        // The old list is cleared in place before the new one is held by reference, unless the
        // caller hands back that same list.
        if (mDatas != null && mDatas !== devices) mDatas!!.clear()
        mDatas = devices
        notifyDataSetChanged()
    }

    /**
     * With 3 rows held, the new item lands at index 3 and only that slot is reported as inserted.
     */
    fun addSingleItem(item: DeviceEntity) {
        if (mDatas != null) {
            mDatas!!.add(item)
        }
        notifyItemInserted(mDatas!!.size - 1)
    }

    /**
     * Returns the backing list itself, so edits made through it skip the notify calls.
     */
    val datas: List<DeviceEntity>
        get() = mDatas!!

    /**
     * Null only when no list is held; a position past the end still throws from list indexing.
     */
    fun getItem(position: Int): DeviceEntity? {
        return if (mDatas != null) mDatas!![position] else null
    }

    fun clearAllData() {
        if (mDatas != null) {
            mDatas!!.clear()
        }
        notifyDataSetChanged()
    }

    fun setFavMode(isFavMode: Boolean) {
        mIsFavMode = isFavMode
    }

    /**
     * Removes the first element equal to device, then redraws every row.
     */
    fun removeItem(device: DeviceEntity) {
        if (mDatas != null) {
            mDatas!!.remove(device)
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return mDatas!!.size
    }
    /**
     * Drops every held element that is contained in list, then redraws every row.
     */
    fun removeListItem(list: MutableList<DeviceEntity>) {
        if (mDatas != null) {
            mDatas!!.removeAll(list)
        }
        notifyDataSetChanged()
    }
    /**
     * For rows [A with rule, B with rule, P without rule] this gives TYPE_AUTO, TYPE_AUTO,
     * TYPE_ADD_MORE, so P is drawn as the add tile.
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        return if (item != null && item.rule == null) {
            TYPE_ADD_MORE
        } else {
            TYPE_AUTO
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_ADD_MORE) {
            val view: View =
                LayoutInflater.from(parent.context).inflate(R.layout.layout_add_more_automation, parent, false)
            AddViewHolder(view)
        } else {
            val view: View = LayoutInflater.from(parent.context).inflate(R.layout.mode_item_std_auto, parent, false)
            AutoViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listPosition: Int) {
        if (holder.itemViewType == TYPE_ADD_MORE) {
            initLayoutAdd(holder as AddViewHolder, listPosition)
        } else {
            initLayoutAutomation(holder as AutoViewHolder, listPosition)
        }
    }

    private fun initLayoutAutomation(viewHolder: AutoViewHolder, listPosition: Int) {
        val item = mDatas!![listPosition]
        val automation = item.rule
        val isChoose = item.isChoose
        // Showing the row's own state is no toggle, so the switch's listener passes it over.
        mIsBinding = true
        viewHolder?.mSwitchOnOff?.setChecked(isChoose)
        mIsBinding = false
        var icon: String? = ""
        // The icon table is searched only when it is non-empty and the rule has an imageId;
        // otherwise imageUrl is used. If the table is searched and no id matches, icon stays empty
        // and imageUrl is not tried.
        if (!mImageIcons.isEmpty() && !TextUtils.isEmpty(automation?.imageId)) {
            val icons = Stream.of(mImageIcons)
                .filter({ icon -> icon.id != null && icon.id == automation?.imageId })
                .toList()
            val size = if (icons != null) icons.size else 0
            if (size > 0 && icons != null) {
                val imageIcon = icons[0]
                // A stored "3D" or "1D" picks that variant of the first matching icon; any other
                // value, including the default, picks icon2D.
                val type = PreferencesUtiles.getSpString(mContext, "device_icon_type", "") //1D, 2D, 3D
                icon = when (type) {
                    "3D" -> imageIcon.icon3D
                    "1D" -> imageIcon.icon1D
                    else -> imageIcon.icon2D
                }
            }
        } else if (!TextUtils.isEmpty(automation?.imageUrl)) {
            icon = automation?.imageUrl
        }
        // Chosen and unchosen rows get different tints, and SRC_ATOP paints the tint over the
        // image's opaque pixels.
        if (isChoose) {
            viewHolder?.mAutoIcon?.setColorFilter(Color.rgb(23, 173, 116), PorterDuff.Mode.SRC_ATOP)
        } else {
            viewHolder?.mAutoIcon?.setColorFilter(Color.rgb(204, 204, 204), PorterDuff.Mode.SRC_ATOP)
        }
        viewHolder?.mAutoIcon?.setImageURI(icon)
        viewHolder?.mAutoName?.isSelected = true
        viewHolder?.mAutoName?.text = if (automation?.name != null) automation.name else ""
    }

    interface ItemClickListener {
        fun onItemAutoClick(position: Int)
        fun onTurnOnOffAuto(position: Int, isOn: Boolean)
        fun onAddAuto()
    }

    fun setItemClickListener(listener: ItemClickListener?) {
        mClickListener = listener
    }

    inner class AddViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        override fun onClick(v: View) {
            if (mClickListener != null) {
                mClickListener!!.onAddAuto()
            }
        }

        init {
            itemView.setOnClickListener(this)
        }
    }

    inner class AutoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mAutoIcon: SimpleDraweeView
        val mAutoName: TextView
        private val mSetting: FrameLayout
        private val mImgEdit: ImageView?
        val mSwitchOnOff: SwitchCompat

        init {
            mAutoIcon = itemView.findViewById(R.id.img_rule)
            mAutoName = itemView.findViewById(R.id.rule_name)
            mSwitchOnOff = itemView.findViewById(R.id.on_off)
            mSetting = itemView.findViewById(R.id.edit_auto)
            mImgEdit = itemView.findViewById(R.id.img_edit)
            // The settings frame and edit image are hidden on every automation row. The safe call
            // lets the layout leave img_edit out.
            mSetting.setVisibility(View.GONE)
            mImgEdit?.setVisibility(View.GONE)
            mSwitchOnOff.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(compoundButton: CompoundButton, b: Boolean) {
                    // Reports the holder's current adapterPosition together with the new checked
                    // state.
                    if (mClickListener != null && !mIsBinding) {
                        mClickListener!!.onTurnOnOffAuto(adapterPosition, b)
                    }
                }
            })
        }
    }

    /**
     * Binds nothing: the tile's only behaviour is the click wired once in AddViewHolder's init.
     */
    private fun initLayoutAdd(addViewHolder: AddViewHolder, listPosition: Int) {}
    companion object {
        private const val TYPE_ADD_MORE = 0
        private const val TYPE_AUTO = 1
    }
}
