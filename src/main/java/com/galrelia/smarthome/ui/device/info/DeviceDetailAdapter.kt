/*
 * Renders a device's detail rows in a RecyclerView: the row whose id matches the Delete mode gets
 * a delete-button layout, and every other row gets a title, arrow and info layout. Rows come from
 * mDatas, which addData replaces and setSmartPlugDetailInfo edits in place, and both then trigger
 * a full refresh. A tap on a normal row or on the delete button hands the row at the holder's
 * current position to the listener set through setItemClickListener.
 */
package com.galrelia.smarthome.ui.device.info

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.device.DeviceDetailInfo
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.view.SafeClickListener
import java.lang.ref.WeakReference

class DeviceDetailAdapter(val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Weak copy of the constructor context, read only when sizing the delete row's margin; get()
     * yields null once the context has been collected.
     */
    private var mContext: WeakReference<Context>? = null

    private var mItemClickListener: OnItemDetailClick? = null

    var isSensorDevice = false

    /**
     * Row source for every callback; addData stores the caller's list itself, so later in-place
     * edits such as setSmartPlugDetailInfo also change the caller's list.
     */
    var mDatas: MutableList<DeviceDetailInfo>? = arrayListOf()

    fun setItemClickListener(listener: OnItemDetailClick) {
        mItemClickListener = listener
    }

    init {
        mContext = WeakReference(context)
    }

    interface OnItemDetailClick {
        fun onItemClick(info: DeviceDetailInfo?)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun addData(data: MutableList<DeviceDetailInfo>) {
        mDatas = data
        notifyDataSetChanged()
    }

    /**
     * For a list [Manufacture, Delete], position 0 gives TYPE_NORMAL and position 1 gives
     * TYPE_DELETE; a null list or an out-of-range position falls back to TYPE_NORMAL.
     */
    override fun getItemViewType(position: Int): Int {
        mDatas?.let {
            it.getOrNull(position)?.let {
                if (it.id == DeviceUtils.DeviceInfo.Delete.mode) {
                    return TYPE_DELETE
                }
            }
        }
        return TYPE_NORMAL
    }

    override fun getItemCount(): Int {
        return mDatas?.size ?: 0
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return if (viewType == TYPE_DELETE) {
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.delete_device_item, parent, false)
            DeleteHolder(view)
        } else {
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.device_detail_item, parent, false)
            DeviceDetailHolder(view)
        }
    }

    inner class DeviceDetailHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mTitle = itemView.findViewById<TextView>(R.id.title)
        val mArrow = itemView.findViewById<ImageView>(R.id.arrow)
        val mInfo = itemView.findViewById<TextView>(R.id.info)

        init {
            // The row is looked up at click time rather than bind time, so it reflects the current
            // list; getOrNull turns NO_POSITION (-1), seen while a layout is pending, into null
            // instead of throwing.
            DeviceUtils.setPushDownAnim(itemView, SafeClickListener {
                mItemClickListener?.onItemClick(
                    mDatas?.getOrNull(adapterPosition)
                )
            })
        }
    }

    inner class DeleteHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mRootDelete = itemView.findViewById<ConstraintLayout>(R.id.root_delete)
        private val mBtnDelete = itemView.findViewById<AppCompatButton>(R.id.btn_delete)

        init {
            // The click is attached to the button only, so tapping elsewhere in the delete row
            // does nothing.
            DeviceUtils.setPushDownAnim(mBtnDelete, SafeClickListener {
                mItemClickListener?.onItemClick(
                    mDatas?.getOrNull(adapterPosition)
                )
            })
        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == TYPE_DELETE) {
            initLayoutDelete(holder as DeleteHolder, position)
        } else {
            initNormalLayout(holder as DeviceDetailHolder, position)
        }
    }

    private fun initNormalLayout(holder: DeviceDetailHolder, position: Int) {
        mDatas?.get(position)?.let {
            // Read-only rows show their value instead of a navigation arrow
            when (it.id) {
                DeviceUtils.DeviceInfo.Manufacture.mode,
                DeviceUtils.DeviceInfo.Model.mode,
                DeviceUtils.DeviceInfo.Serial.mode,
                DeviceUtils.DeviceInfo.FirmwareVersion.mode,
                DeviceUtils.DeviceInfo.HardwareVersion.mode,
                DeviceUtils.DeviceInfo.ModelId.mode,
                DeviceUtils.DeviceInfo.DateActive.mode,
                DeviceUtils.DeviceInfo.DateProduce.mode,
                DeviceUtils.DeviceInfo.MacAddress.mode,
                DeviceUtils.DeviceInfo.DeviceStatus.mode,
                DeviceUtils.DeviceInfo.CameraResetDefaultConfig.mode,
                DeviceUtils.DeviceInfo.Guarantee.mode,
                DeviceUtils.DeviceInfo.Guarantee.mode,
                DeviceUtils.DeviceInfo.TypeDevice.mode,
                DeviceUtils.DeviceInfo.HomeDevice.mode -> {
                    // Both branches set both views because holders are recycled, and a holder
                    // reused from the other branch would otherwise keep stale visibility;
                    // INVISIBLE rather than GONE keeps the hidden view's space.
                    holder.mArrow.visibility = View.INVISIBLE
                    holder.mInfo.visibility = View.VISIBLE
                }

                else -> {
                    holder.mArrow.visibility = View.VISIBLE
                    holder.mInfo.visibility = View.INVISIBLE
                }
            }
            holder.mTitle.text = it.title
            holder.mInfo.text = it.info
        }
    }

    private fun initLayoutDelete(holder: DeleteHolder, position: Int) {
        // The 32dp top margin is applied on every bind, and the params are assigned back so the
        // view picks up the change.
        val params = holder.mRootDelete?.layoutParams as RecyclerView.LayoutParams?
        params?.let {
            it.topMargin = AppUtils.dpToPx(32f, mContext?.get())
        }
        holder.mRootDelete?.layoutParams = params
    }

    /**
     * The summary row last appended by setSmartPlugDetailInfo, remembered so the next call can
     * remove that row before adding its replacement.
     */
    private var mSmartPlugDetailInfo: DeviceDetailInfo? = null

    /**
     * The auto row of the list, or null when the device has none.
     */
    val autoDeviceItem: DeviceDetailInfo?
        get() = mDatas?.firstOrNull { it.id == DeviceUtils.DeviceInfo.ListAuto.mode }

    /**
     * Shows the given summary row in place of the previous one; null removes it.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setSmartPlugDetailInfo(info: DeviceDetailInfo?) {
        // The old row is removed before the new one is appended at the end, so repeated calls
        // leave at most one such row, and it sits last; after addData swaps in a new list, the old
        // row may not be found there.
        mSmartPlugDetailInfo?.let { mDatas?.remove(it) }
        mSmartPlugDetailInfo = info
        info?.let { mDatas?.add(it) }
        notifyDataSetChanged()
    }

    companion object {
        /**
         * View type ids used by getItemViewType and onCreateViewHolder; they only need to differ
         * from each other.
         */
        private const val TYPE_NORMAL = 1
        private const val TYPE_DELETE = 2
    }
}
