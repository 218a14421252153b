/*
 * Shows contacts in a RecyclerView where each row can be ticked, with the same name search as the
 * plain contact list. addAll sets the full and visible lists, getFilter narrows the visible one,
 * and addContactChosen supplies the phone numbers that decide which rows appear ticked when bound.
 * Tapping a row flips its checkbox and reports the new state and the contact to the listener. The
 * adapter does not record the change itself, so after the next rebind the ticks come only from the
 * last list passed to addContactChosen.
 */
package com.galrelia.smarthome.ui.automation

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.contact.ContactPhone
import com.galrelia.smarthome.utils.StringUtils

import java.util.Locale

class ContactChooseAdapter(val mContext: Context) : RecyclerView.Adapter<ContactChooseAdapter.ContactViewHolder>(), Filterable {
    private var mContactList: List<ContactPhone> = mutableListOf()
    /**
     * Phone numbers to show as ticked. While it is null, before addContactChosen is first called,
     * no row is ticked.
     */
    private var mContactChosen: MutableList<String>? = null

    private var mContactListFiltered: List<ContactPhone> = mutableListOf()
    private var mListener: ItemCheckChangeListener? = null

    /**
     * Copies data into a fresh list so later changes to the caller's list do not alter which rows
     * are ticked, then redraws all rows.
     */
    fun addContactChosen(data: List<String>) {
        mContactChosen = mutableListOf()
        mContactChosen?.addAll(data)
        notifyDataSetChanged()
    }

    fun addAll(data: List<ContactPhone>) {
        mContactList = data
        mContactListFiltered = data
        notifyDataSetChanged()
    }

    fun getItem(position: Int): ContactPhone? {
        return mContactListFiltered[position]
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Same rule as ContactAutoAdapter: the lowercased, unaccented name must contain the
             * lowercased, unaccented query. An empty query returns the whole list.
             */
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val charString = charSequence.toString()
                val filtered: List<ContactPhone>
                if (charString.isEmpty()) {
                    filtered = mContactList
                } else {
                    val filteredList = ArrayList<ContactPhone>()
                    for (row in mContactList) {
                        // name match
                        if (StringUtils.unaccent(row.contactName.lowercase(Locale.getDefault()))
                                .contains(StringUtils.unaccent(charString.lowercase(Locale.getDefault())))) {
                            filteredList.add(row)
                        }
                    }
                    filtered = filteredList
                }
                val filterResults = FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            /**
             * Runs on the main thread. The visible rows, the count reported to the listener and
             * the redraw all follow the new result.
             */
            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                mContactListFiltered = filterResults.values as ArrayList<ContactPhone>
                mListener?.onSearchResult(mContactListFiltered.size)
                notifyDataSetChanged()
            }
        }
    }

    inner class ContactViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mContactImage: SimpleDraweeView = itemView.findViewById(R.id.contactImage)
        val mContactName: TextView = itemView.findViewById(R.id.contactName)
        val mContactNumber: TextView = itemView.findViewById(R.id.contactNumber)
        private val mOuterCheckBox: RelativeLayout = itemView.findViewById(R.id.check_outer)
        val mCheckFav: CheckBox = itemView.findViewById(R.id.contact_check)

        init {
            // A tap anywhere on the row is routed to the outer check area, so both kinds of tap
            // share one toggle path.
            itemView.setOnClickListener {
                mOuterCheckBox.performClick()
            }

            mOuterCheckBox.setOnClickListener {
                // Reads the contact from the filtered list at the current position, so the contact
                // passed matches what is on screen.
                val contactPhone = mContactListFiltered[this.adapterPosition]
                // The new state is the inverse of what the box shows now. The listener hears it
                // before the box itself is updated.
                val isCheck = !mCheckFav.isChecked

                mListener?.onItemCheckChange(isCheck, contactPhone)
                mCheckFav.isChecked = isCheck
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val mView = LayoutInflater.from(parent.context).inflate(R.layout.item_contact_choose, parent, false)
        return ContactViewHolder(mView)
    }

    override fun getItemCount(): Int {
        return mContactListFiltered.size
    }

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        val contactPhone: ContactPhone = mContactListFiltered[position]
        holder.mCheckFav.isChecked = contactPhone.isChecked

        holder.mContactName.text = contactPhone.contactName
        holder.mContactNumber.text = contactPhone.contactNumber

        // Removes the placeholder background only when the contact has an image URI.
        if (!TextUtils.isEmpty(contactPhone.contactImage)) {
            holder.mContactImage.setImageURI(contactPhone.contactImage)
            holder.mContactImage.setBackgroundResource(0)
        }
        // This assignment decides the box, so the isChecked value set above does not last. A row
        // is ticked only if mContactChosen holds its number. For example, chosen = ["123"] ticks
        // only the row whose number is "123".
        holder.mCheckFav.isChecked =
                mContactChosen != null && mContactChosen!!.isNotEmpty() && mContactChosen!!.contains(contactPhone.contactNumber)
    }

    fun setItemCheckChangeListener(listener: ItemCheckChangeListener) {
        mListener = listener
    }

    /**
     * onItemCheckChange receives the toggled state and its contact. onSearchResult receives the
     * row count after each filter.
     */
    interface ItemCheckChangeListener {
        fun onItemCheckChange(isCheck: Boolean, contactPhone: ContactPhone)
        fun onSearchResult(count: Int)
    }
}
