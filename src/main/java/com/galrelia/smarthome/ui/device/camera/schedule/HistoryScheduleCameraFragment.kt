/*
 * Shows a camera's alert schedules in a list and keeps it in step with the cloud. loadSchedules
 * fetches them by device token, converts each one to HistoryScheduleCameraEntity and replaces the
 * adapter contents. Add, a row tap and the Edit option all go through openSchedule to
 * AddScheduleNotificationCameraFragment. Delete sends a delete request and then reloads. An
 * EventBackFromScreenAddSchedule event also reloads. The device comes from the argument bundle set
 * by newInstance and is read in onViewCreated before the first call uses its token.
 */
package com.galrelia.smarthome.ui.device.camera.schedule

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseCameraFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.historyschedulecamera.HistoryScheduleCameraResponse
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.TimeConvertUtils
import com.galrelia.smarthome.utils.view.setSafeOnClickListener
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The alert schedules of a camera. The list comes from the cloud; Add, a tap on a row or the Edit
 * option open AddScheduleNotificationCameraFragment, the Delete option removes the schedule, and
 * the list is loaded again whenever the add screen closes.
 */
class HistoryScheduleCameraFragment : BaseCameraFragment<HistoryScheduleCameraViewModel>(),
    HistoryScheduleCameraAdapter.OnCallback {
    private var mDevice: DeviceEntity? = null
    private var mAdapter: HistoryScheduleCameraAdapter? = null

    override fun getLayoutId() = R.layout.fragment_history_schedule_camera

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing argument leaves mDevice null, so the calls below pass a null token and the
        // delete request an empty one.
        mDevice = arguments?.getSerializable(ARGUMENT_DEVICE) as DeviceEntity?
        mAdapter = HistoryScheduleCameraAdapter(requireContext()).also { it.setCallback(this) }
        view.findViewById<RecyclerView>(R.id.history_schedule_camera_frag_rv).adapter = mAdapter
        view.findViewById<View>(R.id.history_schedule_camera_frag_tv_add).setSafeOnClickListener {
            openSchedule(null)
        }
        loadSchedules()
    }

    private fun loadSchedules() {
        val call = ApiUtils.getDeviceService().getScheduleCamera(
            AppTokenManager.getInstance().getAccessToken(context), mDevice?.deviceToken
        )
        // Every callback dismisses the dialog before its isAdded check, so the dialog closes even
        // after the fragment is detached.
        showProcessDialog()
        ApiCallListener.callApi(activity, call, "getScheduleCamera",
            object : ApiResponseListener<HistoryScheduleCameraResponse> {
                override fun success(apiName: String?, response: HistoryScheduleCameraResponse?) {
                    dismissProcessDialog()
                    if (!isAdded) return
                    val converter = HistoryScheduleCameraDataToHistoryScheduleCamera()
                    // A null response or null data gives an empty list, which shows the empty
                    // label.
                    val schedules = response?.data?.map { converter.connverter(it) } ?: emptyList()
                    // Clearing first makes each load replace the rows instead of appending, so
                    // repeated loads after edits or deletes do not duplicate schedules.
                    mAdapter?.clearAllData()
                    mAdapter?.addItems(schedules.toMutableList())
                    requireView().findViewById<View>(R.id.history_schedule_camera_frag_tv_empty).visibility =
                        if (schedules.isEmpty()) View.VISIBLE else View.GONE
                }

                override fun failure(apiName: String?, message: String?) {
                    dismissProcessDialog()
                    // A null message is shown as an empty string.
                    if (isAdded) showError(message ?: "")
                }

                override fun error(apiName: String?, error: String?) {
                    dismissProcessDialog()
                    if (isAdded) showError(error ?: "")
                }
            })
    }

    /** Opens the add screen, for a new schedule when data is null or else to edit data. */
    private fun openSchedule(data: HistoryScheduleCameraEntity?) {
        val config = data?.config
        // Both times go through convertFromUTCToGMT with the "HH:mm" pattern, and a new schedule
        // starts from "00:00" for each.
        val timeStart = TimeConvertUtils.convertFromUTCToGMT(config?.timerStart ?: "00:00", "HH:mm")
        val timeEnd = TimeConvertUtils.convertFromUTCToGMT(config?.timerEnd ?: "00:00", "HH:mm")
        // For a new schedule it passes id 0, enabled true, empty days and an edit flag of false.
        // An id that is not a number also becomes 0. The screen goes into the container that holds
        // this fragment's view.
        FragmentUtils.addFragment(
            fragmentManager,
            AddScheduleNotificationCameraFragment.newInstance(
                mDevice, config?.id?.toIntOrNull() ?: 0, config?.value ?: true,
                timeStart, timeEnd, config?.days ?: "", data != null
            ),
            (requireView().parent as ViewGroup).id, true
        )
    }

    private fun deleteSchedule(data: HistoryScheduleCameraEntity) {
        // deviceToken and parentThingToken both carry the device's own token, and the schedule is
        // identified only by the id nested in commandValues.value.schcam.
        val request = RequestDeleteScheduleCamera()
        request.deviceToken = mDevice?.deviceToken ?: ""
        request.parentThingToken = mDevice?.deviceToken ?: ""
        request.commandValues = RequestDeleteScheduleCamera.CommandValues().apply {
            value = RequestDeleteScheduleCamera.CommandValues.Value().apply {
                schcam = RequestDeleteScheduleCamera.CommandValues.Value.Schcam().apply {
                    // An id that does not parse as an Int is sent as 0.
                    id = data.config?.id?.toIntOrNull() ?: 0
                }
            }
        }
        val call = ApiUtils.getDeviceService().deleteScheduleCamera(
            AppTokenManager.getInstance().getAccessToken(context), mDevice?.deviceToken, request
        )
        ApiCallListener.callApi(activity, call, "deleteScheduleCamera",
            object : ApiResponseListener<BaseResponse<String>> {
                override fun success(apiName: String?, response: BaseResponse<String>?) {
                    // Success fetches the whole list again rather than removing the row locally.
                    // This is the only spinner shown for a delete, since the delete call itself
                    // shows none.
                    if (isAdded) loadSchedules()
                }

                override fun failure(apiName: String?, message: String?) {
                    if (isAdded) showError(message ?: "")
                }

                override fun error(apiName: String?, error: String?) {
                    if (isAdded) showError(error ?: "")
                }
            })
    }

    override fun onShowEditSchedule(position: Int) {
        // A position outside the current items is ignored.
        mAdapter?.items?.getOrNull(position)?.let { openSchedule(it) }
    }

    override fun onShowOption(data: HistoryScheduleCameraEntity) {
        val options = OptionScheduleCameraBottomSheet()
        options.setCallback(object : OptionScheduleCameraBottomSheet.OnCallback {
            // Both options act on the row's entity captured here, not on a position looked up
            // later.
            override fun onEditSchedule() = openSchedule(data)
            override fun onDeleteSchedule() = deleteSchedule(data)
        })
        options.show(childFragmentManager, "OptionScheduleCameraBottomSheet")
    }

    /**
     * Delivered on the main thread, so the reload and its dialog start there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EventBackFromScreenAddSchedule) {
        if (isAdded) loadSchedules()
    }

    companion object {
        private const val ARGUMENT_DEVICE = "ARGUMENT_DEVICE"

        /**
         * Stores the device as a Serializable argument, which onViewCreated reads back under the
         * same key.
         */
        fun newInstance(device: DeviceEntity?) = HistoryScheduleCameraFragment().apply {
            arguments = Bundle().apply { putSerializable(ARGUMENT_DEVICE, device) }
        }
    }
}
