package com.galrelia.smarthome.utils.view.menu.bottom.room

import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galrelia.smarthome.R
import org.greenrobot.eventbus.EventBus

/**
 * The menu for a room's picture: the room screens open the picture picker from its rows through
 * the listener (each screen acts on its own row id), and the remove row posts Message what = -2,
 * which the room screens take as "no picture". The current picture, when set, shows on top.
 */
class BottomRoomMenuLayout : BottomSheetDialogFragment() {

    fun interface BottomRoomMenuListener {
        fun onItemClick(viewId: Int)
    }

    private var mListener: BottomRoomMenuListener? = null
    private var mImageIconUrl: String? = null

    companion object {
        fun getInstance() = BottomRoomMenuLayout()
    }

    fun setBottomRoomMenuListener(listener: BottomRoomMenuListener): BottomRoomMenuLayout {
        mListener = listener
        return this
    }

    fun setImageIconUrl(url: String?) {
        mImageIconUrl = url
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.layout_bottom_room_menu, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val image = view.findViewById<SimpleDraweeView>(R.id.img_room_menu)
        image.visibility = if (mImageIconUrl.isNullOrEmpty()) View.GONE else View.VISIBLE
        if (!mImageIconUrl.isNullOrEmpty()) image.setImageURI(mImageIconUrl)
        for (id in intArrayOf(R.id.rl_gallery, R.id.layout_upload)) {
            view.findViewById<View>(id).setOnClickListener {
                mListener?.onItemClick(id)
                dismissAllowingStateLoss()
            }
        }
        view.findViewById<View>(R.id.tv_remove_room_image).setOnClickListener {
            EventBus.getDefault().post(Message.obtain().apply { what = -2 })
            dismissAllowingStateLoss()
        }
    }
}
