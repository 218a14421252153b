/*
 * Shows a dismissible alert banner built from one of two argument sets: a serialized
 * NotificationModel, or a message with a list of device strings, a scene name and an optional
 * title. The factory methods store these values in the arguments bundle, and onViewCreated reads
 * them back to choose the styling and click behaviour. The host's IRemoveAlert is read only when a
 * tap or the timeout fires. A root tap reports the data through onConfirmed, while a tap on the
 * hide area or a six-second timeout calls onRemove. isClicked stops the timeout from calling
 * onRemove a second time after a hide tap.
 */
package com.galrelia.smarthome.ui.dashboard

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.invitation.NotificationModel
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppUtils
import java.lang.ref.WeakReference

class FragmentDisplayAlert : Fragment() {

    companion object {
        private const val NOTI_DATA = "noti_data"
        private const val NOTI_TITLE = "noti_title"
        private const val NOTI_MESSAGE = "message"
        private const val NOTI_EXECUTE_DEVICES = "execute_devices"
        private const val NOTI_SCENE = "scene_name"
        const val TAG_ALERT = "tag_alert"

        fun newInstance(data: NotificationModel): FragmentDisplayAlert {
            val fmt = FragmentDisplayAlert()
            val args = Bundle()
            args.putSerializable(NOTI_DATA, data)
            fmt.arguments = args
            return fmt
        }

        /**
         * Passes a null title, so no title key is stored and the title view stays hidden.
         */
        fun newInstance(
            message: String,
            data: ArrayList<String>,
            smartName: String,
        ): FragmentDisplayAlert {
            return newInstance(message, data, smartName, null)
        }

        fun newInstance(
            message: String,
            data: ArrayList<String>,
            smartName: String,
            title: String?,
        ): FragmentDisplayAlert {
            val fmt = FragmentDisplayAlert()
            val args = Bundle()
            args.putString(NOTI_MESSAGE, message)
            args.putStringArrayList(NOTI_EXECUTE_DEVICES, data)
            args.putString(NOTI_SCENE, smartName)
            // A null or empty title is left out of the bundle, so onViewCreated sees title as null
            // and skips the title view.
            if (!title.isNullOrEmpty()) {
                args.putString(NOTI_TITLE, title)
            }
            fmt.arguments = args
            return fmt
        }

    }

    /**
     * The click and timeout lambdas read this field when they run, so the listener can be set or
     * replaced after the view exists.
     */
    private var mListener: IRemoveAlert? = null
    /**
     * Only the hide tap sets this. A root tap does not, so the timeout still calls onRemove after
     * onConfirmed.
     */
    private var isClicked = false

    fun setRemoveListener(listener: IRemoveAlert?) {
        mListener = listener
    }


    /**
     * The list variant of onConfirmed has an empty default body, so implementers of the model path
     * need not override it.
     */
    interface IRemoveAlert {
        fun onRemove()
        fun onConfirmed(model: NotificationModel)
        fun onConfirmed(failedDevices: ArrayList<String>) {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_alert, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each local stays null when its key is absent from the arguments.
        var msg: String? = null
        var noti: NotificationModel? = null
        var failedDevices: ArrayList<String>? = null
        var smartName: String? = null
        var title: String? = null
        if (arguments != null) {
            if (requireArguments().containsKey(NOTI_DATA)) {
                noti = requireArguments().getSerializable(NOTI_DATA) as NotificationModel
            }
            if (requireArguments().containsKey(NOTI_MESSAGE)) {
                msg = requireArguments().getString(NOTI_MESSAGE)
            }
            if (requireArguments().containsKey(NOTI_EXECUTE_DEVICES)) {
                failedDevices = requireArguments().getStringArrayList(NOTI_EXECUTE_DEVICES)
            }
            if (requireArguments().containsKey(NOTI_SCENE)) {
                smartName = requireArguments().getString(NOTI_SCENE)
            }

            if (requireArguments().containsKey(NOTI_TITLE)) {
                title = requireArguments().getString(NOTI_TITLE)
            }
        }

        // There are three cases. If a model is given, the root reports it. Otherwise, a non-empty
        // list makes the root report the list. Otherwise only the message, the hide tap and the
        // timeout apply, so an empty list from the message factory gives a banner with no root
        // click listener.
        if (noti != null) {
            requireContext().apply {
                // The text comes from the model, replacing any message read from the arguments.
                msg = DeviceUtils.getMessageNotifyAuto(this, noti)
                requireView().findViewById<ConstraintLayout>(R.id.root)?.apply {
                    setOnClickListener {
                        hideKeyboardWithTryCatch()
                        mListener?.onConfirmed(noti)
                    }
                }
            }
        } else if (!failedDevices.isNullOrEmpty()) {
            // In the list case the hide button is removed, and the toast icon is shown instead.
            requireView().findViewById<AppCompatButton>(R.id.btn_hide)?.visibility = View.GONE

            requireView().findViewById<AppCompatImageView>(R.id.img_toast)?.visibility = View.VISIBLE

            // A non-empty scene name selects the success background and icon. An empty one keeps
            // the default styling and only shows the title if one was given.
            if (!smartName.isNullOrEmpty()) {// success
                requireView().findViewById<RelativeLayout>(R.id.fragment_alert)
                    ?.setBackgroundResource(R.drawable.success_shape)

                requireView().findViewById<AppCompatImageView>(R.id.img_toast)
                    ?.setImageResource(R.drawable.ic_toast_success)
            } else {
                // error
                if (!title.isNullOrEmpty()) {
                    requireView().findViewById<TextView>(R.id.txt_title)?.visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.txt_title)?.text = title
                }
            }
            requireView().findViewById<ConstraintLayout>(R.id.root)?.apply {
                setOnClickListener {
                    hideKeyboardWithTryCatch()
                    mListener?.onConfirmed(failedDevices)
                }
            }
        }

        // If msg is null, setText treats it as empty text.
        requireView().findViewById<TextView>(R.id.txt_message)?.text = msg
        requireView().findViewById<FrameLayout>(R.id.fl_hide)?.setOnClickListener {
            hideKeyboardWithTryCatch()

            isClicked = true
            mListener?.onRemove()
        }

        // The Handler is bound to the looper of the thread calling onViewCreated, which is the
        // main thread. After 6000 ms it calls onRemove unless the hide area was tapped first.
        Handler().postDelayed({
            if (!isClicked) {
                mListener?.onRemove()
            }
        }, 6000)

    }

    /**
     * Swallows exceptions such as requireActivity throwing when the fragment is not attached, so a
     * tap never crashes the app.
     */
    private fun hideKeyboardWithTryCatch() {
        try {
            AppUtils.hideSoftKeyboard(requireActivity())
        } catch (e: Exception) {
            // try catch silently
        }
    }

    override fun onDetach() {
        super.onDetach()
    }

}
