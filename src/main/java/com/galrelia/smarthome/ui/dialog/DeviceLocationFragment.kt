/*
 * A non-cancelable dialog for moving a device to another room. It is built with newInstance, which
 * stores the device in the arguments. Once the view exists, it watches the AreaViewModel room list
 * for the current home token. Each usable list goes through initRoom, which fills the
 * current-location field and the wheel picker; each picker selection records its index and enables
 * Confirm only when the new room name differs from the old one. Confirm passes the device and the
 * chosen room's token to OnConfirmListener. An EventBus MsgOwnerChange closes the dialog from any
 * thread.
 */
package com.galrelia.smarthome.ui.dialog

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.aigestudio.wheelpicker.WheelPicker
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.event.MsgOwnerChange
import com.galrelia.smarthome.service.model.area.AreaEntity
import com.galrelia.smarthome.service.model.area.AreaEntityResponse
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.vm.AreaViewModel
import com.galrelia.smarthome.utils.AppTokenManager

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import timber.log.Timber

class DeviceLocationFragment : DialogFragment(), WheelPicker.OnItemSelectedListener {

    /**
     * Lazy, so the ViewModel is fetched only on first use. It is scoped to this fragment.
     */
    private val mAreaViewModel: Lazy<AreaViewModel> = lazy {
        ViewModelProvider(this).get(AreaViewModel::class.java)
    }
    private var mDevice: DeviceEntity? = null
    /**
     * Indexes match the wheel picker's data, because handleListNewLocation builds that data by
     * mapping this list in order; mPosSelected indexes into it.
     */
    private var mListRoom: List<AreaEntity> = ArrayList()
    /**
     * -1 means no room chosen yet, and Confirm then dismisses without calling the listener.
     */
    private var mPosSelected: Int = -1
    var mRemoveDeviceListener: OnConfirmListener? = null

    companion object {

        private const val DEVICE_DATA = "device_data"
        private const val API_NAME_GET_LIST_ROOM = "GetListRoom"

        /**
         * The device goes into the arguments bundle, so onCreate reads it back even after the
         * fragment is recreated.
         */
        fun newInstance(device: DeviceEntity): DeviceLocationFragment {
            Log.i("DeviceLocationFragment", "newInstance - old_room: ${device.area?.name ?: ""}")
            val dialogFragment = DeviceLocationFragment()
            val args = Bundle()
            args.putSerializable(DEVICE_DATA, device)
            dialogFragment.arguments = args
            return dialogFragment
        }
    }

    fun setOnConfirmListener(listener: OnConfirmListener?) {
        this.mRemoveDeviceListener = listener
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A transparent window with full width and wrapped height lets the layout draw its own
        // background and outside area.
        dialog?.window?.apply {
            val params = attributes
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back and outside touches do not close the dialog. Only the outsize_layout click, the two
        // buttons, the error path or a MsgOwnerChange event do.
        isCancelable = false
        mDevice =
            arguments?.getSerializable(DEVICE_DATA) as DeviceEntity?
        try {
            // Paired with unregister in onDestroy; any exception during registration is printed
            // and ignored.
            EventBus.getDefault().register(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_change_location, container, false)
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        try {
            EventBus.getDefault().unregister(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<FrameLayout>(R.id.outsize_layout)?.setOnClickListener {
            dismiss()
        }

        // Tapping the new-location label expands or collapses the picker and flips the arrow icon
        // to match.
        requireView().findViewById<AppCompatTextView>(R.id.new_location)?.setOnClickListener {
            // Nothing to toggle while the picker holds an empty list
            val pickerData = requireView().findViewById<WheelPicker>(R.id.main_wheel_center)?.data
            // Only an empty list blocks the toggle; null picker data still toggles.
            if (pickerData != null && pickerData.isEmpty()) {
                return@setOnClickListener
            }
            // A missing or hidden picker is shown with an up arrow; a visible one is hidden with a
            // down arrow.
            if (requireView().findViewById<WheelPicker>(R.id.main_wheel_center) == null ||
                requireView().findViewById<WheelPicker>(R.id.main_wheel_center).isShown.not()
            ) {
                requireView().findViewById<AppCompatTextView>(R.id.new_location)
                    ?.setCompoundDrawablesWithIntrinsicBounds(
                        null, null,
                        resources.getDrawable(R.drawable.ic_keyboard_arrow_up_black_24dp),
                        null
                    )
                requireView().findViewById<WheelPicker>(R.id.main_wheel_center)?.visibility =
                    View.VISIBLE
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.new_location)
                    ?.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        null,
                        resources.getDrawable(R.drawable.ic_keyboard_arrow_down_black_24dp),
                        null
                    )
                requireView().findViewById<WheelPicker>(R.id.main_wheel_center)?.visibility =
                    View.GONE
            }
        }

        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        mAreaViewModel.value?.getAreaRoom(homeToken)
            ?.observe(viewLifecycleOwner, object : Observer<List<AreaEntity?>?> {
                override fun onChanged(deviceModels: List<AreaEntity?>?) {
                    // A non-empty emission replaces mListRoom. An empty or null one re-runs
                    // initRoom with the previous list if there is one; with no rooms at all, the
                    // dialog closes and onError fires.
                    if (deviceModels.isNullOrEmpty().not()) {
                        // The nullable-element list is cast as is; null entries are not filtered
                        // out.
                        mListRoom = deviceModels!! as List<AreaEntity>
                        initRoom()
                    } else {
                        if (mListRoom.isNotEmpty()) {
                            initRoom()
                        } else {
                            dismiss()
                            mRemoveDeviceListener?.onError()
                        }
                    }
                }
            })
        // The dialog is dismissed before the selection check, so Confirm always closes it even
        // when nothing was picked. A room with a null token is reported with an empty string.
        requireView().findViewById<AppCompatButton>(R.id.yes_remove)?.setOnClickListener {
            dismiss()
            if (mPosSelected == -1) return@setOnClickListener
            mRemoveDeviceListener?.onConfirmedChange(mDevice!!, mListRoom[mPosSelected]?.token ?: "")
        }

        requireView().findViewById<AppCompatButton>(R.id.cancel_remove)?.setOnClickListener {
            dismiss()
            if (mRemoveDeviceListener != null) mRemoveDeviceListener?.onCancel()
        }
    }


    /**
     * POSTING runs on the poster's thread, so dismiss is moved to the UI thread; if the fragment
     * has no activity, nothing happens.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(ownerChangeMsg: MsgOwnerChange) {
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                try {
                    Timber.d("TESTER9 dismiss location frag")
                    dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Loads rooms from the area service with the stored access token. A non-empty result is first
     * saved through the ViewModel, then replaces mListRoom and refreshes the UI. Empty results,
     * errors and failures change nothing.
     */
    private fun getListRoom(homeToken: String) {
        val accessToken =
            AppTokenManager.getInstance().getAccessToken(context)
        val mCall =
            ApiUtils.getAreaService()
                .getListRoom(accessToken, homeToken)

        ApiCallListener.callApi(
            activity as Activity?,
            mCall,
            API_NAME_GET_LIST_ROOM,
            object : ApiResponseListener<AreaEntityResponse> {
                override fun success(
                    strApiName: String?,
                    response: AreaEntityResponse?
                ) {
                    if (response != null) {
                        val data: List<AreaEntity>? = response.data
                        if (data != null && data.isNotEmpty()) {
                            handleSyncData(data, homeToken)
                            mListRoom = data
                            initRoom()
                        }
                    }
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

                // After a token refresh for this call's name, the same request runs again with the
                // same home token.
                override fun refreshTokenCompleted(strApiName: String) {
                    if (API_NAME_GET_LIST_ROOM == strApiName) {
                        this@DeviceLocationFragment.getListRoom(homeToken)
                    }
                }
            })
    }

    /**
     * Without a device there is nothing to move, so the dialog closes and onError fires.
     */
    private fun initRoom() {
        if (mDevice != null) {
            handleOldLocation()
            handleListNewLocation()
            return
        }

        dismiss()
        mRemoveDeviceListener?.onError()
    }

    private fun handleOldLocation() {
        // A device with no area shows the home name as its current location.
        if (mDevice?.area == null) {
            val homeName: String? = AppTokenManager.getInstance().getHomeName(requireContext())
            requireView().findViewById<AppCompatEditText>(R.id.old_location)?.setText(homeName)
        } else {
            requireView().findViewById<AppCompatEditText>(R.id.old_location)
                ?.setText(mDevice?.area?.name ?: "")
        }
    }

    private fun handleListNewLocation() {
        if (mListRoom.isEmpty()) {
            Log.i("DeviceLocationFragment", "handleListNewLocation - no room")
            return
        }

        // Example: rooms [Kitchen, Bedroom] give picker data ["Kitchen", "Bedroom"].
        val rooms = mListRoom.map { it.name }.toMutableList()
        Log.i("DeviceLocationFragment", "handleListNewLocation - room: ${rooms.joinToString()}")
        // The listener is set before the data, and the code then calls onItemSelected itself for
        // index 0. This sets the label, mPosSelected and the Confirm state for the first room.
        requireView().findViewById<WheelPicker>(R.id.main_wheel_center)
            ?.setOnItemSelectedListener(this)
        requireView().findViewById<WheelPicker>(R.id.main_wheel_center)?.data = rooms
        this.onItemSelected(
            requireView().findViewById(R.id.main_wheel_center),
            rooms[0],
            0
        )
    }

    private fun handleSyncData(data: List<AreaEntity>, homeToken: String) {
        mAreaViewModel.value?.syncAreaRooms(homeToken, data)
    }

    /**
     * Confirm is enabled only when the shown names differ. Example: old location "Kitchen" and
     * selection "Kitchen" disables it; selecting "Bedroom" enables it. Two rooms with the same
     * name count as the same room here.
     */
    override fun onItemSelected(picker: WheelPicker?, data: Any?, position: Int) {
        mPosSelected = position
        // A null item shows as an empty label.
        val selectedDevice = "${data ?: ""}"
        requireView().findViewById<AppCompatTextView>(R.id.new_location)?.text = selectedDevice
        val oldRoom = requireView().findViewById<AppCompatEditText>(R.id.old_location)?.text?.toString() ?: ""
        requireView().findViewById<AppCompatButton>(R.id.yes_remove)?.isEnabled =
            selectedDevice != oldRoom
    }

    /**
     * onConfirmedChange carries the chosen room's token, or an empty string if it has none.
     * onCancel comes from the Cancel button. onError comes when no device or no rooms are
     * available.
     */
    interface OnConfirmListener {
        fun onConfirmedChange(device: DeviceEntity, areaTokenNew: String)
        fun onCancel()
        fun onError()
    }
}
