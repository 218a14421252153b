package com.galrelia.smarthome.ui.device.control.ir

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.device.infrared.InfraredCodeSet
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.setColorFilterSrcTop
import com.galrelia.smarthome.utils.view.setSafeOnClickListener

class TestCommandAdapter(val mContext: Context) : RecyclerView.Adapter<TestCommandAdapter.DeviceViewHolder>() {
    fun getItem(pos: Int): InfraredCodeSet {
        return mDatas!![pos]
    }

    /**
     * Starts empty, so the count is zero until setDatas is called.
     */
    var mDatas: List<InfraredCodeSet>? = ArrayList()
    var mItemClickListener: ItemClickListener? = null

    fun setDatas(datas: MutableList<InfraredCodeSet>) {
        // The passed list is kept as is, not copied, and every row is rebound.
        mDatas = datas
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.test_cmd_item, parent, false)
        val layoutParams: GridLayoutManager.LayoutParams = view.layoutParams as GridLayoutManager.LayoutParams
        // Cast needs the RecyclerView to use a GridLayoutManager. Each item is the parent's width
        // less 64dp, e.g. a 1080px parent at density 3 gives 1080 - 192 = 888px.
        layoutParams.width = parent.measuredWidth - AppUtils.dpToPx(64f, mContext)
        view.layoutParams = layoutParams
        return DeviceViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mDatas!!.size
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        val deviceName: InfraredCodeSet = mDatas!![position]
        holder.name.text = Html.fromHtml(mContext.getString(R.string.device_code) + ": <b>" + deviceName.codeSetName + "</b>")
        // INVISIBLE keeps the button's space, so rows line up whether or not the set is from the
        // user.
        holder.mEditBtn.visibility = if (deviceName.isFromUser) View.VISIBLE else View.INVISIBLE
        holder.btnNotOk.text = if (deviceName.isTrusted) mContext.getString(R.string.hide) else mContext.getString(R.string.delete)
        // A recycled row starts again from the default "on" test state.
        val btnCmd: ImageView = holder.itemView.findViewById(R.id.btn_on_off)
        btnCmd.isSelected = true
        btnCmd.clearColorFilter()
    }

    fun setItemClickListener(itemClickListener: ItemClickListener) {
        mItemClickListener = itemClickListener
    }

    interface ItemClickListener {
        /**
         * Called when the "ok" button clicked
         *
         * @param position position of the view on list
         */
        fun onDeviecOkClick(position: Int)

        /**
         * Called when the "not ok" button clicked
         *
         * @param position position of the view on list
         */
        fun onDeviceNotOkClick(position: Int)

        /**
         * Called when the cmd activated or deactivated
         *
         * @param isOn Active or deactivate
         * @param position position of the view on list
         */
        fun onTestCmd(isOn: Boolean, position: Int)

        /**
         * Called when the edit button clicked
         *
         * @param position position of the view on list
         */
        fun onEditCmd(position: Int)
    }

    /**
     * Inner class, so the click lambdas read the adapter's current listener at click time; a
     * listener set after the holders exist still gets the clicks.
     */
    inner class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val name: TextView = itemView.findViewById(R.id.txt_code_set)
        val mEditBtn: Button = itemView.findViewById(R.id.btn_edit)
        val btnNotOk: Button = itemView.findViewById(R.id.btn_not_ok)
        private val btnOk: Button = itemView.findViewById(R.id.btn_ok)
        private val btnCmd: ImageView = itemView.findViewById(R.id.btn_on_off)

        init {
            // Apply "ok" onclicked
            btnOk.setSafeOnClickListener { mItemClickListener?.onDeviecOkClick(adapterPosition) }

            // Apply "not ok" onclicked
            btnNotOk.setSafeOnClickListener { mItemClickListener?.onDeviceNotOkClick(adapterPosition) }

            // Apply test on/off onclicked
            btnCmd.setSafeOnClickListener {
                // The state flips before the tint and the callback, so the listener gets the new
                // state, with true meaning on.
                btnCmd.isSelected = !btnCmd.isSelected
                btnCmd.setColorFilterSrcTop(if (btnCmd.isSelected) R.color.colorPrimary else R.color.text_unselected)
                mItemClickListener?.onTestCmd(btnCmd.isSelected, adapterPosition)
            }

            //Apply edit button onclicked
            mEditBtn.setSafeOnClickListener { mItemClickListener?.onEditCmd(adapterPosition) }

            //Default on
            btnCmd.isSelected = true
        }
    }

}
