/*
 * Shows the room pictures from the view model's listImageRoom in a three-column grid and remembers
 * the cell last tapped, through the adapter's onClick callback. The choose button reads that
 * remembered position and picks the URL variant from the stored device_icon_type preference. It
 * then posts the ImageIcon and then the Message on the default EventBus, and closes the sheet.
 * Each new list from the view model resets the choice, so a stored position never points into an
 * older list.
 */
package com.galrelia.smarthome.utils.view.menu.bottom.room

import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.area.ImageIcon
import com.galrelia.smarthome.service.vm.ImageIconViewModel
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.view.menu.bottom.room.adapter.BottomGalleryRecyclerAdapter
import org.greenrobot.eventbus.EventBus

/**
 * Picks one of the stored room pictures. On choose it posts the picked ImageIcon and a Message
 * what = -1 whose obj is the picture's URL in the variant the list shows, which the room screens
 * take as the new picture.
 */
class BottomGalleryPickerLayout : BottomSheetDialogFragment(), BottomGalleryRecyclerAdapter.OnGalleryClick {

    private var mImages: List<ImageIcon> = emptyList()
    /**
     * -1 means nothing is picked. getOrNull returns null for it, so the choose button then does
     * nothing and the sheet stays open.
     */
    private var mPosition = -1

    companion object {
        fun getInstance() = BottomGalleryPickerLayout()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.layout_bottom_gallery_picker, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<RecyclerView>(R.id.rv_room_gallery)
        list.layoutManager = GridLayoutManager(requireContext(), 3)
        ViewModelProvider(this).get(ImageIconViewModel::class.java).listImageRoom.observe(viewLifecycleOwner) {
            mImages = it ?: emptyList()
            mPosition = -1
            list.adapter = BottomGalleryRecyclerAdapter(requireContext(), mImages, this)
        }
        view.findViewById<View>(R.id.tv_choose_room_image).setOnClickListener {
            val image = mImages.getOrNull(mPosition) ?: return@setOnClickListener
            // The same variant as BottomGalleryRecyclerAdapter shows.
            val url = when (PreferencesUtiles.getSpString(requireContext(), "device_icon_type", "")) {
                "1D" -> image.icon1D
                "2D" -> image.icon2D
                else -> image.icon3D
            }
            EventBus.getDefault().post(image)
            EventBus.getDefault().post(Message.obtain().apply { what = -1; obj = url })
            // dismissAllowingStateLoss closes the sheet even after the host has saved its state,
            // where dismiss would throw.
            dismissAllowingStateLoss()
        }
    }

    override fun onClick(position: Int) {
        mPosition = position
    }
}
