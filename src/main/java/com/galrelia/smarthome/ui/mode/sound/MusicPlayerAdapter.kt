/*
 * Shows song names in a RecyclerView with one checkbox per row and keeps at most one row selected
 * in mPosSelected, where -1 means none. Tapping a row's outer layout flips its checkbox, and the
 * checkbox listener posts to a Handler, which updates the selection, rebinds every row and reports
 * the result through ItemCheckChangeListener. onBindViewHolder sets isChecked with that listener
 * already attached, so rebinding also fires it. Posting the work means notifyDataSetChanged runs
 * after the bind rather than during a RecyclerView layout pass.
 */
package com.galrelia.smarthome.ui.mode.sound

import android.annotation.SuppressLint
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R

class MusicPlayerAdapter : RecyclerView.Adapter<MusicPlayerAdapter.MusicViewHolder>() {
    private var mDatas: List<String>? = arrayListOf()
    /**
     * Index into mDatas of the checked row, or -1; it is not checked against the list size when
     * set.
     */
    private var mPosSelected = -1
    private var mListener: ItemCheckChangeListener? = null
    private var mHandler: Handler? = Handler()

    fun setListener(listener: ItemCheckChangeListener) {
        mListener = listener
    }

    fun addDatas(datas: List<String>) {
        mDatas = datas
        notifyDataSetChanged()
    }

    fun getDatas(): List<String> {
        return mDatas!!
    }

    fun getItem(position: Int): String {
        return mDatas!![position]
    }

    fun getSelectedPos(): Int {
        return mPosSelected
    }

    val datas: List<String>
        @JvmName("datas") get() = mDatas!!

    val selectedPos: Int
        @JvmName("selectedPos") get() = mPosSelected

    /**
     * Rebinds every row, so only the row at pos shows as checked; a pos of -1 or one past the end
     * leaves all rows unchecked.
     */
    fun setSelected(pos: Int) {
        mPosSelected = pos
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MusicViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.music_plug_item, parent, false)
        return MusicViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mDatas!!.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: MusicViewHolder, @SuppressLint("RecyclerView") position: Int) {
        val item = mDatas!![position]
        holder.name.text = item
        val select = position == mPosSelected
        holder.cbxChoose.isChecked = select
    }

    interface ItemCheckChangeListener {
        fun onCheckChange(isChecked: Boolean, pos: Int)
    }

    inner class MusicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView
        val cbxChoose: CheckBox
        private val outerCheck: RelativeLayout

        init {
            name = itemView.findViewById(R.id.song_name)
            cbxChoose = itemView.findViewById(R.id.value_air_tv)
            outerCheck = itemView.findViewById(R.id.outer)
            outerCheck.setOnClickListener { cbxChoose.setChecked(!cbxChoose.isChecked) }
            cbxChoose.setOnCheckedChangeListener { _, isChecked ->
                mHandler?.post {
                    if (isChecked) {
                        mPosSelected = adapterPosition
                        setSelected(mPosSelected)
                    } else {
                        // Unchecking only clears the selection when it is the selected row, e.g.
                        // selected 2 and row 2 unchecked gives -1, while an uncheck from row 3
                        // leaves 2.
                        if (mPosSelected == adapterPosition) mPosSelected = -1
                    }
                    // Reports the selection after the change, so an uncheck of the selected row
                    // sends (false, -1).
                    mListener?.onCheckChange(isChecked, mPosSelected)
                }
            }
        }
    }
}
