/*
 * Shows a tappable toast-style banner for one serialized NotificationModel, styling it by the
 * notification type and dismissing it on its own. A tap sets isClicked and calls onClicked.
 * Otherwise, after six seconds, a delayed callback calls onRemoved. The pending callback is
 * cleared in onDetach and the listener is dropped in onDestroy, so nothing reaches the host after
 * teardown.
 */
package com.galrelia.smarthome.ui.dashboard

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.invitation.NotificationModel
import com.galrelia.smarthome.utils.LogUtils

class FragmentNotifyAlert : Fragment() {

    companion object {
        private const val NOTI_DATA = "noti_data"
        fun newInstance(data: NotificationModel): FragmentNotifyAlert {
            val fmt = FragmentNotifyAlert()
            val args = Bundle()
            args.putSerializable(NOTI_DATA, data)
            fmt.arguments = args
            return fmt
        }
    }

    private var mListener: IOnNotifyClickListener? = null

    fun setOnNotifyClickListener(listener: IOnNotifyClickListener?) {
        mListener = listener
    }

    interface IOnNotifyClickListener {
        fun onClicked()
        fun onRemoved()
    }

    private var handle: Handler? = null
    private var isClicked = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_notify_alert, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val noti = arguments?.getSerializable(NOTI_DATA) as NotificationModel
        // When the model has no message, a default warning string is shown.
        val msg = noti?.message ?: getString(R.string.msg_warning_default)
        requireView().findViewById<TextView>(R.id.txt_toast)?.text = msg

        // A missing type becomes an empty string, which matches no branch and keeps the layout's
        // default look.
        val type = noti?.type ?: ""
        val numberOfOta = noti?.numberForcedOta ?: 0
        // Only these five types get the error background and disconnect icon; any other type keeps
        // the default styling.
        when (type) {
            "LowPower", "AlarmThreshold", "CAMERA_DETECTOR", "DeviceOffline", "Tamper" -> {
                requireView().findViewById<RelativeLayout>(R.id.root)
                    ?.setBackgroundResource(R.drawable.error_shape)
                requireView().findViewById<ImageView>(R.id.img_toast)
                    ?.setImageResource(R.drawable.ic_toast_disconnect)
            }
        }


        //Trường hợp bật firmware wif ko dùng dây
        if (type == "FORCED_OTA" && numberOfOta > 0) {
            // The background changes only when FORCED_OTA has a count above zero, and the icon
            // stays at its default. With a count of 0 the banner keeps the default look.
            requireView().findViewById<RelativeLayout>(R.id.root)
                ?.setBackgroundResource(R.drawable.error_shape)
        }


        requireView().findViewById<RelativeLayout>(R.id.root)?.setOnClickListener {
            isClicked = true
            mListener?.onClicked()
        }

        // The handler is kept in a field so that onDetach can remove the pending dismissal.
        this.handle = Handler()
        this.handle?.postDelayed({
            if (!isClicked) {
                mListener?.onRemoved()
            }
        }, 6000)


    }

    override fun onDetach() {
        super.onDetach()
        // A null token removes every pending callback and message on this handler, including the
        // six-second dismissal.
        handle?.removeCallbacksAndMessages(null)
        handle = null
    }

    override fun onDestroy() {
        // Clearing the listener means any callback still running afterward reaches no host.
        mListener = null
        super.onDestroy()
        LogUtils.e("onDestroy ===============================")

    }

}
