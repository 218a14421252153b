/*
 * Shows a searchable list of phone numbers passed in through the arguments and lets the user call
 * or text one of them. newInstance stores the numbers in the Bundle, onCreateView turns each into
 * a ContactPhone with a blank name, and onViewCreated sets up the adapter and runs a first, empty
 * search. handleSearch filters the lists and fills the adapter, whose callbacks come back here.
 * Texting opens an SMS app at once, while calling first stores the number and asks PermissionUtil
 * for CALL_PHONE, placing the call only in onGrantedAll. The three lists are created in
 * onCreateView, so handleSearch must not run before it.
 */
package com.galrelia.smarthome.ui.automation

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.model.contact.ContactPhone
import com.galrelia.smarthome.utils.PermissionUtil
import com.galrelia.smarthome.utils.StringUtils
import com.galrelia.smarthome.utils.view.SearchEditText

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ContactWarningFragment : BaseFragment(), PermissionUtil.PermissionResult,
    ContactAutoAdapter.ItemCheckChangeListener {

    /**
     * Number waiting for the CALL_PHONE grant; onPhoneCallClick sets it and onGrantedAll reads it
     * and resets it to empty, so a later grant with nothing pending places no call.
     */
    private var mPhone: String = ""
    /**
     * Named contacts matched by name in handleSearch; onCreateView starts it as an empty list.
     */
    private var mContactPhones: MutableList<ContactPhone>? = null

    private var mContactAdapter: ContactAutoAdapter? = null

    private var mListPhoneChosen: MutableList<String>? = null

    /**
     * Entries built from the argument numbers; an empty search shows all of them and any other
     * search matches them by number.
     */
    private var mContactPhonesChosen: MutableList<ContactPhone>? = null

    companion object {
        private const val KEY_PHONE_NUMBER = "phone_number"
        /**
         * The list is stored as a Serializable under KEY_PHONE_NUMBER, and onCreateView casts it
         * back to ArrayList<String>.
         */
        fun newInstance(listPhoneNumber: ArrayList<String>) =
            ContactWarningFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(KEY_PHONE_NUMBER, listPhoneNumber)
                }
            }
    }

    override fun getDarkMode(): Boolean {
        return false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        initProgressDialog()
        mContactPhones = ArrayList()
        mContactPhonesChosen = ArrayList()
        mListPhoneChosen = ArrayList()

        // A fragment created without these arguments simply starts with no chosen entries.
        if (arguments != null && requireArguments().containsKey(KEY_PHONE_NUMBER)) {
            val listPhone = requireArguments().getSerializable(KEY_PHONE_NUMBER) as ArrayList<String>
            listPhone.forEach { item ->
                val contact = ContactPhone("")
                contact.contactNumber = item
                mContactPhonesChosen!!.add(contact)
            }
        }

        return inflater.inflate(R.layout.fragment_contact_auto, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        setTitle(view, getString(R.string.contact_list))

        requireView().findViewById<AppCompatImageButton>(R.id.btn_back).setOnClickListener { backFragment(1) }

        mContactAdapter = ContactAutoAdapter(requireContext())
        mContactAdapter?.setItemCheckChangeListener(this)

        requireView().findViewById<SearchEditText>(R.id.action_search)?.onRightDrawableClicked {
            it.text.clear()
        }

        val llm = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        requireView().findViewById<RecyclerView>(R.id.rcvContact).layoutManager = llm
        requireView().findViewById<RecyclerView>(R.id.rcvContact).adapter = mContactAdapter

        // The adapter must already exist here because handleSearch dereferences it with !!.
        handleSearch("")
    }

    /**
     * Both the query and the fields are lowercased and unaccented, so case and diacritics are
     * ignored. For example, with numbers "0901" and "0123", the query "09" keeps the named
     * contacts containing "09" and then appends "0901", while an empty query shows both numbers.
     */
    fun handleSearch(text: String) {
        var listSearch: MutableList<ContactPhone>? = null

        if (!TextUtils.isEmpty(text)) {
            if (mContactPhones != null) {
                listSearch = mContactPhones?.filter {
                    // Every entry in mContactPhones needs a non-null contactName, or this throws.
                    val title = StringUtils.unaccent(it.contactName!!.lowercase(Locale.getDefault()))
                    title.contains(StringUtils.unaccent(text.lowercase(Locale.getDefault())))
                }?.toMutableList()
            }

            val phoneList = mContactPhonesChosen!!.filter {
                val phone = StringUtils.unaccent(it.contactNumber!!.lowercase(Locale.getDefault()))
                phone.contains(StringUtils.unaccent(text.lowercase(Locale.getDefault())))
            }

            // listSearch is null only when mContactPhones is null, and then the number matches are
            // dropped as well.
            if (listSearch != null) {
                if (phoneList.isNotEmpty()) {
                    listSearch.addAll(phoneList)
                }
            }
        } else {
            listSearch = mContactPhonesChosen
        }

        // The no-contact message is updated before the adapter receives the list, for both empty
        // and filled results.
        if (listSearch == null || listSearch.isEmpty()) {
            requireView().findViewById<TextView>(R.id.msgNoContact)?.text = getString(R.string.no_contact_automation)
            requireView().findViewById<TextView>(R.id.msgNoContact)?.visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.msgNoContact)?.visibility = View.GONE
        }
        mContactAdapter!!.addAll(listSearch!!)
    }

    override fun onError() {
        Toast.makeText(context, resources.getString(R.string.denied_permission), Toast.LENGTH_LONG)
            .show()
    }

    private fun askPermission() {
        val permissionUtil = PermissionUtil(this)
        permissionUtil.setPermissionResult(this)
        permissionUtil.requestPermission(arrayOf(Manifest.permission.CALL_PHONE))
    }

    override fun onPhoneCallClick(phone: String) {
        mPhone = phone
        askPermission()
    }

    override fun onPhoneMessageClick(phone: String) {
        // The number is trimmed, and if no app handles SENDTO the exception is only printed.
        val smsIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${phone.trim()}"))
        try {
            startActivity(smsIntent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * PermissionUtil calls this once CALL_PHONE is granted for the number stored by
     * onPhoneCallClick.
     */
    override fun onGrantedAll() {
        if (!TextUtils.isEmpty(mPhone)) {
            val intent = Intent(Intent.ACTION_CALL)
            intent.data = Uri.parse("tel:${mPhone.trim()}")
            try {
                startActivity(intent)
            } catch (e: SecurityException) {
                onError()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The pending number is cleared whether or not the call started.
            mPhone = ""
        }
    }

    override fun onSearchResult(count: Int) {
    }

    /**
     * Runs on the fragment's own coroutine scope. It shows the progress dialog on Main, then from
     * a Default context switches back to Main to rerun handleSearch with the current search text
     * and close the dialog.
     */
    private fun getAllContacts(): Job = launch {
        withContext(Dispatchers.Main) {
            showProcessDialog(false)
        }
        withContext(Dispatchers.Default) {
            val themeList: MutableList<Any> = ArrayList()
            withContext(Dispatchers.Main) {
                val strSearch = requireView().findViewById<SearchEditText>(R.id.action_search).text!!.toString()
                handleSearch(strSearch)
                dismissProcessDialog()
            }
        }
    }
}
