/*
 * Shows a list of image URI strings, each loaded into a Fresco SimpleDraweeView, and passes taps
 * to a single ItemClickListener. The data changes only through addDatas, which appends, and
 * clearAll, which empties the list; both redraw every row.
 */
package com.galrelia.smarthome.ui.device.camera

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R

class RemotePlaybackAdapter(val mContext: Context) :
        RecyclerView.Adapter<RemotePlaybackAdapter.PlaybackViewHolder>() {

    private var mItemClickListener: ItemClickListener? = null

    fun setItemClickListener(itemClickListener: ItemClickListener) {
        mItemClickListener = itemClickListener
    }

    /**
     * onVideoClicked carries no position or URI, so the listener cannot learn from this call which
     * row was tapped.
     */
    interface ItemClickListener {
        fun onVideoClicked()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaybackViewHolder {
        val v: View = LayoutInflater.from(mContext).inflate(R.layout.item_remote_playback, parent, false)
        return PlaybackViewHolder(v)
    }

    override fun getItemCount(): Int {
        return mDatas!!.size
    }

    private var mDatas: MutableList<String>? = ArrayList()
    /**
     * New entries go after the existing ones, and duplicates are kept.
     */
    fun addDatas(datas: List<String>) {
        mDatas?.addAll(datas)
        notifyDataSetChanged()
    }

    fun clearAll() {
        mDatas?.clear()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: PlaybackViewHolder, position: Int) {
        val s = mDatas!![position]
        // The string is handed to Fresco unchanged, so each entry must be a URI Fresco can load.
        holder.videoPlayBack?.setImageURI(s)
        holder.videoPlayBack?.setOnClickListener { mItemClickListener?.onVideoClicked() }
    }

    inner class PlaybackViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
        val videoPlayBack: SimpleDraweeView?

        init {
            videoPlayBack = itemView.findViewById(R.id.imgPlayback)
        }
    }
}
