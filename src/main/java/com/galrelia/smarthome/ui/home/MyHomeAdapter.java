/*
 * Lists homes in a RecyclerView, showing each home's image, name and the current user's role in
 * it, and reports taps by position to one listener. A role is found from the home's token, with
 * member checked first, then admin, and owner otherwise.
 */
package com.galrelia.smarthome.ui.home;

import android.content.Context;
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

public class MyHomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ItemClickListener {
        void onHomeClicked(int position);
    }

    public MyHomeAdapter(Context context) {
        mContext = context;
        mDatas = new ArrayList<>();
    }

    private Context mContext;
    private List<AreaEntity> mDatas;
    private ItemClickListener mItemClickListener;


    public void addItemClickListener(ItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    /**
     * Keeps the given list itself rather than a copy, then redraws the whole list.
     */
    public void addAll(List<AreaEntity> listData) {
        this.mDatas = listData;
        notifyDataSetChanged();
    }

    public void clear() {
        // Empties the list in use, which after addAll is the caller's own list.
        mDatas.clear();
        notifyDataSetChanged();
    }

    public AreaEntity getItem(int position) {
        // Throws if position is outside the current list.
        return mDatas.get(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.my_home_item, parent, false);
        return new HomeViewHolder(convertView);
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public static class HomeViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView mHomeIcon;
        public TextView mHomeName;
        public TextView mHomeRole;


        public HomeViewHolder(View itemView) {
            super(itemView);
            mHomeIcon = itemView.findViewById(R.id.home_icon);
            mHomeName = itemView.findViewById(R.id.home_name);
            mHomeRole = itemView.findViewById(R.id.home_role);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
        AreaEntity model = mDatas.get(i);
        String homeRole;
        // Member wins over admin; a token matching neither shows the owner label.
        if (UserPreferencesUtils.isMember(mContext, model.getToken())) {
            homeRole = mContext.getString(R.string.italic_member);
        } else if (UserPreferencesUtils.isAdmin(mContext, model.getToken())) {
            homeRole = mContext.getString(R.string.italic_admin);
        } else {
            homeRole = mContext.getString(R.string.italic_owner);
        }

        // A null or empty image URL shows the default home drawable.
        if (model.getImageUrl() == null || model.getImageUrl().isEmpty()) {
            ((HomeViewHolder) holder).mHomeIcon.setActualImageResource(R.drawable.ic_home_default);
        } else {
            ((HomeViewHolder) holder).mHomeIcon.setImageURI(model.getImageUrl());
        }
        ((HomeViewHolder) holder).mHomeName.setText(model.getName());
        ((HomeViewHolder) holder).mHomeRole.setText(homeRole);

        ((HomeViewHolder) holder).itemView.setOnClickListener(view -> {
            if (mItemClickListener != null) {
                mItemClickListener.onHomeClicked(i);
            }
        });
    }
}
