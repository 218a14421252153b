/*
 * Binds ModeAirInfo entries to fan-mode rows made of an icon frame and a title, and passes taps to
 * ItemClickListener with the adapter position. Each row is drawn selected and bold when its entry
 * is active. Unlike the air adapter, it always shows the active state and labels rows with
 * getTitle, while getPosItemSelected still matches on getModeName.
 */
package com.galrelia.smarthome.ui.device.ir.airconditioner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.model.ModeAirInfo;

import java.util.ArrayList;
import java.util.List;

public class ModeFanAdapter extends RecyclerView.Adapter<ModeFanAdapter.FanViewHolder> {

    private Context mContext;
    private List<ModeAirInfo> mDatas;
    private ItemClickListener mItemClickListener;

    public ModeFanAdapter(Context context) {
        mContext = context;
        mDatas = new ArrayList<>();
    }

    /**
     * Returns the first index whose mode name equals keyName exactly, or 0 when none does. For
     * example, names [Low, Mid, High] with "High" give 2, and "Turbo" gives 0.
     */
    public int getPosItemSelected(String keyName) {
        for (int i = 0; i < mDatas.size(); i++) {
            if (mDatas.get(i).getModeName().equals(keyName)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public FanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fan_mode_item, parent, false);
        return new FanViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final FanViewHolder holder, int position) {
        ModeAirInfo data = mDatas.get(position);
        boolean selected = data.isActive();

        // Both views get selected set to true or false on every bind, so recycled rows never keep
        // an old highlight. Style 1 below is Typeface.BOLD and 0 is NORMAL.
        holder.mModeImg.setSelected(selected);
        holder.mModeName.setSelected(selected);

        holder.mModeImg.requestLayout();
        holder.mModeName.setText(data.getTitle());
        holder.mModeName.setTypeface(null, selected ? 1 : 0);
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    /**
     * Stores the given list reference, not a copy, and redraws every row. The list must not be
     * null because getItemCount calls size on it.
     */
    public void addDatas(List<ModeAirInfo> data) {
        mDatas = data;
        notifyDataSetChanged();
    }

    public void setItemClickListener(ItemClickListener listener) {
        mItemClickListener = listener;
    }

    public class FanViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private FrameLayout mModeImg;
        private TextView mModeName;

        public FanViewHolder(View itemView) {
            super(itemView);
            mModeImg = itemView.findViewById(R.id.mode_icon);
            mModeName = itemView.findViewById(R.id.mode_name);
            // Here the whole row is the click target, registered directly on the item view.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(v, this.getAdapterPosition());
            }
        }

    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
