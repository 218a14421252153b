/*
 * RecyclerView adapter that lists contact phone numbers, each row with a remove icon. The list can
 * be merged with addData, which skips numbers already present, or replaced outright with setData.
 * Every change redraws the whole list with notifyDataSetChanged. Removal does not happen here: a
 * row's remove icon reports its position to the registered ItemClickListener, which must update
 * the data itself.
 */
package com.galrelia.smarthome.ui.automation

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.contact.ContactPhone

class ActionPhoneNumberAdapter(val mContext: Context)
            : RecyclerView.Adapter<ActionPhoneNumberAdapter.PhoneViewHolder>() {

    private var mListPhoneNumber: MutableList<ContactPhone>? = mutableListOf()
    private var mItemClickListener: ItemClickListener? = null

    fun addData(data: List<ContactPhone>) {
        // The existing numbers are read once, before the loop, so duplicates inside the incoming
        // data are only checked against the old list, not against each other.
        val existingNumbers: List<String> = mListPhoneNumber!!.map { phone -> phone.contactNumber }

        for (number: ContactPhone in data) {
            // A number is skipped if it matches an existing one as-is or after removing
            // whitespace. For example, existing "5551234" blocks incoming "555 1234", but existing
            // "555 1234" does not block incoming "5551234".
            if (!existingNumbers.contains(number.contactNumber)
                && !existingNumbers.contains(number.contactNumber.replace("\\s".toRegex(),""))) {
                mListPhoneNumber!!.add(number)
            }
        }

        notifyDataSetChanged()
    }

    fun setData(data: MutableList<ContactPhone>) {
        // Keeps the caller's list object itself, so later edits to that list show up in the
        // adapter.
        mListPhoneNumber = data
        notifyDataSetChanged()
    }

    fun clearData() {
        mListPhoneNumber!!.clear()
        notifyDataSetChanged()
    }

    /**
     * Returns null for an empty list or an out-of-range position instead of throwing.
     */
    fun getItem(position: Int): ContactPhone? {
        return if (mListPhoneNumber.isNullOrEmpty()
            || position < 0 || position >= mListPhoneNumber!!.size) {
            null
        } else {
            mListPhoneNumber!![position]
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhoneViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.phone_number_item, parent, false)
        return PhoneViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mListPhoneNumber!!.size
    }

    fun setItemClickListener(listener: ItemClickListener) {
        mItemClickListener = listener
    }

    override fun onBindViewHolder(holder: PhoneViewHolder, position: Int) {
        val phone: ContactPhone = mListPhoneNumber!![position]
        holder.mContactNumber.text = phone.contactNumber

        holder.mRemovePhone.setOnClickListener {
            // Reports the position this row had when it was last bound.
            mItemClickListener?.onPhoneNumberRemove(position)
        }
    }

    inner class PhoneViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mContactName: TextView = itemView.findViewById(R.id.contactName)
        val mContactNumber: TextView = itemView.findViewById(R.id.contactNumber)
        val mContactImage: ImageView = itemView.findViewById(R.id.contact_image)
        val mRemovePhone: ImageView = itemView.findViewById(R.id.removePhone)
    }

    interface ItemClickListener {
        fun onPhoneNumberRemove(position: Int)
   }
}
