/*
 * Renders a list of device names as icon-and-label cards in a RecyclerView and highlights the one
 * position held in mPosSelected. Callers replace the list with addDatas and move the highlight
 * with setPosSelected, and each of these rebinds every row. Each view holder forwards taps to an
 * ItemClickListener that is held only weakly, so the caller must keep the listener alive.
 * getCurrentType reads the selection back and falls back to All when the index does not point into
 * the list.
 */
package com.galrelia.smarthome.ui.device;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.model.DeviceNameType;
import com.galrelia.smarthome.service.model.device.DeviceName;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DeviceTypeAdapter extends RecyclerView.Adapter<DeviceTypeAdapter.DeviceTypeVH> {
    private List<DeviceName> mDatas;
    /**
     * A weak reference, so the listener can be garbage-collected; once it is gone, taps are
     * ignored.
     */
    private WeakReference<ItemClickListener> mClickListener;
    private Context mContext;
    /**
     * Starts at 0, so the first item is highlighted by default; setPosSelected does not
     * bounds-check it.
     */
    private int mPosSelected = 0;

    public DeviceTypeAdapter(Context context) {
        mContext = context;
        mDatas = new ArrayList<>();
    }

    public void addDatas(List<DeviceName> deviceNames) {
        // Keeps the caller's list itself rather than a copy; it must not be null, because
        // getItemCount and binding call into it.
        mDatas = deviceNames;
        notifyDataSetChanged();
    }

    public void setPosSelected(int pos) {
        mPosSelected = pos;
        notifyDataSetChanged();
    }

    /**
     * Throws for any pos outside 0 to size minus 1.
     */
    public DeviceName getItem(int pos) throws IndexOutOfBoundsException {
        return mDatas.get(pos);
    }

    public DeviceNameType getCurrentType() {
        // For example, mPosSelected of 3 with three items, or of -1, yields All instead of
        // throwing.
        if (mDatas == null || mDatas.isEmpty() || mDatas.size() <= mPosSelected || mPosSelected < 0) {
            return DeviceNameType.All;
        } else {
            return mDatas.get(mPosSelected).getType();
        }
    }

    @NonNull
    @Override
    public DeviceTypeVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_type_item, parent, false);
        return new DeviceTypeVH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceTypeVH holder, int position) {
        DeviceName deviceName = mDatas.get(position);
        holder.mDeviceImg.setImageResource(deviceName.getResIcon());
        // The selected card gets a primary background with a white icon and white text; the others
        // get a white background, black text and the icon tint colour.
        if (position == mPosSelected) {
            holder.cardParent.setCardBackgroundColor(mContext.getResources().getColor(R.color.colorPrimary));
            holder.mDeviceImg.setColorFilter(mContext.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            holder.mDeviceName.setTextColor(mContext.getResources().getColor(R.color.white));
        } else {
            holder.cardParent.setCardBackgroundColor(mContext.getResources().getColor(R.color.white));
            holder.mDeviceName.setTextColor(mContext.getResources().getColor(R.color.black));
            holder.mDeviceImg.setColorFilter(mContext.getResources().getColor(R.color.color_icon_type_device), PorterDuff.Mode.SRC_ATOP);
        }
        // Also marks the inner frame as selected, so state-based drawables follow the highlight.
        holder.mCard.setSelected(position == mPosSelected);
        holder.mDeviceName.setText(deviceName.getName());
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public void setItemClickListener(ItemClickListener listener) {
        // A null is ignored, so any earlier listener stays registered.
        if (listener == null) {
            return;
        }

        mClickListener = new WeakReference<>(listener);
    }

    public class DeviceTypeVH extends RecyclerView.ViewHolder implements View.OnClickListener {
        private FrameLayout mCard;
        private ImageView mDeviceImg;
        private TextView mDeviceName;
        private CardView cardParent;

        public DeviceTypeVH(View itemView) {
            super(itemView);
            cardParent = itemView.findViewById(R.id.cardview_parent);
            mCard = itemView.findViewById(R.id.layout_device_type);
            mDeviceImg = itemView.findViewById(R.id.iv_device_type_icon);
            mDeviceName = itemView.findViewById(R.id.tv_device_type);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mClickListener != null && mClickListener.get() != null) {
                // The position can be RecyclerView.NO_POSITION (-1) while a layout is pending, and
                // it is passed on unchecked.
                mClickListener.get().onClickTypeDevice(getAdapterPosition());
            }
        }
    }

    public interface ItemClickListener {
        void onClickTypeDevice(int pos);
    }
}
