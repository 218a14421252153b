/*
 * Binds a list of ModeAirInfo entries to rows, each with a tinted icon, a background card and a
 * mode name, and reports taps through ItemClickListener with the tapped adapter position. Callers
 * fill it with addDatas, which swaps in the list and redraws every row. Each row's highlight comes
 * from its entry's isActive flag. setModeClick decides whether that highlight is shown at all:
 * with MODE_AIR, active rows are drawn selected, and with any other value every row is drawn
 * plain. getPosItemSelected turns a mode name into a row position.
 */
package com.galrelia.smarthome.ui.device.ir.airconditioner;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.model.ModeAirInfo;
import com.galrelia.smarthome.ui.device.DeviceUtils;
import com.galrelia.smarthome.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class ModeAirAdapter extends RecyclerView.Adapter<ModeAirAdapter.AirViewHolder> {

    public static final int MODE_AIR = 1;
    public static final int MODE_FAN = 2;
    private Context mContext;
    private List<ModeAirInfo> mDatas;
    private ItemClickListener mItemClickListener;
    /**
     * Defaults to MODE_AIR, so highlights show until setModeClick passes another value. Changing
     * it does not redraw rows by itself; the change appears on the next bind or addDatas call.
     */
    private int mModeClick = MODE_AIR;

    public ModeAirAdapter(Context context) {
        mContext = context;
        mDatas = new ArrayList<>();
    }

    public ModeAirInfo getItem(int pos) {
        return mDatas.get(pos);
    }

    public void setModeClick(int modeClick) {
        mModeClick = modeClick;
    }

    /**
     * Linear search on exact, case-sensitive name equality, where the first match wins. A miss
     * also returns 0, so a result of 0 can't tell "first item" from "not found". With names [Cool,
     * Heat, Dry], "Dry" gives 2 and "Auto" gives 0.
     */
    public int getPosItemSelected(String keyName) {
        int position = 0;
        for (int i = 0; i < mDatas.size(); i++) {
            if (mDatas.get(i).getModeName().equals(keyName)) {
                position = i;
                break;
            }
        }
        LogUtils.e("getPosItemSelected " + position + " with item " + keyName);
        return position;
    }

    @Override
    public AirViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.air_mode_item, parent, false);
        return new AirViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AirViewHolder holder, int position) {
        ModeAirInfo data = mDatas.get(position);
        boolean selected = data.isActive();

        holder.mModeImg.setImageResource(data.getResId());
        // Only in air mode does isActive show, as a white icon tint, a selected card and label,
        // and a bold name. Style 1 in setTypeface is Typeface.BOLD and 0 is NORMAL.
        if (mModeClick == MODE_AIR) {
            if (selected) {
                holder.mModeImg.setColorFilter(mContext.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            } else {
                holder.mModeImg.setColorFilter(mContext.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
            }
            holder.mBgCard.setSelected(selected);
            holder.mModeName.setSelected(selected);
            holder.mModeName.setTypeface(null, selected ? 1 : 0);

        } else {
            // Every other mode resets all three views, because a recycled holder may still carry
            // the selected state from an earlier bind.
            holder.mModeImg.setColorFilter(mContext.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
            holder.mBgCard.setSelected(false);
            holder.mModeName.setSelected(false);
            holder.mModeName.setTypeface(null, 0);
        }
        holder.mModeName.setText(data.getModeName());
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    /**
     * Keeps the caller's list itself rather than a copy. Later changes to that list show only
     * after another notify call, and the list must not be null because getItemCount calls size on
     * it.
     */
    public void addDatas(List<ModeAirInfo> data) {
        mDatas = data;
        notifyDataSetChanged();
    }

    public void setItemClickListener(ItemClickListener listener) {
        mItemClickListener = listener;
    }

    public class AirViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView mModeImg;
        private TextView mModeName;
        private FrameLayout mBgCard;

        public AirViewHolder(View itemView) {
            super(itemView);
            mBgCard = itemView.findViewById(R.id.bg_card);
            mModeImg = itemView.findViewById(R.id.mode_icon);
            mModeName = itemView.findViewById(R.id.mode_name);
            // The holder is handed to DeviceUtils as the listener. No other click listener is set
            // here, so onClick below depends on that call.
            DeviceUtils.INSTANCE.setPushDownAnim(itemView, this);
        }

        @Override
        public void onClick(View v) {
            if (mItemClickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the list is being
                // updated, so a listener that calls getItem should check for it.
                mItemClickListener.onItemClick(v, this.getAdapterPosition());
            }
        }

    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
