/*
 * Displays a list of ModeChooseInfo entries, each row showing a name, a detail text and a checkbox
 * that is checked only for the row at the stored selected position. Tapping the row layout toggles
 * the checkbox, and the checkbox's change listener then reports the row's adapter position to
 * ItemClickListener, whether the box became checked or unchecked. Changes made while binding are
 * kept from the listener by the holder's mBinding flag. setPosSelected only stores the index, so
 * the checkmark moves only when rows are bound again.
 */
package com.galrelia.smarthome.ui.mode;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.model.user.ModeChooseInfo;

import java.util.ArrayList;
import java.util.List;

public class ModeContextAdapter extends RecyclerView.Adapter<ModeContextAdapter.ContextAvailViewHolder> {
    private List<ModeChooseInfo> mDatas = new ArrayList<>();
    /**
     * Starts at -1, which no row position can equal, so no row is checked until a selection is
     * set.
     */
    private int mPosSelected = -1;
    private ItemClickListener mClickListener;

    public void setClickListener(ItemClickListener clickListener) {
        mClickListener = clickListener;
    }

    /**
     * Keeps the passed list itself rather than a copy and redraws every row; a null list would
     * fail in getItemCount.
     */
    public void setDatas(List<ModeChooseInfo> mDatas) {
        this.mDatas = mDatas;
        notifyDataSetChanged();
    }

    /**
     * Triggers no refresh, so the caller must notify the adapter or call setDatas for the new
     * choice to show.
     */
    public void setPosSelected(int posSelected) {
        mPosSelected = posSelected;
    }

    @NonNull
    @Override
    public ContextAvailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mode_context_item, parent, false);
        return new ContextAvailViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ContextAvailViewHolder holder, int position) {
        // The checkbox is bound from the selected position without reporting it to the listener.
        ModeChooseInfo modeChooseInfo = mDatas.get(position);

        holder.mContextName.setText(modeChooseInfo.getName());
        holder.mContextDetail.setText(modeChooseInfo.getDetail());
        holder.mBinding = true;
        holder.mDeviceCbx.setChecked(position == mPosSelected);
        // Cleared right after so that later taps by the user do reach the listener.
        holder.mBinding = false;
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }


    public class ContextAvailViewHolder extends RecyclerView.ViewHolder {
        private TextView mContextName;
        private TextView mContextDetail;
        private CheckBox mDeviceCbx;
        /**
         * True only around the setChecked call in onBindViewHolder.
         */
        private boolean mBinding;

        public ContextAvailViewHolder(@NonNull View itemView) {
            super(itemView);
            mContextName = itemView.findViewById(R.id.context_name);
            mContextDetail = itemView.findViewById(R.id.context_detail);
            mDeviceCbx = itemView.findViewById(R.id.cbx_choose_context);
            RelativeLayout mLayout = itemView.findViewById(R.id.rel_context);
            mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes through the checkbox rather than the listener directly, so a row tap
                    // and a tap on the box itself report the same way.
                    mDeviceCbx.setChecked(!mDeviceCbx.isChecked());
                }
            });
            mDeviceCbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(mClickListener != null && !mBinding){
                        mClickListener.onModeChoose(getAdapterPosition());
                    }
                }
            });
        }


    }

    public interface ItemClickListener {
        void onModeChoose(int pos);
    }
}
