package com.galrelia.smarthome.ui.automation

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galrelia.smarthome.R
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PermissionUtil

/**
 * Lists warning contact numbers. A call needs CALL_PHONE granted first; a message opens the SMS
 * app without any permission.
 */
class ContactWarningDialog : DialogFragment(),
    ContactWarningAdapter.ItemCheckChangeListener, PermissionUtil.PermissionResult {

    private var mContactAdapter: ContactWarningAdapter? = null
    private var mContactPhones: MutableList<String>? = null
    private var mPhone: String = ""

    /**
     * Called to have the fragment instantiate its user interface view.
     * This is optional, and non-graphical fragments can return null (which
     * is the default implementation).  This will be called between
     * [.onCreate] and [.onActivityCreated].
     *
     *
     * If you return a View from here, you will later be called in
     * [.onDestroyView] when the view is being released.
     *
     * @param inflater The LayoutInflater object that can be used to inflate
     * any views in the fragment,
     * @param container If non-null, this is the parent view that the fragment's
     * UI should be attached to.  The fragment should not add the view itself,
     * but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     * from a previous saved state as given here.
     *
     * @return Return the View for the fragment's UI, or null.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_contact_warning, container, false)
    }

    /**
     * Called immediately after [onCreateView]
     * has returned, but before any saved state has been restored in to the view.
     * This gives subclasses a chance to initialize themselves once
     * they know their view hierarchy has been completely created.  The fragment's
     * view hierarchy is not however attached to its parent at this point.
     * @param view The View returned by [onCreateView].
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     * from a previous saved state as given here.
     *
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Consuming every touch on the root view keeps taps from reaching whatever lies behind the
        // dialog.
        view.setOnTouchListener { _, _ ->
            true
        }
        if (arguments != null) {
            val args = requireArguments()
            // Create the dialog through newInstance. Without arguments mContactPhones stays null
            // and the non-null assertion below throws.
            mContactPhones = args.getSerializable(KEY_PHONE_NUMBER) as ArrayList<String>
        }
        view.setOnTouchListener { _, _ ->
            true
        }
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)
            ?.setOnClickListener {
                dismiss()
            }

        requireView().findViewById<AppCompatButton>(R.id.closeBtn)?.setOnClickListener {
            dismiss()
        }
        mContactAdapter = ContactWarningAdapter(requireContext())
        mContactAdapter?.setItemCheckChangeListener(this)
        val linearLayoutManager = LinearLayoutManager(context,  RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.rcvContact)?.layoutManager = linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.rcvContact)?.adapter = mContactAdapter
        // addAll keeps this list instance rather than a copy, so the adapter and this dialog share
        // it.
        mContactAdapter?.addAll(mContactPhones!!)

        // The choice between list and no-data layout depends on the full list, so a search with no
        // matches never shows the no-data layout.
        displayContactWarning()
    }

    /**
     * Start ask permission
     */
    private fun askPermission() {
        val permissionUtil = PermissionUtil(this)
        permissionUtil.setPermissionResult(this)
        permissionUtil.requestPermission(arrayOf(Manifest.permission.CALL_PHONE))
    }

    /**
     * Handle phone call click
     *
     * @param phone: phone number
     */
    override fun onPhoneCallClick(phone: String) {
        // The number is stored because the permission result arrives later through onGrantedAll,
        // which takes no parameter.
        mPhone = phone
        askPermission()
    }

    /**
     * Handle phone message click
     *
     * @param phone: phone number
     */
    override fun onPhoneMessageClick(phone: String) {
        val sendIntent = Intent(Intent.ACTION_VIEW)
        // The number is trimmed so the URI holds only the number, e.g. " 0901 " becomes
        // "sms:0901".
        sendIntent.data = Uri.parse("sms:${phone.trim()}")
        startActivity(sendIntent)
    }

    override fun onSearchResult(count: Int) {

    }

    /**
     * Show the contact list, or the no-data layout when it is empty
     *
     */
    private fun displayContactWarning() {
        if (mContactPhones!!.isNotEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.layoutNoData)?.visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rcvContact)?.visibility = View.VISIBLE
        } else {
            requireView().findViewById<RecyclerView>(R.id.rcvContact)?.visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.layoutNoData)?.visibility = View.VISIBLE
        }
    }

    /**
     * Accept All Permission handle
     *
     */
    override fun onGrantedAll() {
        // mPhone stays empty until a call icon is tapped, so a grant without a tapped number dials
        // nothing.
        if (!TextUtils.isEmpty(mPhone)) {
            val callIntent = Intent(Intent.ACTION_CALL)
            callIntent.data = Uri.parse("tel:${mPhone.trim()}")
            startActivity(callIntent)
        }
    }

    /**
     * Error handle
     *
     */
    override fun onError() {
        // No call is placed here, and mPhone keeps the last tapped number.
        LogUtils.d("Request permission CALL_PHONE error")
    }

    companion object {
        private const val KEY_PHONE_NUMBER = "phone_number"
        /**
         * The list goes in the arguments bundle, which the fragment keeps when it is recreated.
         */
        fun newInstance(listPhoneNumber: ArrayList<String>): ContactWarningDialog {
            val dialog = ContactWarningDialog()
            val bundle = Bundle()
            bundle.putSerializable(KEY_PHONE_NUMBER, listPhoneNumber)
            dialog.arguments = bundle
            return dialog
        }
    }
}
