/*
 * Shows a list of phone-number strings in a RecyclerView and narrows it by a typed query. addAll
 * points both the full list and the shown list at the same data. The filter builds a new shown
 * list from the full list, swaps it in and reports the match count to the listener. Binding,
 * getItem and the call and message buttons all read the shown list by position, so they stay in
 * step with the current filter.
 */
package com.galrelia.smarthome.ui.automation

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galrelia.smarthome.R
import com.galrelia.smarthome.utils.StringUtils

class ContactWarningAdapter(val mContext: Context) :
    RecyclerView.Adapter<ContactWarningAdapter.ContactViewHolder>(), Filterable {
    /**
     * Full, unfiltered data that every filter pass searches; only addAll replaces it.
     */
    private var mContactList: MutableList<String> = mutableListOf<String>()
    /**
     * List currently on screen; each position lookup in this adapter indexes it, never the full
     * list.
     */
    internal var mContactListFiltered: MutableList<String> = mutableListOf<String>()
    internal var mListener: ItemCheckChangeListener? = null

    /**
     * Add all item to adapter
     *
     * @param data: list member data
     */
    fun addAll(data: MutableList<String>) {
        mContactList = data
        mContactListFiltered = data
        notifyDataSetChanged()
    }

    /**
     * Positions refer to the filtered list, so after filtering, position 0 is the first match
     * rather than the first contact.
     */
    fun getItem(position: Int): String {
        return mContactListFiltered[position]
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {
                val charString = charSequence.toString()
                // An empty query restores the full list. The shown list itself is only assigned
                // in publishResults, which runs on the main thread.
                val filtered: MutableList<String> = if (charString.isEmpty()) mContactList
                else {
                    val filteredList = mutableListOf<String>()
                    // Case- and accent-insensitive match
                    for (row in mContactList) {
                        // The query is normalised again for every row, so a query of "12" keeps
                        // "0912" and drops "0934".
                        if (StringUtils.unaccent(row.toLowerCase()).contains(StringUtils.unaccent(charString.toLowerCase())))
                            filteredList.add(row)
                    }
                    // A non-empty query that matches nothing yields an empty list, which makes
                    // getItemCount return 0.
                    filteredList
                }
                val result = Filter.FilterResults()
                result.values = filtered
                return result
            }

            override fun publishResults(
                charSequence: CharSequence,
                filterResults: Filter.FilterResults
            ) {
                mContactListFiltered = filterResults.values as ArrayList<String>
                if (mListener != null) {
                    // Receives the size of the new shown list, for example 0 when no number
                    // matches.
                    mListener!!.onSearchResult(mContactListFiltered.size)
                }
                notifyDataSetChanged()
            }
        }
    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_contact_warning, parent, false)
        return ContactViewHolder(view)
    }

    /**
     * Counts only the filtered rows, so the RecyclerView never binds positions beyond the current
     * matches.
     */
    override fun getItemCount(): Int = mContactListFiltered.size

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        val contact: String = mContactListFiltered[position]
        holder.mContactNumber.text = contact
    }

    /**
     * Check change listener
     *
     * @param listener CheckChangeListener
     */
    fun setItemCheckChangeListener(listener: ItemCheckChangeListener) {
        mListener = listener
    }

    /**
     * Item Check Change Listener
     */
    interface ItemCheckChangeListener {
        fun onSearchResult(count: Int)
        fun onPhoneCallClick(phone: String)
        fun onPhoneMessageClick(phone: String)
    }

    /**
     * Declared inner so the click handlers can reach the adapter's listener and its current
     * filtered list.
     */
    inner class ContactViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val mContactCall: ImageView = itemView.findViewById(R.id.phone_call)
        val mContactMessage: ImageView = itemView.findViewById(R.id.phone_message)
        val mContactName: TextView = itemView.findViewById(R.id.contactName)
        val mContactNumber: TextView = itemView.findViewById(R.id.contactNumber)

        init {
            mContactCall.setOnClickListener {
                if (mListener != null) {
                    // adapterPosition maps the tapped row to its entry in the filtered list as it
                    // stands when the tap happens.
                    mListener?.onPhoneCallClick(mContactListFiltered[adapterPosition])
                }
            }
            mContactMessage.setOnClickListener {
                if (mListener != null) {
                    mListener?.onPhoneMessageClick(mContactListFiltered[adapterPosition])
                }
            }
        }
    }

}
