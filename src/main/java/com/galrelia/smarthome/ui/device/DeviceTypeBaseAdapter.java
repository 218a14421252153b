/*
 * Shows device types, each an icon and a name, in a RecyclerView and reports taps by adapter
 * position. The list starts empty and addDatas replaces it wholesale and rebinds every row. The
 * click listener is held strongly and may be null, in which case taps do nothing.
 */
package com.galrelia.smarthome.ui.device;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.model.DeviceTypeInfo;

import java.util.ArrayList;
import java.util.List;

public class DeviceTypeBaseAdapter extends RecyclerView.Adapter<DeviceTypeBaseAdapter.ViewHolder> {
    private List<DeviceTypeInfo> mDatas = new ArrayList<>();
    private ItemClickListener mOnItemClickListener;

    public void setItemClickListener(ItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_type_add_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DeviceTypeInfo info = mDatas.get(position);
        holder.mDeviceImg.setImageResource(info.getResId());
        holder.mDeviceName.setText(info.getDeviceName());
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public void addDatas(List<DeviceTypeInfo> datas) {
        // Stores the caller's list reference, not a copy; it must be non-null, because
        // getItemCount calls size on it.
        this.mDatas = datas;
        notifyDataSetChanged();
    }

    /**
     * Returns 0 for every position, so item ids do not tell items apart.
     */
    @Override
    public long getItemId(int position) {
        return 0L;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView mDeviceImg;
        private TextView mDeviceName;
        private ConstraintLayout mConstraintLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            mDeviceImg = itemView.findViewById(R.id.iv_device_type_icon);
            mDeviceName = itemView.findViewById(R.id.tv_device_type);
            mConstraintLayout = itemView.findViewById(R.id.constrain_add_device);

            // The listener field is read when the tap happens, so a listener set after the holders
            // were created still receives clicks.
            itemView.setOnClickListener(view -> {
                if (mOnItemClickListener != null) {
                    // This can be RecyclerView.NO_POSITION (-1) if the holder's position is not
                    // yet known.
                    mOnItemClickListener.onItemClick(getAdapterPosition());
                }
            });
        }
    }

    public interface ItemClickListener {
        void onItemClick(int pos);
    }
}
