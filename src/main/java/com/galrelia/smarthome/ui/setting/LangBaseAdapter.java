/*
 * Backs a single-choice list of languages in which each row shows a language name and a radio
 * button, and the adapter holds the one selected index. A tap on the row is forwarded to the radio
 * button. The button's listener selects the row, rebinds all rows, and then sends that item's
 * language code to the registered listener. The row position comes from a field in the view holder
 * that is refreshed on every bind. addLangs replaces the whole list, and setSelectLanguage can
 * mark a row from outside.
 */
package com.galrelia.smarthome.ui.setting;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.model.setting.LangInfo;

import java.util.ArrayList;
import java.util.List;

public class LangBaseAdapter extends BaseAdapter {

    public LanguageChange mLanguageChange;
    /**
     * -1 leaves every row unchecked until a selection is set.
     */
    private int mSelectedPosition = -1;
    private List<LangInfo> mData = new ArrayList<>();

    public LangBaseAdapter() {
    }

    public void setLanguageChange(LanguageChange mLanguageChange) {
        this.mLanguageChange = mLanguageChange;
    }

    public void setSelectLanguage(int position) {
        mSelectedPosition = position;
        notifyDataSetChanged();
    }

    public void addLangs(List<LangInfo> it) {
        // Keeps the caller's list rather than a copy; a null list would make getCount throw.
        mData = it;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public LangInfo getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // All rows share id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_setting, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);

            // Clicking the row body behaves exactly like clicking its radio button, so both paths
            // share one listener.
            convertView.setOnClickListener(v -> holder.langChoose.performClick());

            holder.langChoose.setOnClickListener(v -> {
                // holder.position, not the captured position, because this listener lives as long
                // as the view and the view is reused for other rows.
                setSelectLanguage(holder.position);
                // Language code is read from the data, while the row shows getNameLang.
                String mLanguageChoose = mData.get(holder.position).getLang();
                if (mLanguageChange != null) {
                    mLanguageChange.onLanguageChange(mLanguageChoose);
                }
            });
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Refreshed on each bind so the click listener above always sees the row currently shown.
        holder.position = position;
        LangInfo item = getItem(position);

        if (position == mSelectedPosition) {
            holder.langChoose.setChecked(true);
        } else {
            // Needed because recycled views keep their previous checked state.
            holder.langChoose.setChecked(false);
        }
        holder.langName.setText(item.getNameLang());

        return convertView;
    }

    private static  class ViewHolder {
        TextView langName;
        RadioButton langChoose;
        int position;

        public ViewHolder(View view) {
            langName = view.findViewById(R.id.le_title);
            langChoose = view.findViewById(R.id.rb_le_status);
        }
    }

    public interface LanguageChange {
        void onLanguageChange(String mLanguageChoose);
    }
}
