/*
 * Shows queued notifications one at a time in a dialog that cannot be cancelled, with the newest
 * item on screen after each push and older items revealed as the user answers. Callers push items
 * through nextNotification, which stamps each with elapsedRealtime, evicts the oldest once more
 * than 30 are held, and appends the new one. Button taps pass the tail item to the callbacks
 * registered with positiveButtonClick or negativeButtonClick. shouldDismissDialog then drops
 * entries older than 10 seconds and either closes the dialog or removes the tail and shows the
 * entry before it. The queue is cleared by dismissDialog and onDetach, so callbacks should be
 * registered before the user can tap.
 */
package com.galrelia.smarthome.ui.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.invitation.NotificationModel
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.LogUtils
import java.util.LinkedList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NotificationDialogTrigger : DialogFragment(), View.OnClickListener {
    /**
     * Ordered oldest first and newest last: the tail is read as the current item and the head is
     * the entry evicted when the queue is full.
     */
    internal val mapNotification: LinkedList<NotificationModel> by lazy { LinkedList() }
    /**
     * Eviction starts only when the size exceeds this value, so the queue settles at 31 entries:
     * at 31, one entry is removed before each add.
     */
    private val MAX_SAVE_NOTIFICATION_CONTENT = 30
    /**
     * Milliseconds, compared against elapsedRealtime differences, so changes to the wall clock do
     * not affect expiry.
     */
    private val TIMEOUT_NOTIFICATION_CONTENT = 10 * 1000

    /**
     * These default no-op lambdas mean a tap with no registered callback still advances or
     * dismisses the dialog.
     */
    private var positiveClick: ((NotificationModel?) -> Unit) = {}
    private var negativeClick: ((NotificationModel?) -> Unit) = {}
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_choose_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // ChooseDialog's layout: this dialog shows its own title, message and two buttons in place of that one's.
        for (id in intArrayOf(R.id.title, R.id.msg, R.id.cancel_button, R.id.ok_button)) view.findViewById<View>(id).visibility = View.GONE
        for (id in intArrayOf(R.id.title_remove_dialog, R.id.msg_remove, R.id.cancel_remove, R.id.yes_remove)) view.findViewById<View>(id).visibility = View.VISIBLE
        requireView().findViewById<AppCompatButton>(R.id.yes_remove)?.setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.cancel_remove)?.setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.title_remove_dialog)?.text =
            getString(R.string.notification)
        requireView().findViewById<TextView>(R.id.msg_remove)?.text = ""
        // Shows the newest queued item if notifications were pushed before the view existed;
        // otherwise the message stays blank.
        val notificationData = getCurrentNotificationData()
        notificationData?.let {
            displayNotificationContent(it)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Back press and outside touches are ignored, so the dialog closes only through the
        // buttons or dismissDialog.
        isCancelable = false
        // Clears the default window background and stretches the dialog to full width, with its
        // height wrapping the content.
        dialog!!.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Drops pending items so that a later attach does not show stale notifications.
        mapNotification.clear()
    }

    override fun onClick(p0: View?) {
        when (p0?.id) {
            R.id.yes_remove -> {
                // The callback receives the tail item before shouldDismissDialog changes the
                // queue, or null if the queue is already empty.
                positiveClick.invoke(getCurrentNotificationData())
            }

            R.id.cancel_remove -> {
                negativeClick.invoke(getCurrentNotificationData())
            }
        }
        // Runs after any click, including ids other than the two buttons.
        shouldDismissDialog()
    }




    /**
     * The title falls back from homeName to title when homeName is null or empty, and DeviceUtils
     * builds the message from the whole model. Needs the view, which is why callers check isAdded.
     */
    internal fun displayNotificationContent(data: NotificationModel) {
        LogUtils.s("Notify item: ${data.message}, Time: ${data.timeReceive}, Count: ${mapNotification.size}")
        requireView().findViewById<TextView>(R.id.title_remove_dialog)?.text =
            if (data.homeName.isNullOrEmpty()) {
                data.title
            } else {
                data.homeName
            }

        requireView().findViewById<TextView>(R.id.msg_remove)?.text =
            DeviceUtils.getMessageNotifyAuto(requireContext(), data)
    }

    private fun shouldDismissDialog() {
        // A detached fragment has no view to update, so the queue is left untouched.
        if (!isAdded) return

        // This snapshot is taken before expired items are removed, and the index lookups below
        // read the snapshot rather than the filtered queue.
        val listNotificationTemp = mapNotification.toList()
        for (item in listNotificationTemp) {
            if (isContentExpired(item)) {
                mapNotification.remove(item)
            }
        }

        // Three outcomes: nothing left closes the dialog, one entry left is consumed and closes
        // it, and more entries step back by one.
        if (mapNotification.isEmpty()) {
            dismissDialog()
        } else {
            if (mapNotification.size == 1) {
                mapNotification.removeFirst()
                dismissDialog()
            } else {
                // Example: at 13 s with snapshot [A at 0 s, B at 5 s, C at 12 s], A expires and
                // the queue becomes [B, C]; C is then removed and B is shown as the new tail.
                val notificationNew = listNotificationTemp[listNotificationTemp.size - 1]
                val notificationSecondLast = listNotificationTemp[listNotificationTemp.size - 2]
                mapNotification.remove(notificationNew)
                displayNotificationContent(notificationSecondLast)
            }
        }
    }

    /**
     * The newest item is the tail; returns null on an empty queue, which onViewCreated and onClick
     * both handle.
     */
    private fun getCurrentNotificationData(): NotificationModel? {
        return if (mapNotification.isNotEmpty()) {
            val listNotificationTemp = mapNotification.toList()
            listNotificationTemp[listNotificationTemp.size - 1]
        } else {
            null
        }
    }

    /**
     * The comparison is strictly greater than 10000 ms, so an item exactly 10 s old still counts
     * as live.
     */
    private fun isContentExpired(data: NotificationModel): Boolean {
        /**
         * Nếu tổng thời gian can thiệp lâu hơn 10s thì sẽ coi như toàn bộ các content notification trước đó đã hết hạn
         */
        return SystemClock.elapsedRealtime() - data.timeReceive > TIMEOUT_NOTIFICATION_CONTENT
    }

    internal fun isMaxSaveNotification(): Boolean {
        return mapNotification.size > MAX_SAVE_NOTIFICATION_CONTENT
    }

    /**
     * Returns the head, which is the oldest entry and the one nextNotification evicts when the
     * queue is over capacity.
     */
    internal fun getLastNotificationData(): NotificationModel? {
        return if (mapNotification.isNotEmpty()) {
            mapNotification.toList()[0]
        } else {
            null
        }
    }

    fun nextNotification(data: NotificationModel) {
        // All queue changes run on the main dispatcher, so pushes from any thread are ordered with
        // click handling; the inner withContext stays on Main.
        GlobalScope.launch(Dispatchers.Main) {
            // Overwrites any timestamp the caller set, so expiry is measured from the moment the
            // item was queued.
            data.timeReceive = SystemClock.elapsedRealtime()
            if (isMaxSaveNotification()) {
                val temp = getLastNotificationData()
                temp?.let {
                    mapNotification.remove(it)
                }
            }
            mapNotification.add(data)
            withContext(Dispatchers.Main) {
                // Items pushed while the fragment is not added are still queued and appear when
                // onViewCreated shows the tail.
                if (isAdded) {
                    displayNotificationContent(data)
                }
            }
        }
    }

    fun dismissDialog() {
        // Clearing before dismiss leaves the queue empty even if dismiss throws; any exception is
        // discarded.
        try {
            mapNotification.clear()
            dismiss()
        } catch (e: Exception) {

        }
    }

    /**
     * Replaces any previous callback, so only one listener per button is kept.
     */
    fun positiveButtonClick(contentFunction: (NotificationModel?) -> Unit) {
        positiveClick = contentFunction
    }


    fun negativeButtonClick(contentFunction: (NotificationModel?) -> Unit) {
        negativeClick = contentFunction
    }
}
