/*
 * Callbacks from the bottom menu; onItemClick receives the tapped item's id, or its position when
 * unset.
 */
package com.galrelia.smarthome.utils.view.menu.bottom;

public interface BottomMenuLayoutListener {
    void onItemClick(int idItemClick);

    interface LayoutChangeListener {
        void onLayoutChange(boolean layoutStatus);
    }

    interface HeaderInteractionListener {
        void onSwitchChanged(boolean checked);
    }
}
