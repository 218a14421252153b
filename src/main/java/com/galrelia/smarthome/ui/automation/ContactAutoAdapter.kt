/*
 * Shows a contact list in a RecyclerView with a name search and call and message buttons on each
 * row. addAll sets both the full list and the visible list, and the Filter from getFilter narrows
 * the visible list by name. Every position-based read (getItem, binding, button clicks) indexes
 * the visible list, so positions always refer to filtered rows. Button clicks and the size of each
 * search result go out through the single listener set by setItemCheckChangeListener.
 */
package com.galrelia.smarthome.ui.automation

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.contact.ContactPhone
import com.galrelia.smarthome.utils.StringUtils

import java.util.Locale

class ContactAutoAdapter(val mContext: Context) : RecyclerView.Adapter<ContactAutoAdapter.ContactViewHolder>(), Filterable {
    /**
     * Full source list. Filtering always starts from it, so a new search never narrows an already
     * narrowed result.
     */
    private var mContactList: List<ContactPhone> = mutableListOf()
    /**
     * Rows currently shown. It is the same list as mContactList until a non-empty search publishes
     * a subset.
     */
    private var mContactListFiltered: List<ContactPhone> = mutableListOf()
    private var mListener: ItemCheckChangeListener? = null

    /**
     * Replaces the data and drops any active search, because both lists get the same reference.
     */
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
             * Android runs this off the main thread. It only reads mContactList and builds a new
             * list, and leaves adapter state to publishResults on the main thread.
             */
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val charString = charSequence.toString()
                val result: List<ContactPhone>
                // An empty query restores every contact.
                if (charString.isEmpty()) {
                    result = mContactList
                } else {
                    val filteredList = ArrayList<ContactPhone>()
                    // Case-insensitive substring match on the name after both sides pass through
                    // StringUtils.unaccent. For example, query "AN" lowercases to "an", which
                    // "Jan" lowercased to "jan" contains, so Jan is kept.
                    for (row in mContactList) {
                        // name match
                        if (StringUtils.unaccent(row.contactName.lowercase(Locale.getDefault()))
                                .contains(StringUtils.unaccent(charString.lowercase(Locale.getDefault())))) {
                            filteredList.add(row)
                        }
                    }
                    result = filteredList
                }
                val filterResults = FilterResults()
                filterResults.values = result
                return filterResults
            }

            /**
             * Swaps in the new result, reports its size to the listener, then redraws every row.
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
        val mContactPhone: TextView = itemView.findViewById(R.id.contactNumber)
        val mContactCall: ImageView = itemView.findViewById(R.id.phone_call)
        val mContactMessage: ImageView = itemView.findViewById(R.id.phone_message)

        /**
         * Clicks read the row's current adapterPosition instead of a value captured at bind time.
         * They are ignored while it is NO_POSITION, so the number passed belongs to the row as it
         * now stands in the filtered list.
         */
        init {
            mContactCall.setOnClickListener {
                if (this.adapterPosition != RecyclerView.NO_POSITION) mListener?.onPhoneCallClick(mContactListFiltered[this.adapterPosition].contactNumber)
            }

            mContactMessage.setOnClickListener {
                if (this.adapterPosition != RecyclerView.NO_POSITION) mListener?.onPhoneMessageClick(mContactListFiltered[this.adapterPosition].contactNumber)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val mView = LayoutInflater.from(parent.context).inflate(R.layout.item_contact_auto, parent, false)
        return ContactViewHolder(mView)
    }

    override fun getItemCount(): Int {
        return mContactListFiltered.size
    }

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        val contactPhone: ContactPhone = mContactListFiltered[position]
        holder.mContactName.text = contactPhone.contactName
        holder.mContactPhone.text = contactPhone.contactNumber
        // With an image URI, the placeholder background is removed. Without one, the image is
        // cleared so a recycled row does not keep the previous contact's picture.
        if (!TextUtils.isEmpty(contactPhone.contactImage)) {
            holder.mContactImage.setImageURI(contactPhone.contactImage)
            holder.mContactImage.setBackgroundResource(0)
        } else {
            holder.mContactImage.setImageURI(null as String?)
        }
    }

    fun setItemCheckChangeListener(listener: ItemCheckChangeListener) {
        mListener = listener
    }

    interface ItemCheckChangeListener {
        fun onPhoneCallClick(phone: String)
        fun onPhoneMessageClick(phone: String)
        fun onSearchResult(count: Int)
    }
}
