/*
 * Shows a list of string-keyed maps as two-line rows of the platform's simple_list_item_2 layout.
 * The first line is the name entry, with the strength entry used as a drawable resource id drawn
 * at its end. The second line shows the MAC entry for type 3. For any other type it is set to
 * empty text, which also clears text left in a reused row. The list is held as given, not copied.
 */
package com.galrelia.smarthome.ui.device.addble;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galrelia.smarthome.service.ble.rtk.config.ListFromScanObj;

import java.util.HashMap;
import java.util.List;

/**
 * The rows of ListFromScanObj: the access point's name with its signal strength beside it. Type 2
 * is a Wi-Fi list, type 3 the access point the device joined, which also shows its MAC.
 */
public class ListBaseAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<HashMap<String, Object>> mRows;
    private final int mType;

    public ListBaseAdapter(Context context, List<HashMap<String, Object>> rows, int type) {
        mContext = context;
        mRows = rows;
        mType = type;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows, and getItem and getView are not
        // asked for any position.
        return mRows == null ? 0 : mRows.size();
    }

    @Override
    public Object getItem(int position) {
        return mRows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
        HashMap<String, Object> row = mRows.get(position);
        TextView name = view.findViewById(android.R.id.text1);
        // String.valueOf shows a missing name as the text "null" rather than failing.
        name.setText(String.valueOf(row.get(ListFromScanObj.KEY_NAME)));
        name.setCompoundDrawablesWithIntrinsicBounds(0, 0, (Integer) row.get(ListFromScanObj.KEY_STRENGTH), 0);
        ((TextView) view.findViewById(android.R.id.text2))
                .setText(mType == 3 ? String.valueOf(row.get(ListFromScanObj.KEY_MAC)) : "");
        return view;
    }
}
