/*
 * Lets the user pick phone contacts from the device, starting from a list passed in the arguments,
 * and posts the picked contacts back through EventBus. After the view is built it asks for
 * READ_CONTACTS. Once that is granted, getAllContacts reads contacts and phone rows in parallel
 * off the main thread and joins them by contact id. It then returns to the main thread to mark the
 * pre-chosen numbers and apply the current search text. Search typing and checkbox callbacks both
 * update the adapter, while the two chosen lists are kept in step and new picks are capped at
 * five.
 */
package com.galrelia.smarthome.ui.automation

import android.Manifest
import android.database.Cursor
import android.os.Bundle
import android.os.Message
import android.provider.ContactsContract
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.contact.ContactPhone
import com.galrelia.smarthome.ui.dialog.AcceptDialog
import com.galrelia.smarthome.utils.PermissionUtil
import com.galrelia.smarthome.utils.StringUtils
import com.galrelia.smarthome.utils.view.SearchEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import java.util.HashMap
import java.util.Locale

class ContactChooseFragment : BaseFragment(), PermissionUtil.PermissionResult,
    ContactChooseAdapter.ItemCheckChangeListener {

    var mContactAdapter: ContactChooseAdapter? = null
    /**
     * Full joined contact list once loading finishes; handleSearch always filters from this list,
     * so narrowing the view never drops contacts from it.
     */
    private var mContactPhones: MutableList<ContactPhone>? = null
    /**
     * Chosen ContactPhone objects; this list itself is what the add button posts.
     */
    private var mContactPhonesChosen: MutableList<ContactPhone>? = null
    /**
     * Numbers of the chosen contacts, kept parallel to mContactPhonesChosen; used for the
     * five-number cap, duplicate checks and the adapter's checked state.
     */
    private var mListPhoneChosen: MutableList<String>? = null

    companion object {
        private const val KEY_PHONE_NUMBER = "phone_number"
        /**
         * The chosen list is stored as a Serializable under KEY_PHONE_NUMBER and read back in
         * onCreateView as the starting selection.
         */
        fun newInstance(listPhoneNumber: ArrayList<ContactPhone>): ContactChooseFragment {
            val fragment = ContactChooseFragment()
            val bundle = Bundle()
            bundle.putSerializable(KEY_PHONE_NUMBER, listPhoneNumber)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        initProgressDialog()
        // All three lists are reset on every view creation, then the argument list replaces the
        // chosen list.
        mContactPhones = mutableListOf()
        mContactPhonesChosen = mutableListOf()
        mListPhoneChosen = mutableListOf()
        if (arguments != null) {
            mContactPhonesChosen = requireArguments().getSerializable(
                KEY_PHONE_NUMBER
            ) as ArrayList<ContactPhone>
            if (!mContactPhonesChosen.isNullOrEmpty()) {
                // Stays empty when the argument list is empty, so saving without picking anything
                // shows the no-choice dialog.
                mListPhoneChosen = mContactPhonesChosen!!.map { cp ->
                    cp.contactNumber
                }.toMutableList()
            }
        }

        return inflater.inflate(R.layout.fragment_contact_choose, container, false)
    }

    override fun getDarkMode(): Boolean {
        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        setTitle(view, getString(R.string.contact_list))

        requireView().findViewById<AppCompatImageButton>(R.id.btn_back).setOnClickListener {
            backFragment(1)
        }

        mContactAdapter = ContactChooseAdapter(requireContext())
        mContactAdapter!!.setItemCheckChangeListener(this)
        val edtSearch = requireView().findViewById<SearchEditText>(R.id.action_search)
        // Clearing the text fires onTextChanged, which reruns handleSearch with an empty query and
        // shows the full list again.
        edtSearch?.onRightDrawableClicked { autoCompleteTextView ->
            autoCompleteTextView.text.clear()
        }
        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.rcvContact).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.rcvContact).adapter = mContactAdapter
        requireView().findViewById<SearchEditText>(R.id.action_search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                handleSearch(s.toString())
            }
            override fun afterTextChanged(s: Editable) {}
        })
        // Asked after the adapter is attached, because the grant callback loads contacts straight
        // into it.
        askPermission()
        requireView().findViewById<AppCompatButton>(R.id.btn_add).setOnClickListener { saveListPhoneChosen() }
    }

    private fun saveListPhoneChosen() {
        // With no number chosen, the fragment stays open and only shows a dialog.
        if (mListPhoneChosen.isNullOrEmpty()) {
            val acceptDialog = AcceptDialog.newInstance(
                getString(R.string.notification), getString(R.string.contact_list_no_choose), getString(
                    R.string.close
                )
            )
            acceptDialog.setConfirmListener { acceptDialog.dismiss() }
            acceptDialog.show(requireFragmentManager(), "NoPhoneNumberAdded")
        } else {
            // Receivers tell this event apart by `what`; `obj` carries the live chosen list, not a
            // copy made here.
            val message = Message()
            message.what = ParamsConstant.UPDATE_LIST_CHOOSE_CONTACT
            message.obj = mContactPhonesChosen
            EventBus.getDefault().post(message)
            backFragment(1)
        }
    }

    internal fun handleSearch(query: String?) {
        // Contacts with an empty contactNumber are always left out, whatever the query. A contact
        // counts as empty when it has no phone row, or when its first two numbers are empty.
        var tmpContactPhones: List<ContactPhone>? = mContactPhones?.filter { it.contactNumber.isNotEmpty() }?.toMutableList()
        if (!TextUtils.isEmpty(query)) {
            // Matches a substring of the name only, not the number. The name and the query go
            // through the same lowercase and StringUtils.unaccent step before comparing.
            tmpContactPhones = tmpContactPhones?.filter {
                StringUtils.unaccent(it.contactName.lowercase(Locale.getDefault()))
                    .contains(StringUtils.unaccent(query!!.lowercase(Locale.getDefault())))
            }?.toMutableList()
        }

        // Also covers the time before contacts load, when mContactPhones is still empty.
        if (tmpContactPhones.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.msgNoContact).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.msgNoContact).visibility = View.GONE
        }

        mContactAdapter!!.addAll(tmpContactPhones ?: mutableListOf())
    }

    override fun onSearchResult(resultCount: Int) {
    }

    /**
     * Called when the permission is refused; the list then stays empty and only this toast
     * appears.
     */
    override fun onError() {
        Toast.makeText(
            context, resources.getString(R.string.denied_permission),
            Toast.LENGTH_LONG
        ).show()
    }

    private fun askPermission() {
        val request = PermissionUtil(this)
        request.setPermissionResult(this)
        request.requestPermission(arrayOf(Manifest.permission.READ_CONTACTS))
    }

    /**
     * Loading starts only after every requested permission is granted.
     */
    override fun onGrantedAll() {
        getAllContacts()
    }

    /**
     * First the progress dialog is shown on Main. Both queries then run concurrently on Default
     * and are joined. The UI work goes back to Main.
     */
    private fun getAllContacts(): Job = launch {
        withContext(Dispatchers.Main) {
            showProcessDialog(false)
        }
        withContext(Dispatchers.Default) {
            val getContacts = async { getPhoneContacts() }
            val getContactNumbers = async { getContactNumbers() }
            val contactsList = getContacts.await()
            val contactNumbers = getContactNumbers.await()
            // Use the contact's first number, or the second one when the first is empty
            for (contact in contactsList) {
                // Example: numbers ["", "0901"] give "0901", and ["0901", "0902"] give "0901". A
                // contact with no entry keeps whatever ContactPhone(name, id) set.
                val numbersOfThisContact = contactNumbers[contact.id]
                if (numbersOfThisContact != null) {
                    val firstPhone: String = numbersOfThisContact[0]
                    if (firstPhone.isNotEmpty()) {
                        contact.contactNumber = firstPhone
                    } else {
                        if (numbersOfThisContact.size > 1) {
                            contact.contactNumber = numbersOfThisContact[1]
                        }
                    }
                }
            }
            // Assigned on the Default dispatcher and read afterwards on Main, after withContext
            // has returned.
            mContactPhones = contactsList
        }
        withContext(Dispatchers.Main) {
            if (!mContactPhonesChosen.isNullOrEmpty()) {
                // Re-sends the starting selection so the loaded rows show as checked.
                mContactAdapter!!.addContactChosen(mListPhoneChosen!!)
            }
            if (mContactPhones!!.isNullOrEmpty()) {
                requireView().findViewById<RecyclerView>(R.id.rcvContact).visibility = View.GONE
            } else {
                requireView().findViewById<RecyclerView>(R.id.rcvContact).visibility = View.VISIBLE
            }
            // Reapplies whatever was typed while loading, so the first list shown already respects
            // the search box.
            val query = requireView().findViewById<SearchEditText>(R.id.action_search).text!!.toString()
            handleSearch(query)
            dismissProcessDialog()
        }
    }

    /**
     * Sorted by display name ascending; rows with a null name are skipped. A null context or empty
     * cursor yields an empty list, and the cursor is closed in finally even if reading throws.
     */
    internal fun getPhoneContacts() : ArrayList<ContactPhone> {
        val listPhoneContacts = ArrayList<ContactPhone>()
        val cursor: Cursor? = context?.contentResolver?.query(
            ContactsContract.Contacts.CONTENT_URI,
            null,
            null,
            null,
            ContactsContract.Contacts.DISPLAY_NAME + " ASC"
        )
        try {
        if (cursor != null && cursor.count > 0) {
            val idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID)
            val nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
            while (cursor.moveToNext()) {
                val id = cursor.getString(idIndex)
                val name = cursor.getString(nameIndex)
                if (name != null) {
                    val phoneContact = ContactPhone(name, id)
                    listPhoneContacts.add(phoneContact)
                }
            }
        }
        } finally {
            cursor?.close()
        }
        return listPhoneContacts
    }

    /**
     * Groups phone rows by contact id. "contact_id" and "data1" are the contact id and number
     * columns of ContactsContract's phone table. Numbers keep cursor order, which is unsorted
     * here, so "first number" means first row returned.
     */
    internal fun getContactNumbers() : HashMap<String, ArrayList<String>> {
        val contactNumbers = HashMap<String, ArrayList<String>>()
        val cursor: Cursor? = context?.contentResolver?.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            null,
            null,
            null,
            null
        )
        try {
        if (cursor != null && cursor.count > 0) {
            val idIndex = cursor.getColumnIndex("contact_id")
            val numberIndex = cursor.getColumnIndex("data1")
            while (cursor.moveToNext()) {
                val id = cursor.getString(idIndex)
                val tmpPhoneNumber: String = cursor.getString(numberIndex)
                if (contactNumbers.containsKey(id)) {
                    contactNumbers[id]?.add(tmpPhoneNumber)
                } else {
                    contactNumbers[id] = arrayListOf(tmpPhoneNumber)
                }
            }
        }
        } finally {
            cursor?.close()
        }
        return contactNumbers
    }

    override fun onItemCheckChange(isCheck: Boolean, contactPhone: ContactPhone) {
        if (isCheck) {
            // Allows at most five numbers. A number already present is ignored without a message,
            // and a sixth pick only shows the limit dialog.
            if (mListPhoneChosen!!.size < 5) {
                if (!mListPhoneChosen!!.contains(contactPhone.contactNumber)) {
                    mListPhoneChosen!!.add(contactPhone.contactNumber)
                    mContactPhonesChosen!!.add(contactPhone)
                }
            } else {
                val acceptDialog = AcceptDialog.newInstance(
                    getString(R.string.notification), getString(R.string.action_add_max_five_phone_number), getString(
                        R.string.close
                    )
                )
                acceptDialog.setConfirmListener { acceptDialog.dismiss() }
                acceptDialog.show(requireFragmentManager(), "AddMax5PhoneNumber")
            }
        } else {
            // Removes by number from one list and by the ContactPhone object from the other.
            mListPhoneChosen!!.remove(contactPhone.contactNumber)
            mContactPhonesChosen!!.remove(contactPhone)
        }
        // Runs after every change, accepted or rejected, so the adapter always gets the current
        // chosen numbers.
        mContactAdapter!!.addContactChosen(mListPhoneChosen!!)
    }
}
