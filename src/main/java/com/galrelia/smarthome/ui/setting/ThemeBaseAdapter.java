/*
 * Backs a single-choice list of themes in which each row shows a theme name and a radio button. A
 * tap on the row is forwarded to the radio button. The button's listener selects that row, rebinds
 * all rows, and reports the row's index to the registered ThemeChange listener. It passes the
 * index, not a value taken from the ThemeInfo. The index comes from the view holder, which is
 * updated on every bind. addThemes replaces the list, and setSelectTheme marks a row from outside.
 */
package com.galrelia.smarthome.ui.setting;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.model.setting.ThemeInfo;

import java.util.ArrayList;
import java.util.List;

public class ThemeBaseAdapter extends BaseAdapter {

    public ThemeChange mThemeChange;
    /**
     * -1 means no theme row is checked.
     */
    private int mSelectedPosition = -1;
    private List<ThemeInfo> mData = new ArrayList<>();

    public ThemeBaseAdapter() {
    }

    public void setSelectTheme(int position) {
        this.mSelectedPosition = position;
        this.notifyDataSetChanged();
    }

    public void addThemes(List<ThemeInfo> data) {
        // Keeps the given list itself; a null list would make getCount throw.
        this.mData = data;
        this.notifyDataSetChanged();
    }

    /**
     * Despite its name, this registers the ThemeChange listener that receives theme clicks.
     */
    public void setLanguageChange(ThemeChange mThemeChange) {
        this.mThemeChange = mThemeChange;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public ThemeInfo getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_setting, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);

            convertView.setOnClickListener(v -> holder.themChoose.performClick());

            holder.themChoose.setOnClickListener(v -> {
                // The list index doubles as the theme id, so a tap on the third row sends
                // onThemeChange(2).
                setSelectTheme(holder.position);
                if (mThemeChange != null) {
                    mThemeChange.onThemeChange(holder.position);
                }
            });
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Updated on each bind because the click listener is attached once per view and the view
        // is reused for other rows.
        holder.position = position;

        ThemeInfo item = getItem(position);
        if (position == mSelectedPosition) {
            holder.themChoose.setChecked(true);
        } else {
            // Clears any checked state left from the row this recycled view showed before.
            holder.themChoose.setChecked(false);
        }
        holder.themeName.setText(item.getNameTheme());

        return convertView;
    }

    private static class ViewHolder {
        TextView themeName;
        RadioButton themChoose;
        int position;

        public ViewHolder(View view) {
            themeName = view.findViewById(R.id.le_title);
            themChoose = view.findViewById(R.id.rb_le_status);
        }
    }

    public interface ThemeChange {
        void onThemeChange(int themeId);
    }
}
