/*
 * Shows a list of camera types to choose from and opens the add-camera screen when one is tapped.
 * The adapter is built once in onCreate, so it outlives the view. onCreateView attaches it to the
 * RecyclerView and fills it from getListCameraType, and onDestroyView detaches it again. A tap
 * goes from the view holder's click listener, through the adapter's listener lambda, into
 * itemCameraTypeInfoClick.
 */
package com.galrelia.smarthome.ui.device.addsmart.camera

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textview.MaterialTextView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.model.CameraTypeInfo
import com.galrelia.smarthome.utils.FragmentUtils

class ListCameraFragment : BaseFragment() {

    companion object {
        const val TAG = "ListCameraFragment"

        fun newInstance(): ListCameraFragment {
            return ListCameraFragment()
        }
    }

    /**
     * Nullable because it is created in onCreate rather than at construction, and kept across view
     * recreation.
     */
    private var adapter: CameraTypeInfoAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lambda captures this fragment, so a tap on any bound row reaches
        // itemCameraTypeInfoClick.
        adapter =
            CameraTypeInfoAdapter(listener = {
                itemCameraTypeInfoClick(it)
            })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_list_camera_type_info, container, false)

        // This back arrow hands off to the activity's back handling, unlike btn_back in
        // initHeader, which calls backFragment(1).
        view?.findViewById<ImageView>(R.id.action_bar_back)?.setOnClickListener {
            activity?.onBackPressed()
        }

        val recyclerCamera = view.findViewById<RecyclerView>(R.id.recyclerCamera)

        recyclerCamera.adapter = adapter
        // Runs on every view creation; addData replaces the list rather than appending, so rows do
        // not duplicate when the view is rebuilt.
        adapter?.addData(getListCameraType())

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        setTitle(view, getString(R.string.list_camera))
        initHeader()
    }

    override fun onDestroyView() {
        // Looked up through view before super runs, and set to null so the old RecyclerView no
        // longer points at the adapter this fragment keeps.
        view?.findViewById<RecyclerView>(R.id.recyclerCamera)?.adapter = null
        super.onDestroyView()
    }

    override fun getDarkMode(): Boolean {
        return false
    }

    private fun initHeader() {
        // requireView is safe to call here only because initHeader runs from onViewCreated, after
        // the view exists.
        val headerView = requireView().findViewById<AppCompatImageButton>(R.id.btn_back)

        // SRC_ATOP paints black only where the button's drawable has pixels, keeping its shape.
        headerView?.setColorFilter(
            ContextCompat.getColor(requireContext(), R.color.black),
            PorterDuff.Mode.SRC_ATOP
        )

        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener {
            backFragment(1)
        }
    }

    // Lấy về ds các loại camera
    private fun getListCameraType(): List<CameraTypeInfo> {
        // Holds a single entry with id 1, so the adapter shows exactly one row.
        val cameraTypeList: MutableList<CameraTypeInfo> = mutableListOf()
        val camera = CameraTypeInfo(
            id = 1,
            name = getString(R.string.camera_vsmart),
            iconRes = R.drawable.ic_vinsmart
        )
        cameraTypeList.add(camera)
        return cameraTypeList
    }

    private fun itemCameraTypeInfoClick(camera: CameraTypeInfo?) {
        // A null camera does nothing; otherwise the tapped item's fields are not read, and
        // AddCameraFragment always gets an empty string.
        camera?.let {
            // Hiện chỉ hỗ trợ 1 loại camera
            FragmentUtils.replaceFragment(
                fragmentManager,
                AddCameraFragment.newInstance(""),
                com.mukesh.R.id.content,
                true
            )
        }
    }

    /**
     * Keeps its own list reference, swapped wholesale by addData; the listener may be null, in
     * which case taps are ignored.
     */
    class CameraTypeInfoAdapter(
        val listener: ((CameraTypeInfo?) -> Unit?)? = null
    ) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private var cameras: List<CameraTypeInfo> = listOf()
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return CameraInfoViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_camera_type_info, parent, false)
            )
        }

        inner class CameraInfoViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            /**
             * Reassigned on every bind, so after recycling a tap reports the row now shown; it
             * stays null until the first bind.
             */
            var camera: CameraTypeInfo? = null
            fun bindView(c: CameraTypeInfo) {
                camera = c
                itemView.findViewById<FloatingActionButton>(R.id.fabIcon)
                    .setImageResource(c.iconRes)
                itemView.findViewById<MaterialTextView>(R.id.textName).text = c.name
            }

            init {
                // Set once per holder; the listener reads camera when the tap happens, not when
                // the holder is created.
                itemView.setOnClickListener {
                    listener?.invoke(camera)
                }
            }
        }

        override fun getItemCount() = cameras.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Only one holder type is ever created, so this check always passes here.
            if (holder is CameraInfoViewHolder) {
                holder.bindView(cameras[position])
            }
        }

        /**
         * A null list leaves the current rows; a non-null list replaces them all and redraws every
         * row.
         */
        fun addData(data: List<CameraTypeInfo>?) {
            if (data == null) return
            cameras = data
            notifyDataSetChanged()
        }

    }

}
