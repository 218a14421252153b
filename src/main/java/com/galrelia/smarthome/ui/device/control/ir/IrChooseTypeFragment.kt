/*
 * Shows a grid of infrared device types and hands the chosen type's name to a listener, then
 * closes itself. newInstance stores the currently chosen type in the arguments, and onViewCreated
 * reads it back into mType. The list comes from the global cache in IrDeviceTypeService when that
 * cache has entries; otherwise it comes from an API request, whose result is also pushed into the
 * view model that this fragment observes. displayData marks the entry matching mType as selected,
 * then hands the whole list to the adapter. setListener must be called before the user picks a
 * type, or the choice goes nowhere.
 */
package com.galrelia.smarthome.ui.device.control.ir

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.IrDeviceTypeService
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType
import com.galrelia.smarthome.service.model.device.infrared.InfraredTypeResponse
import com.galrelia.smarthome.service.vm.InfraredViewModel
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppTokenManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class IrChooseTypeFragment : BaseFragment(), View.OnClickListener,
    DeviceIrChooseAdapter.ItemClickListener {
    private var mAdapter: DeviceIrChooseAdapter? = null
    /**
     * This list is replaced wholesale by the cache, the view model or the API result. displayData
     * dereferences it with !!, so onCreate starts it as an empty list.
     */
    private var mListDevice: List<InfraredDeviceType>? = null
    private lateinit var mInfraredViewModel: InfraredViewModel
    /**
     * Holds the type chosen earlier. It is compared, ignoring case, against both typeName and
     * typeCode to preselect one grid cell.
     */
    private var mType: String = ""

    /**
     * The value comes from getSizeScreen. A size above 5.5 switches the grid from three columns to
     * four.
     */
    private var mScreenSize = 0.0
    /**
     * When this is null, the choice is dropped, but the fragment still closes.
     */
    private var mListener: ItemTypeChooseListener? = null

    override fun getDarkMode(): Boolean
        = isNightMode()

    fun setListener(listener: ItemTypeChooseListener) {
        this.mListener = listener
    }

    interface ItemTypeChooseListener {
        fun onTypeChosen(type: String)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mListDevice = ArrayList()
        mScreenSize = getSizeScreen()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_ir_choose_type, container, false)

    }

    @SuppressLint("NotifyDataSetChanged", "GestureBackNavigation")
    override fun onViewCreated(
        view: View, savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Consume all touches so they don't reach the views underneath
        view.setOnTouchListener { _, _ -> true }
        setMarginStatusBar(view, R.id.height_status_bar)
        setTitle(view, getString(R.string.choose_device_type))

        (view.findViewById<View?>(R.id.btn_back) as AppCompatImageButton?)?.setOnClickListener(this)
        var rowSize = DeviceUtils.ROW_SIZE.THREE.getRow()
        // For example, a size of 6.0 gives FOUR's row count, while exactly 5.5 keeps THREE.
        if (mScreenSize > 5.5) rowSize = DeviceUtils.ROW_SIZE.FOUR.getRow()

        val layoutManager = GridLayoutManager(
            getContext(),
            rowSize,
            RecyclerView.VERTICAL, false
        )
        view.findViewById<RecyclerView?>(R.id.list_type)?.layoutManager = layoutManager
        view.findViewById<RecyclerView?>(R.id.list_type)?.setHasFixedSize(true)
        mAdapter = DeviceIrChooseAdapter(this.requireContext(), true)
        mAdapter?.setItemClickListener(this)
        view.findViewById<RecyclerView?>(R.id.list_type)?.adapter = mAdapter

        val args = arguments
        // If the arguments or the key are missing, mType becomes an empty string.
        mType = (args?.getString(TYPE_CHOOSE, "") ?: "")


        mInfraredViewModel = ViewModelProvider(this).get(
            InfraredViewModel::class.java
        )
        mInfraredViewModel.listDeviceType.observe(
            viewLifecycleOwner
        ) { devices: List<InfraredDeviceType>? ->

            if (!devices.isNullOrEmpty()) {
                // Lists from the view model are displayed only for owner or admin users.
                if (!this.isOwnerOrAdmin) return@observe
                if (isConnectedInternet) return@observe
                mListDevice = devices.toMutableList()
                displayData()
            }
        }

        val listDeviceGlobal: List<InfraredDeviceType>? =
            IrDeviceTypeService.infraredDeviceTypeList
        // A cached list wins: no request is made. Users who are not owner or admin get neither the
        // cached list nor a request.
        if (!listDeviceGlobal.isNullOrEmpty()) {
            if (!this.isOwnerOrAdmin) return
            mListDevice = listDeviceGlobal
            displayData()
            return
        }
        // This is reached only when the cache is null or empty.
        initDeviceType()
    }


    override fun onClick(view: View?) {
        // Debounce: a click within TIME_CLICK of the last accepted click is ignored. The timestamp
        // is shared with onItemClick, so a back tap and an item tap cannot both fire in quick
        // succession.
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()
        val id = view?.id
        if (id == R.id.btn_back) {
            backFragment(1)
        }
    }

    override fun onItemClick(position: Int) {
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()

        // A null adapter or a missing item gives an empty name, which is still passed to the
        // listener.
        val typeName = mAdapter?.getItem(position)?.typeName ?: ""
        mListener?.onTypeChosen(typeName)

        // The listener is notified before the pop, so the caller has the type before this screen
        // leaves.
        backFragment(1)
    }

    private fun initDeviceType() {
        val accessToken: String = AppTokenManager.getInstance().getAccessToken(getContext())
        val service = ApiUtils.getResourceService()
        val call = service.getListType(accessToken)

        ApiCallListener.callApi(
            activity,
            call,
            "GetListType",
            object : ApiResponseListener<InfraredTypeResponse?> {
                @SuppressLint("NotifyDataSetChanged")
                override fun success(
                    strApiName: String?,
                    response: InfraredTypeResponse?
                ) {
                    // A null response or null data leaves the grid as it was. The error and
                    // failure callbacks are empty, so a failed request also changes nothing on
                    // screen.
                    if (response == null) return
                    if (response.data == null) return

                    mListDevice = response.data!!
                    // An empty result shows the no-device message and skips both displaying the
                    // list and syncing the view model.
                    if (mListDevice.isNullOrEmpty()) {
                        val msgNoDevice = requireView().findViewById<TextView>(R.id.msg_no_device)
                        msgNoDevice.visibility = View.VISIBLE
                        return
                    }
                    displayData()
                    // This feeds the view model, whose observer in onViewCreated can call
                    // displayData again with the same list.
                    mInfraredViewModel.syncDeviceType(mListDevice)

                }

                override fun error(
                    strApiName: String?,
                    error: String?
                ) {
                }

                override fun failure(
                    strApiName: String?,
                    message: String?
                ) {
                }
            })
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun displayData(): Job {
        return launch {
            withContext(Dispatchers.IO) {
                // The scan runs on the IO dispatcher and switches to Main only to touch the
                // adapter. Only the first match is selected: for example, if mType is "tv" and
                // item 2 has typeName "TV", mPosSelection becomes 2 and the loop stops.
                for (i in 0 until mListDevice!!.size) {
                    // An item with a null name or a null code is skipped, so it can never be
                    // preselected.
                    val typeName = mListDevice?.getOrNull(i)?.typeName ?: continue
                    val typeCode = mListDevice?.getOrNull(i)?.typeCode ?: continue
                    if (typeName.equals(mType, true) || typeCode.equals(mType, true)) {
                        withContext(Dispatchers.Main) {
                            mAdapter?.mPosSelection = i
                            mAdapter?.notifyDataSetChanged()
                        }
                        break
                    }
                }
            }
            // The list reaches the adapter only after the scan ends and a further 300 ms pause.
            delay(300)
            withContext(Dispatchers.Main) {
                mAdapter?.setDatas(mListDevice!!)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the adapter means any displayData coroutine still running finds null and skips
        // its adapter calls through ?.
        mAdapter?.removeCallback()
        mAdapter = null
    }


    companion object {
        private const val TYPE_CHOOSE = "type_choose"

        /**
         * The type is stored under TYPE_CHOOSE. The listener is not part of the arguments and must
         * be set through setListener.
         */
        fun newInstance(type: String): IrChooseTypeFragment {
            val fragment = IrChooseTypeFragment()
            val args = Bundle()
            args.putString(TYPE_CHOOSE, type)
            fragment.setArguments(args)
            return fragment
        }
    }
}
