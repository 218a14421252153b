/*
 * Callbacks for checking device rows by position, plus an optional add action and a nested remove
 * callback.
 */
package com.galrelia.smarthome.ui.device;

import android.widget.CheckBox;

public interface ItemChooseDeviceListener {

    void onItemCheckChange(CheckBox checkBox, int position);

    default void onAddDevice() {}

    interface ItemRemoveDeviceListener{
        void onItemRemove(int position);
    }
}
