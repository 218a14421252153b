/*
 * Feeds a RecyclerView of homes on the settings screen. An entry with no token is drawn as an
 * add-home tile, and every other entry is drawn as a home row with an icon, a name and a role
 * label. The current home's token is read once at construction. The row with that token is
 * highlighted, gets a bold role and shows the current label. The position passed to setHomeChoose
 * is highlighted too. All clicks go to a single ItemClickListener: tapping a home calls
 * onHomeChosen, long-pressing it calls onHomeLongClicked with its icon view, and tapping the add
 * tile calls onAddHome.
 */
package com.galrelia.smarthome.ui.setting.home;

import android.content.Context;
import android.graphics.Typeface;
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
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.UserPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

public class SettingMyHomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_ADD = 2;
    /**
     * -1 means no home has been picked in this list, so only the current home is highlighted.
     */
    private int mSelectedPosition = -1;
    private List<AreaEntity> mDatas;
    private Context mContext;
    /**
     * Read once here, so a later change of the stored home token is not reflected until a new
     * adapter is made.
     */
    private String mHomeToken;
    private ItemClickListener mItemClickListener;

    public SettingMyHomeAdapter(Context context) {
        this.mContext = context;
        this.mDatas = new ArrayList<>();
        this.mHomeToken = AppTokenManager.getInstance().getHomeToken(mContext);
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    public void addItemClickListener(ItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    public void addAll(List<AreaEntity> data) {
        // Keeps the caller's list, so removeHome and clear below change that same list.
        this.mDatas = data;
        notifyDataSetChanged();
    }

    public void removeHome(AreaEntity homeEntity) {
        // List.remove(Object) drops only the first entry equal to homeEntity and does nothing if
        // none matches.
        mDatas.remove(homeEntity);
        notifyDataSetChanged();
    }

    public void clear() {
        this.mDatas.clear();
        notifyDataSetChanged();
    }

    public AreaEntity getItem(int position) {
        return mDatas.get(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType, so tokenless entries get the add layout.
        if (viewType == TYPE_ADD) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.add_home_item, parent, false);
            return new AddHomeViewHolder(view);
        } else {
            View view = LayoutInflater.from(mContext).inflate(R.layout.setting_my_home_item, parent, false);
            return new HomeViewHolder(view);
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Entries without a token are the "add home" item
        if (TextUtils.isEmpty(mDatas.get(position).getToken())) {
            return TYPE_ADD;
        }
        return TYPE_NORMAL;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        // Add tiles need no per-row binding; their only behaviour is the click listener set when
        // they are created.
        if (holder.getItemViewType() != TYPE_ADD) {
            final AreaEntity item = mDatas.get(position);
            String homeRole = "";
            // Checked in order member, then admin; a token that is neither is labelled owner.
            if (UserPreferencesUtils.isMember(mContext, item.getToken())) {
                homeRole = mContext.getString(R.string.italic_member);
            } else if (UserPreferencesUtils.isAdmin(mContext, item.getToken())) {
                homeRole = mContext.getString(R.string.italic_admin);
            } else {
                homeRole = mContext.getString(R.string.italic_owner);
            }
            HomeViewHolder homeViewHolder = (HomeViewHolder) holder;
            homeViewHolder.mHomeIcon.setImageURI(item.getImageUrl());
            homeViewHolder.mHomeName.setText(item.getName());
            homeViewHolder.mHomeRole.setText(homeRole);
            // A row is highlighted if it is the current home or the chosen position, so with the
            // current home at 0 and setHomeChoose(2), rows 0 and 2 both show as selected.
            if (!mHomeToken.equals(item.getToken()) && position != mSelectedPosition) {
                homeViewHolder.lItem.setSelected(false);
            } else {
                homeViewHolder.lItem.setSelected(true);
            }
            // The name is always bold. The role is bold, and the current label shown, only
            // for the current home.
            if(mHomeToken.equals(item.getToken())) {
                homeViewHolder.mHomeName.setTypeface(Typeface.DEFAULT_BOLD);
                homeViewHolder.mHomeRole.setTypeface(Typeface.DEFAULT_BOLD);
                homeViewHolder.tCurrent.setVisibility(View.VISIBLE);
            } else {
                homeViewHolder.mHomeName.setTypeface(Typeface.DEFAULT_BOLD);
                homeViewHolder.mHomeRole.setTypeface(Typeface.DEFAULT);
                homeViewHolder.tCurrent.setVisibility(View.GONE);
            }
        }
    }

    public class HomeViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView mHomeIcon;
        public TextView mHomeName;
        public TextView mHomeRole;
        public TextView tCurrent;
        public View lItem;

        public HomeViewHolder(View view) {
            super(view);
            mHomeIcon = view.findViewById(R.id.home_icon);
            mHomeName = view.findViewById(R.id.home_name);
            mHomeRole = view.findViewById(R.id.home_role);
            tCurrent = view.findViewById(R.id.txt_current);
            lItem = view.findViewById(R.id.linear_item);
            // Listeners are set once per holder and report the holder's position at click time, so
            // they stay correct when the holder is reused.
            view.setOnLongClickListener(v -> {
                if (mItemClickListener != null) {
                    // getAdapterPosition may be -1 (NO_POSITION) while an update is pending, and
                    // the listener gets that value as is.
                    mItemClickListener.onHomeLongClicked(getAdapterPosition(), mHomeIcon);
                }
                // Returning false leaves the long press unhandled, so on release the click
                // listener below also runs and onHomeChosen follows onHomeLongClicked.
                return false;
            });
            view.setOnClickListener(v -> {
                if (mItemClickListener != null) {
                    mItemClickListener.onHomeChosen(getPosition());
                }
            });
        }
    }

    public class AddHomeViewHolder extends RecyclerView.ViewHolder {
        public AddHomeViewHolder(View view) {
            super(view);
            // The add tile carries no position; it only signals that a new home is requested.
            view.setOnClickListener(v -> {
                if (mItemClickListener != null) {
                    mItemClickListener.onAddHome();
                }
            });
        }
    }

    public void setHomeChoose(int position) {
        // Rebinding all rows moves the highlight; the current home stays highlighted as well,
        // since its check does not depend on this value.
        mSelectedPosition = position;
        notifyDataSetChanged();
    }

    public interface ItemClickListener {
        void onHomeLongClicked(int position, View imageHome);
        void onHomeChosen(int position);
        void onAddHome();
    }
}
