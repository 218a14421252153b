package com.galrelia.smarthome.ui.device.plan.countdown

import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.utils.TimeConvertUtils
import com.galrelia.smarthome.utils.view.progress.circle.CircleProgressBarView
import com.galrelia.smarthome.utils.view.progress.circle.CircleProgressBarView.ProgressCountDownListener
import com.galrelia.smarthome.utils.view.progress.circle.CircleProgressBarView.STATE
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Relays CircleProgressBarView countdown events to the fragment. Each event is dropped while the
 * fragment is not added.
 */
internal class InitProgressCountDownListener(
    private val countdown: CountdownFragment
) : ProgressCountDownListener {

    /**
     * Sự kiện thay đổi trạng thái bắt đầu đếm ngược
     * */
    override fun onProgressStateChange(status: STATE) {
        // Nếu view đang không attach với activity thì ko xử lý
        if (!countdown.isAdded) return

        // Trạng thái bắt đầu chạy đồng hồ đếm ngược
        if (status === STATE.START) {
            // Nếu đang đếm lùi thời gian ít hơn 1 phút
            if (countdown.currentSecond <= 60)
                // The limit is inclusive: at 60 seconds the pause button is gray, at 61 it is
                // normal.
                countdown.showGrayPauseButton()
            else countdown.showPauseButton()
        }

        // Trạng thái kết thúc đếm ngược
        if (status === STATE.STOP) {
            // Ẩn đồng hồ đếm ngược
            countdown.resetAllView()

            // Đặt value block lần click cuối
            if (SystemClock.elapsedRealtime() - countdown.LAST_CLICK_BLOCK < 300) return@onProgressStateChange
            // Views are already reset at this point. A STOP arriving within 300 ms of the previous
            // one returns here, so a burst schedules only one delayed API refresh.
            countdown.LAST_CLICK_BLOCK = SystemClock.elapsedRealtime()

            // Delay 1s rồi mới gọi API để lấy lại trạng thái của thiết bị
             countdown.launch {
                withContext(Dispatchers.IO) {
                    // Blocks an IO thread for 1 s. The fragment can detach meanwhile, so isAdded
                    // is checked again before the main-thread API call.
                    Thread.sleep(1000)

                    if (countdown.isAdded) {
                        withContext(Dispatchers.Main) {
                            // Gọi API
                            countdown.getCountDownConfigFromAPI(
                                false,
                                false,
                                false
                            )
                        }
                    }
                }
            }

            // Returning here keeps a STOP from also reaching the PAUSE branch.
            return@onProgressStateChange
        }

        // Trạng thái dừng đếm ngược khi bấm nút tạm dừng
        if (status === STATE.PAUSE) {
            countdown.showResumeButton()
        }
    }

    /**
     * Sự kiện để cập nhật lại số giây đếm lùi của countdown
     * */
    override fun onProgressCountDown(second: Int) {
        // Nếu view đang không attach với activity thì ko xử lý
        if (!countdown.isAdded) return

        // Gán giá trị giây đếm lùi vào biến
        countdown.currentSecond = second

        // Lấy view đồng hồ đếm ngược
        val progressCountDown = countdown.view!!.findViewById<CircleProgressBarView>(R.id.progress_bar)
        // If the progress view is not found, the null type falls through to the processing text.
        if (progressCountDown?.getType() == CircleProgressBarView.TYPE.PROCESS) {
            // Cập nhật thời gian đếm ngược với TYPE là PROCESS
            countdown.view!!.findViewById<TextView?>(R.id.txt_time_countdown)
                ?.setText(TimeConvertUtils.convertSecondToTimeString(second))
        } else {
            // Cập nhật thời gian đếm ngược với TYPE là LOADING
            countdown.view!!.findViewById<TextView?>(R.id.txt_time_countdown)
                ?.setText(countdown.requireActivity().resources.getString(R.string.processing))
        }

        // Đổi trạng thái nút Pause thành disable nếu như đếm lùi thời gian ít hơn 1 phút
        val button = countdown.view!!.findViewById<Button>(R.id.btn_pause)
        // This only ever switches to gray. A second above 60 never restores the normal button
        // here.
        if (button != null && button.getVisibility() == View.VISIBLE) {
            if (second <= 60) {
                countdown.showGrayPauseButton()
            }
        }
    }

    /**
     * Sự kiện khi nhận được phản hồi từ server sau lúc LOADING
     * */
    override fun onLoadingResponse() {
        // Nếu view đang không attach với activity thì ko xử lý
        if (!countdown.isAdded) return

        // Gọi callback restart MQTT sau khi đã lắng nghe
        countdown.callRestartMQTT()

        // Gọi API
        countdown.getCountDownConfigFromAPI(
            true,
            !countdown.haveCountDownConfig
        )
    }

    /**
     * Sự kiện khi LOADING quá thời gian mà vẫn không có phản hồi từ server
     * */
    override fun onLoadingTimeout() {
        // Nếu view đang không attach với activity thì ko xử lý
        if (!countdown.isAdded) return

        // Hiển thị thông báo lỗi không lắng nghe được trạng thái của thiết bị
        countdown.showErrorMessage(
            countdown.getContext(),
            countdown.getString(R.string.cannot_listener_status_of_device)
        )

        // Ẩn View Count Down
        countdown.resetAllView()

        // Reset trạng thái khóa việc bấm vào nút khi không có phản hồi
        countdown.resetBlockingButton()
    }
}
