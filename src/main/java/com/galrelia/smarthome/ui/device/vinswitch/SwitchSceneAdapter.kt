/*
 * Shows the scene slots of a wall switch in a RecyclerView, one row per ModeHomeInfo. Callers
 * supply the slot list through addDatas and the icon catalog through addImageIconScenes. When a
 * row is bound, its image comes from the catalog in the user's chosen icon style, or else from the
 * slot's own URL; a badge marks a failed or pending sync, and a switch-position drawable is picked
 * from the list size and the row's position. A slot with no name is drawn as empty and offers to
 * add a scene. Taps go to the ItemClickListener, and isMasterDisconnect blocks only the row's
 * scene tap.
 */
package com.galrelia.smarthome.ui.device.vinswitch

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.area.ImageIcon
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo
import com.galrelia.smarthome.service.scene.SceneService
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.view.SafeClickListener

class SwitchSceneAdapter(val mContext: Context) : RecyclerView.Adapter<SwitchSceneAdapter.SwitchViewHolder>(){
    /**
     * Receives tap callbacks; while it is null, taps do nothing.
     */
    var mItemClickListener: ItemClickListener? = null
    /**
     * Holds the list passed to addDatas as the same object, not a copy, so getItemCount and
     * onBindViewHolder assume it is non-null.
     */
    var mDatas: MutableList<ModeHomeInfo>? = ArrayList()
    var mImageIcons: MutableList<ImageIcon>? = ArrayList()
    /**
     * While true, a tap on a named row is ignored. Taps on the edit area and taps that add a scene
     * still go through.
     */
    var isMasterDisconnect:Boolean = false

    fun addDatas(datas:MutableList<ModeHomeInfo>){
        mDatas = datas
        notifyDataSetChanged()
    }

    fun addImageIconScenes(data: MutableList<ImageIcon>) {
        this.mImageIcons = data
        notifyDataSetChanged()
    }

    /**
     * Throws on an out-of-range position and returns null only when mDatas is null.
     */
    fun getMode(position:Int):ModeHomeInfo?{
        return mDatas?.get(position)
    }
    fun removeAll(){
        // Empties the list in place, which also empties the caller's list given to addDatas.
        mDatas?.removeAll(mDatas!!)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SwitchViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.switch_scene_item,parent,false)
        return SwitchViewHolder(v)
    }

    override fun getItemCount(): Int {
        return mDatas!!.size
    }
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: SwitchViewHolder, position: Int) {
        val info = mDatas!![position]
        // The return value is not read, so this call affects the row only through its own side
        // effects.
        SceneService.getStateScene(mContext, info.state, info.isPending)
        var imageUrl = ""
        // The catalog is searched only when it is non-empty and the slot has an imageId. If no
        // icon matches, imageUrl stays empty, and the slot's own imageUrl is not tried.
        if (mImageIcons!!.isNotEmpty() && !TextUtils.isEmpty(info.imageId)){
            val imageIconSelect = mImageIcons!!.find { !it.id.isNullOrEmpty() && it.id == info.imageId }
            if (null != imageIconSelect){
                // Icon style (1D / 2D / 3D) chosen by the user; 2D is the fallback
                val typeSp = PreferencesUtiles.getSpString(mContext,"device_icon_type","")
                // For example, "3D" selects icon3D, while "2D", an empty value or any unknown
                // value selects icon2D.
                when(typeSp){
                    "1D" ->{
                        imageUrl = imageIconSelect.icon1D.toString()
                    }
                    "3D" ->{
                        imageUrl = imageIconSelect.icon3D.toString()
                    }
                    else ->{
                        imageUrl = imageIconSelect.icon2D.toString()
                    }
                }
            }
        }else if (!TextUtils.isEmpty(info.imageUrl)){
            imageUrl = info.imageUrl.toString()
        }
        // A blank name marks an empty slot. The click handlers also detect this state by reading
        // the label text set below.
        if (!TextUtils.isEmpty(info.name)){
            holder.btnAdd.visibility = View.INVISIBLE
            holder.imgScene.visibility = View.VISIBLE
            holder.name.text = info.name
            holder.imgScene.setImageURI(imageUrl)
            // A failed state wins over isPending, so a slot that is both failed and pending shows
            // the fail badge.
            if ("FAIL" == info.state || "DEVICE_FAILED" == info.state){
                holder.mSynchronizing.visibility = View.VISIBLE
                holder.mSynchronizing.setImageResource(R.drawable.mode_sync_fail)
            } else if (info.isPending){
                holder.mSynchronizing.visibility = View.VISIBLE
                holder.mSynchronizing.setImageResource(R.drawable.mode_synchronizing)
            } else {
                holder.mSynchronizing.visibility = View.INVISIBLE
            }
        }else{
            holder.mSynchronizing.visibility = View.INVISIBLE
            holder.imgScene.visibility = View.INVISIBLE
            // Clears any image left over from a recycled row, since the view is reused.
            holder.imgScene.setImageURI("")
            holder.btnAdd.visibility = View.VISIBLE
            holder.name.text = mContext.resources.getString(R.string.add_scene_switch)
            holder.name.setTextColor(ContextCompat.getColor(mContext, R.color.black))
        }
        // The green tint is applied to every row, both named and empty.
        holder.imgScene.setColorFilter(Color.rgb(23, 173, 116), PorterDuff.Mode.SRC_ATOP)
        // The list size chooses the artwork set. Sizes 2 and 4 have per-position drawables, and
        // any other size uses the single-switch drawable for every row.
        when(mDatas!!.size){
            2 ->{
                handleSwitch2Slot(holder,position)
            }
            4 ->{
                handleSwitch4Slot(holder,position)
            } else -> {
            holder.imgEdit.setImageResource(R.drawable.ic_switch1)
        }
        }
    }

    private fun handleSwitch2Slot(holder: SwitchViewHolder, position: Int) {
        // Position 0 is the left button, and every other position is drawn as the right one.
        when(position){
            0 ->{
                holder.imgEdit.setImageResource(R.drawable.ic_switch_2_left)
            }else ->{
            holder.imgEdit.setImageResource(R.drawable.ic_switch_2_right)
        }
        }
    }

    private fun handleSwitch4Slot(holder: SwitchViewHolder, position: Int) {
        // Positions 0 to 2 map to buttons 1 to 3, and any higher position falls back to button 4.
        when(position){
            0 ->{
                holder.imgEdit.setImageResource(R.drawable.ic_switch_4_1)
            }
            1 ->{
                holder.imgEdit.setImageResource(R.drawable.ic_switch_4_2)
            }
            2 ->{
                holder.imgEdit.setImageResource(R.drawable.ic_switch_4_3)
            }else ->{
            holder.imgEdit.setImageResource(R.drawable.ic_switch_4_4)
        }
        }
    }

    fun setItemClickListener(listener: ItemClickListener) {
        this.mItemClickListener = listener
    }

    fun removeClickCallback() {
        mItemClickListener = null
    }

    /**
     * Only onAddDevice must be implemented. The other two callbacks default to doing nothing.
     */
    interface ItemClickListener{
        fun onEditDevice(position: Int) {}
        fun onAddDevice(position: Int)
        fun onItemSceneClick(position: Int){}
    }

    inner class SwitchViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val root = itemView.findViewById<ConstraintLayout>(R.id.root_item)
        val name = itemView.findViewById<TextView>(R.id.device_name)
        val btnAdd = itemView.findViewById<ImageView>(R.id.img_add_device)
        val imgScene = itemView.findViewById<SimpleDraweeView>(R.id.img_device)
        val mSynchronizing = itemView.findViewById<AppCompatImageView>(R.id.icon_synchronized)
        val imgEdit = itemView.findViewById<ImageView>(R.id.img_edit)
        val value = itemView.findViewById<TextView>(R.id.value)
        private val outEdit = itemView.findViewById<FrameLayout>(R.id.edit_mode)
        init {
            // An empty slot shows the "add scene" label, so the label decides which action to fire
            DeviceUtils.setPushDownAnim(outEdit, SafeClickListener {
                // This compares the label with the localized add-scene string. A named scene whose
                // name equals that string would therefore be treated as empty.
                if (mContext.resources.getString(R.string.add_scene_switch)
                        .equals(name.text?.toString() ?: "")
                ) {
                    // Fires with adapterPosition, which is read at the moment of the tap rather
                    // than when the row was bound.
                    mItemClickListener?.onAddDevice(adapterPosition)
                } else {
                    mItemClickListener?.onEditDevice(adapterPosition)
                }

            })
            DeviceUtils.setPushDownAnim(itemView, SafeClickListener {
                if (mContext.resources.getString(R.string.add_scene_switch)
                        .equals(name.text?.toString() ?: "")
                ) {
                    mItemClickListener?.onAddDevice(adapterPosition)
                } else {
                    // The disconnect check runs only after the add case, so empty slots can still
                    // be added while the master is disconnected.
                    if (isMasterDisconnect)
                        return@SafeClickListener
                    mItemClickListener?.onItemSceneClick(adapterPosition)
                }

            })
        }
    }
}
