/*
 * Backs a single-choice list of icon types in which each row shows a name and a radio button, and
 * the adapter holds the one selected index. A tap anywhere on a row is passed to that row's radio
 * button. The button's listener reads the row position stored in its tag, moves the selection,
 * rebinds every row, and then passes the chosen item's icon type to the registered listener.
 * addIconTypes replaces the whole list, and setSelectIconType can mark a row either before or
 * after the data arrives.
 */
package com.galrelia.smarthome.ui.setting;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.model.setting.IconTypeInfo;

import java.util.ArrayList;
import java.util.List;

public class IconTypeAdapter extends BaseAdapter {

    public IconTypeChange mIconTypeChange;
    /**
     * -1 means no row is checked, and any index outside the list likewise matches no row.
     */
    private int mSelectedPosition = -1;
    private List<IconTypeInfo> mData = new ArrayList<>();

    public IconTypeAdapter() {
    }

    public void setIconTypeChange(IconTypeChange mIconTypeChange) {
        this.mIconTypeChange = mIconTypeChange;
    }

    public void setSelectIconType(int position) {
        mSelectedPosition = position;
        notifyDataSetChanged();
    }

    public void addIconTypes(List<IconTypeInfo> it) {
        // Holds the caller's list itself, so later edits to it only show after another notify; a
        // null list would make getCount throw.
        mData = it;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public IconTypeInfo getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            // Listeners are attached only when a row view is first inflated and stay on it when
            // the view is recycled, so they must not capture this call's position.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_setting, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);

            convertView.setOnClickListener(v -> holder.iconTypeChoose.performClick());

            holder.iconTypeChoose.setOnClickListener(v -> {
                // The tag is rewritten on every bind below, so it holds the row this view shows
                // now; a view first built for row 0 and reused for row 3 reports 3.
                int boundPosition = (int) v.getTag();
                // Updating the selection first rebinds all rows, which unchecks the previously
                // chosen button before the listener is told.
                setSelectIconType(boundPosition);
                if (mIconTypeChange != null) {
                    mIconTypeChange.onIconTypeChange(mData.get(boundPosition).getIconType());
                }
            });
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        IconTypeInfo item = getItem(position);
        // Must run on every bind, not only at inflation, or a recycled view would report its old
        // row.
        holder.iconTypeChoose.setTag(position);

        if (position == mSelectedPosition) {
            holder.iconTypeChoose.setChecked(true);
        } else {
            // Explicitly unchecking is needed because a recycled view may still carry the checked
            // state of the row it showed before.
            holder.iconTypeChoose.setChecked(false);
        }
        holder.iconTypeName.setText(item.getName());

        return convertView;
    }

    private static  class ViewHolder {
        TextView iconTypeName;
        RadioButton iconTypeChoose;

        public ViewHolder(View view) {
            iconTypeName = view.findViewById(R.id.le_title);
            iconTypeChoose = view.findViewById(R.id.rb_le_status);
        }
    }

    public interface IconTypeChange {
        void onIconTypeChange(String mIconType);
    }
}
