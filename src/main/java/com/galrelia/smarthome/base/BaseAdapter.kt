/*
 * Generic RecyclerView adapter that keeps a nullable list of items and leaves holder creation and
 * binding to subclasses through setViewHolder and onBindData. addItems stores the given list
 * itself, not a copy, and redraws everything, so clearAllData also empties the caller's list.
 */
package com.galrelia.smarthome.base

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

// T is dtos or beans
abstract class BaseAdapter<T>(context: Context) : RecyclerView.Adapter<ViewHolder>() {

    @get:JvmName("itemsValue")
    var items: MutableList<T>? = mutableListOf()
        protected set
    fun getItems() = items

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return setViewHolder(parent, viewType)
    }

    /**
     * items must be non-null here; getItemCount returns 0 for null, so no position is bound in
     * that case.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        onBindData(holder, items!![position], position)
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    open fun addItems(data: MutableList<T>?) {
        this.items = data
        notifyDataSetChanged()
    }

    open fun getItem(position: Int): T {
        return items!![position]
    }

    open fun getData():MutableList<T>? {
        return items
    }

    open fun clearAllData() {
        items?.clear()
        notifyDataSetChanged()
    }

    abstract fun onBindData(holder: ViewHolder?, data: T, position: Int)
    abstract fun setViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder

    enum class ItemLayoutType {
        TYPE_NORMAL, TYPE_ADD
    }
}
