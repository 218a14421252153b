/*
 * Shows a list of languages as rows with a name and a radio button, so that only the chosen row
 * appears checked. The selection lives in two shared fields. The chosen adapter position decides
 * each row's checked state during binding. The RadioButton last known to be checked is what a
 * click unchecks before it takes over. The host sets rows with addDatas and an initial choice with
 * setSelectLanguage, and both rebind every row, while clicks change the selection without any
 * rebind.
 */
package com.galrelia.smarthome.ui.setting

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.setting.LangInfo

class LanguageAdapter : RecyclerView.Adapter<LanguageAdapter.LangViewHolder>() {

    /**
     * Starts as an empty list so the !! in getItemCount holds before addDatas runs; addDatas only
     * stores a non-null list.
     */
    private var mData: List<LangInfo>? = ArrayList()
    /**
     * NO_POSITION (-1) matches no row, so every row binds unchecked until setSelectLanguage or a
     * click stores a real index.
     */
    var mSelectedPosition = RecyclerView.NO_POSITION
    var mSelectedRB: RadioButton? = null

    fun addDatas(datas: List<LangInfo>) {
        mData = datas
        notifyDataSetChanged()
    }

    fun getSelectedPosition(): Int {
        return mSelectedPosition
    }

    fun setSelectLanguage(position: Int) {
        mSelectedPosition = position
        notifyDataSetChanged()
    }

    inner class LangViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mLangName: TextView = itemView.findViewById(R.id.text_lang)!!
        val mRadioLang: RadioButton = itemView.findViewById(R.id.rb_lang_choice)!!

        init {
            mRadioLang.setOnClickListener { view: View? ->
                val pos = adapterPosition

                // Example: with row 0 checked, tapping row 1 gives pos 1, so row 0's button is
                // unchecked here, and the tapped button has already checked itself.
                if (pos != mSelectedPosition && mSelectedRB != null) {
                    mSelectedRB?.isChecked = false
                }

                mSelectedPosition = pos
                mSelectedRB = view as RadioButton
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LangViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_setting, parent, false)
        return LangViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return mData!!.size
    }

    override fun onBindViewHolder(holder: LangViewHolder, position: Int) {
        val item = mData?.get(position)

        if (mSelectedPosition != position) {
            holder.mRadioLang.isChecked = false
        } else {
            holder.mRadioLang.isChecked = true

            // Records the checked row's button so a later click on another row can uncheck it
            // without a rebind.
            if (holder.mRadioLang != mSelectedRB) {
                mSelectedRB = holder.mRadioLang
            }
        }

        holder.mLangName.text = item?.nameLang
    }
}
