/*
 * Shows camera videos from the SD card or the cloud in one list, switched by tabs, and lets the
 * user select items for deletion. One mutable list is shared with the adapter. The view model's
 * two LiveData sources fill it, each only while its tab is active, and changes to the checked
 * flags are followed by a notify and updateEditModeUI. Selection changes through row taps, the
 * select-all box and cancel. Row taps update the select-all box silently so its listener does not
 * rewrite every flag. Deletion takes the items checked at confirm time and hands them to the view
 * model.
 */
package com.galrelia.smarthome.ui.device.camera.storage.videos

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.ui.device.camera.storage.StorageLocation
import com.galrelia.smarthome.ui.device.camera.storage.data.VideoData
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.utils.setVisibleOrGone
import timber.log.Timber

class VideoListFragment(private val darkMode: Boolean = false) : BaseFragment() {

    override fun getDarkMode(): Boolean {
        return darkMode
    }

    companion object {
        @JvmStatic
        fun newInstance(): VideoListFragment {
            return VideoListFragment(false)
        }
    }

    /**
     * The property's generated getter would be named getViewModel and clash with the explicit
     * getViewModel function, so the getter gets a different JVM name.
     */
    @get:JvmName("viewModelByLazy")
    private val viewModel: VideoListViewModel by viewModels()
    private var storageLocation: StorageLocation = StorageLocation.SD_CARD
    /**
     * This is the same instance the adapter holds. It is cleared and refilled in place rather than
     * replaced, so the adapter keeps seeing it.
     */
    private val videoList: MutableList<VideoData> = ArrayList()
    private val adapter = VideoAdapter(videoList)
    private var videoListView: RecyclerView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_video_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        videoListView = view.findViewById(R.id.video_list)
        videoListView?.setHasFixedSize(true)
        videoListView?.adapter = adapter
        adapter.checkItemChange = object : VideoAdapter.OnCheckItemChange {
            override fun onCheckChange(position: Int) {
                // Marks select-all only when every item is checked, without firing
                // selectAllListener, which would overwrite all flags.
                val selectAll = videoList.all { it.checked }
                setSelectAllInternal(selectAll)
            }
        }
        // Both sources stay observed. A result for the tab that is not shown is ignored here and
        // is picked up from the LiveData value when that tab is selected.
        getViewModel().sdCardVideoList.observe(viewLifecycleOwner) {
            if (storageLocation == StorageLocation.SD_CARD) {
                videoList.clear()
                videoList.addAll(it)
                adapter.notifyDataSetChanged()
            }
        }
        getViewModel().cloudVideoList.observe(viewLifecycleOwner) {
            if (storageLocation == StorageLocation.CLOUD) {
                videoList.clear()
                videoList.addAll(it)
                adapter.notifyDataSetChanged()
            }
        }
        getViewModel().loading.observe(viewLifecycleOwner) {
            if (it) {
                showProcessDialog(false, false)
            } else {
                dismissProcessDialog()
            }
        }
        // The container is hidden while nothing is selected, so select-all can only be used once
        // at least one item is checked.
        requireView().findViewById<LinearLayout>(R.id.select_all_container).setOnClickListener {
            selectAllCheckBox?.toggle()
        }
        selectAllCheckBox = view.findViewById(R.id.select_all)
        selectAllCheckBox?.setOnCheckedChangeListener(selectAllListener)
        view.findViewById<TabLayout>(R.id.tab_layout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Tab 0 is the SD card. Any other tab, or a null tab, selects the cloud.
                storageLocation = if (tab != null && tab.position == 0) {
                    StorageLocation.SD_CARD
                } else {
                    StorageLocation.CLOUD
                }
                onStorageLocationChanged()
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

        })

        view.findViewById<View>(R.id.delete).setOnClickListener {
            showConfirmDeleteVideo()
        }
        requireView().findViewById<Button>(R.id.cancel).setOnClickListener {
            videoList.forEach {
                it.checked = false
            }
            adapter.notifyDataSetChanged()
            updateEditModeUI()
        }
        // Starts with no items checked, so the edit controls are hidden, then requests the list
        // for the default SD card location.
        updateEditModeUI()
        getViewModel().loadVideoList(storageLocation)
    }

    private var selectAllCheckBox: CheckBox? = null

    // Update the "select all" box without triggering selectAllListener
    private fun setSelectAllInternal(checked: Boolean) {
        selectAllCheckBox?.setOnCheckedChangeListener(null)
        selectAllCheckBox?.isChecked = checked
        selectAllCheckBox?.setOnCheckedChangeListener(selectAllListener)
    }

    /**
     * Applies the box's new state to every item, so both checking and unchecking it change all
     * rows and the edit-mode header.
     */
    private val selectAllListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
        videoList.forEach {
            it.checked = isChecked
        }
        adapter.notifyDataSetChanged()
        updateEditModeUI()
    }

    private fun onStorageLocationChanged() {
        Timber.i("storage type change: $storageLocation")
        // Flags are cleared on the items still shown before the list is swapped. The cached value
        // for the new location is then shown at once, and a fresh load is requested.
        setSelectAllInternal(false)
        videoList.forEach {
            it.checked = false
        }
        val data = if (storageLocation == StorageLocation.SD_CARD) {
            getViewModel().sdCardVideoList
        } else {
            getViewModel().cloudVideoList
        }.value
        videoList.clear()
        if (data != null) {
            videoList.addAll(data)
        }
        adapter.notifyDataSetChanged()
        updateEditModeUI()
        getViewModel().loadVideoList(storageLocation)
    }

    private fun updateEditModeUI() {
        val selected = videoList.count { it.checked }
        // Zero selected restores the plain title and hides the edit controls. Otherwise the title
        // shows the count: with 3 selected, number_of_selected is formatted with 3.
        if (selected == 0) {
            requireView().findViewById<TextView>(R.id.title_bar)?.text = getString(R.string.camera_video_list)
            requireView().findViewById<Button>(R.id.delete).setVisibleOrGone(false)
            requireView().findViewById<Button>(R.id.cancel).setVisibleOrGone(false)
            requireView().findViewById<LinearLayout>(R.id.select_all_container).setVisibleOrGone(false)
        } else {
            requireView().findViewById<TextView>(R.id.title_bar)?.text = getString(R.string.number_of_selected, selected)
            requireView().findViewById<Button>(R.id.delete).setVisibleOrGone(true)
            requireView().findViewById<Button>(R.id.cancel).setVisibleOrGone(true)
            requireView().findViewById<LinearLayout>(R.id.select_all_container).setVisibleOrGone(true)
        }
    }

    private fun showConfirmDeleteVideo() {
        val title = getString(R.string.delete_video_title)
        val selected = videoList.count { it.checked }
        val message = getString(R.string.delete_video_message, selected)
        val dialog = ChooseDialog.newInstance(
            title,
            message,
            getString(R.string.delete),
            getString(R.string.cancel)
        )
        dialog.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
            override fun onConfirmed() {
                // Re-reads the checked items when the user confirms rather than reusing the count
                // shown in the message.
                val selectedList = videoList.filter {
                    it.checked
                }
                Timber.i("delete $selectedList video")
                getViewModel().deleteVideoList(selectedList)
            }

            override fun onCancel() {

            }

        })
        dialog.show(childFragmentManager, "StopRecordVideo")
    }

    private fun getViewModel(): VideoListViewModel {
        return viewModel
    }
}
