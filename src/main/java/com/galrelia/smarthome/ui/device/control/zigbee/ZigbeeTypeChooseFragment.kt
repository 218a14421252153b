/*
 * Shows a dialog listing infrared device types and returns the one the user picks through
 * TypeChooseSelection. When the view is created, the dialog wires its buttons, attaches a
 * DeviceTypeChooseAdapter, slides its panel up from below and observes the view model's
 * device-type list. A non-empty list is copied and shown after a short delay, and the name passed
 * to newInstance is preselected. A null or empty list instead starts a network fetch whose result
 * goes to the view model. Confirming without a selection shows an alert; otherwise the listener
 * gets the item and the dialog closes.
 */
package com.galrelia.smarthome.ui.device.control.zigbee

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType
import com.galrelia.smarthome.service.model.device.infrared.InfraredTypeResponse
import com.galrelia.smarthome.service.vm.InfraredViewModel
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils

class ZigbeeTypeChooseFragment : DialogFragment(), View.OnClickListener {
    /**
     * Created in onCreate and nulled in onDestroy, so posted work is skipped once it is gone.
     */
    private var mHandler: Handler? = null
    private var mListDevice: List<InfraredDeviceType>? = null
    private var mAdapter: DeviceTypeChooseAdapter? = null
    private lateinit var mInfraredViewModel: InfraredViewModel
    /**
     * Name or code to preselect; an empty value means no preselection.
     */
    private var mTypeName: String? = null

    private var mTypeChooseSelection: TypeChooseSelection? = null
    fun setTypeChooseSelection(mTypeChooseSelection: TypeChooseSelection) {
        this.mTypeChooseSelection = mTypeChooseSelection
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Color 0 makes the window background transparent. The window fills the screen width but
        // takes only the height of its content.
        val window = dialog?.window!!
        window.attributes
        window.setBackgroundDrawable(ColorDrawable(0))
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mHandler = Handler();
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_switch_type_choose, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<FrameLayout>(R.id.outsize_layout)?.setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btn_cancel)?.setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btn_confirm)?.setOnClickListener(this)

        val layoutRegistration = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_type)?.layoutManager = layoutRegistration
        mAdapter = DeviceTypeChooseAdapter(requireContext());
        requireView().findViewById<RecyclerView>(R.id.list_type)?.adapter = mAdapter
        // Runs before the list data arrives, so the panel slides in while it is still empty.
        showPopupAnim()
        arguments?.let {
            mTypeName = it.getString(TYPE_NAME, "")
        }
        mInfraredViewModel = ViewModelProvider(this)[InfraredViewModel::class.java]
        // Each null or empty emission starts another API call. A non-empty list is copied so later
        // changes to the emitted list do not reach the adapter.
        mInfraredViewModel.getListDeviceType().observe(viewLifecycleOwner) { it ->
            if (it != null && !it.isEmpty()) {
                mListDevice = ArrayList<InfraredDeviceType>(it)
                displayData()
            } else {
                initDeviceType()
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        if (mHandler != null) {
            mHandler!!.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    /**
     * Sends the stored access token with the request. A non-empty response is handed to
     * syncDeviceType. This method never fills the adapter; the list is shown only when the
     * observer above runs displayData. Error and failure callbacks do nothing, so the list stays
     * empty.
     */
    private fun initDeviceType() {
        val token = AppTokenManager.getInstance().getAccessToken(context)
        val call = ApiUtils.getResourceService().getListType(token)
        ApiCallListener.callApi(
            activity,
            call,
            "GetListType",
            object : ApiResponseListener<InfraredTypeResponse?> {
                override fun success(strApiName: String, response: InfraredTypeResponse?) {
                    if (response != null && response.data != null) {
                        mListDevice = response.data
                        if (mListDevice != null && mListDevice!!.size > 0) {
                            mInfraredViewModel.syncDeviceType(mListDevice)
                        }
                    }
                }

                override fun error(strApiName: String, error: String) {}
                override fun failure(strApiName: String, message: String) {}
            })
    }

    private fun displayData() {
        if (mHandler != null) {
            // setDatas must come before setSelected(name), since the name lookup searches the
            // adapter's current data. onDestroy clears this 500 ms task if the dialog closes
            // first.
            mHandler!!.postDelayed({
                if (mAdapter != null) {
                    mAdapter!!.setDatas(mListDevice!!);
                }
                if (mTypeName != null && !TextUtils.isEmpty(mTypeName)
                    && mAdapter != null
                ) {
                    mAdapter!!.setSelected(mTypeName!!);
                }
            }, 500);
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.outsize_layout || v.id == R.id.btn_cancel) {
            dismiss()
        } else if (v.id == R.id.btn_confirm) {
            // A null or -1 position means nothing is selected. -1 shows an alert and leaves the
            // dialog open so the user can still choose.
            val integer = if (mAdapter != null) mAdapter!!.selectedPos else null;
            if (integer != null && integer == -1) {
                AppUtils.showAlertMsg(
                    context,
                    getString(R.string.notification),
                    getString(R.string.msg_select_icon)
                )
                return;
            }
            var type: InfraredDeviceType? = null
            if (mAdapter != null) {
                type = mAdapter!!.getItem(integer!!)
            }
            // The listener is optional, and the dialog closes either way once a type is chosen.
            if (mTypeChooseSelection != null) {
                mTypeChooseSelection!!.onTypeSelected(type!!)
            }
            dismiss()
        }
    }

    private fun showPopupAnim() {
        // The panel starts one full own height below its place (Y from 1 to 0 relative to itself)
        // and slides up over 400 ms.
        val animation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f
        )
        animation.duration = 400
        animation.interpolator = AccelerateDecelerateInterpolator()
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                // The hardware layer is needed only while the animation runs. It is dropped here
                // so the finished panel renders normally.
                val animatedContainer = requireView().findViewById<LinearLayout>(R.id.bottom_layout)
                animatedContainer?.setLayerType(View.LAYER_TYPE_NONE, null)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        val animatedContainer = requireView().findViewById<LinearLayout>(R.id.bottom_layout)
        animatedContainer?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        requireView().findViewById<LinearLayout>(R.id.bottom_layout)?.startAnimation(animation)
    }

    interface TypeChooseSelection {
        fun onTypeSelected(item: InfraredDeviceType)
    }

    companion object {
        private const val TYPE_NAME = " type_name"
        /**
         * Bundle.getString with a default returns "" for a stored null, so a null name leads to no
         * preselection.
         */
        fun newInstance(name: String?): ZigbeeTypeChooseFragment {
            val fragment = ZigbeeTypeChooseFragment()
            val args = Bundle()
            args.putString(TYPE_NAME, name)
            fragment.arguments = args
            return fragment
        }
    }
}
