/*
 * Shows a list of image URI strings in a RecyclerView: each row is inflated from item_user_manual,
 * and its root view is cast to a SimpleDraweeView that loads the row's string once it is parsed
 * into a Uri.
 */
package com.galrelia.smarthome.ui.usermanual

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseAdapter

class UserManualAdapter(val context: Context) : BaseAdapter<String>(context) {

    override fun setViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val itemView =
            LayoutInflater.from(parent?.context).inflate(R.layout.item_user_manual, parent, false)
        return ItemViewHolder(itemView)
    }

    /**
     * Uri.parse gives a non-null Uri for any non-null string, so the let block runs for every row;
     * the cast needs the item layout's root to remain a SimpleDraweeView.
     */
    override fun onBindData(holder: RecyclerView.ViewHolder?, data: String, position: Int) {
        val imageUri: Uri? = Uri.parse(data)
        // The item layout root is the image view itself
        imageUri?.let { (holder?.itemView as SimpleDraweeView).setImageURI(it) }
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {

            }
        }
    }

}
