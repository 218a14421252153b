/*
 * Lists recent homes in a RecyclerView with each home's image, name and the user's role there, and
 * reports taps by position to one listener. The holder adds its own click listener when it is
 * created, but each bind replaces it with one that reports the bound position, so the bind
 * listener is the one that runs.
 */
package com.galrelia.smarthome.ui.home;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.utils.UserPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

public class MyHomeRecentAdapter extends RecyclerView.Adapter<MyHomeRecentAdapter.HomeViewHolder> {

    public interface ItemClickListener {
        void onHomeRecentClicked(int position);
    }

    public MyHomeRecentAdapter(Context context) {
        mContext = context;
        mDatas = new ArrayList<>();
    }

    /**
     * Adapter state shared with the inner holder class, which reads mItemClickListener through the
     * outer instance.
     */
    private Context mContext;
    private List<AreaEntity> mDatas;
    private ItemClickListener mItemClickListener;


    public void addItemClickListener(ItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    public void addAll(List<AreaEntity> listData) {
        // Stores the caller's list, not a copy, and redraws every row.
        this.mDatas = listData;
        notifyDataSetChanged();
    }

    public void clear() {
        // Clears the list in use, which after addAll is the caller's list.
        mDatas.clear();
        notifyDataSetChanged();
    }

    public AreaEntity getItem(int position) {
        return mDatas.get(position);
    }

    @NonNull
    @Override
    public HomeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.my_home_item_recent, parent, false);
        return new HomeViewHolder(convertView);
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    /**
     * Non-static so its click handler can reach the adapter's listener; once a row is bound, the
     * bind listener replaces this one.
     */
    final class HomeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private SimpleDraweeView mModeIcon;
        private TextView mHomeName;
        private TextView mHomeRole;

        HomeViewHolder(View convertView) {
            super(convertView);
            mModeIcon = convertView.findViewById(R.id.home_icon);
            mHomeName = convertView.findViewById(R.id.home_name);
            mHomeRole = convertView.findViewById(R.id.home_role);
            convertView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mItemClickListener != null) {
                // getAdapterPosition gives the row's current position when the click happens.
                mItemClickListener.onHomeRecentClicked(getAdapterPosition());
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull HomeViewHolder holder, final int position) {
        AreaEntity model = mDatas.get(position);
        // TextUtils.isEmpty is true for both null and an empty URL, so either shows the default
        // drawable.
        if (TextUtils.isEmpty(model.getImageUrl())) {
            holder.mModeIcon.setActualImageResource(R.drawable.ic_home_default);
        } else {
            holder.mModeIcon.setImageURI(model.getImageUrl());
        }
        String homeRole;
        // Member is checked before admin; neither means owner.
        if (UserPreferencesUtils.isMember(mContext, model.getToken())) {
            homeRole = mContext.getString(R.string.italic_member);
        } else if (UserPreferencesUtils.isAdmin(mContext, model.getToken())) {
            homeRole = mContext.getString(R.string.italic_admin);
        } else {
            homeRole = mContext.getString(R.string.italic_owner);
        }
        holder.mHomeName.setText(model.getName());
        holder.mHomeRole.setText(homeRole);

        // Replaces the holder's own listener and reports the position passed to this bind.
        holder.itemView.setOnClickListener(view -> {
            if (mItemClickListener != null) {
                mItemClickListener.onHomeRecentClicked(position);
            }
        });
    }
}
