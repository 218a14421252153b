package com.galrelia.smarthome.ui.dashboard;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

/**
 * Back press for a screen that holds screens of its own: the last child on its back stack handles
 * the press first, else that child is popped. False when the screen has no child on its stack.
 */
public class BackPressImpl implements OnBackPressListener {

    private final Fragment parentFragment;

    public BackPressImpl(Fragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    @Override
    public boolean onBackPressed() {
        if (parentFragment == null || !parentFragment.isAdded()) return false;
        FragmentManager childManager = parentFragment.getChildFragmentManager();
        if (childManager.getBackStackEntryCount() == 0) return false;
        List<Fragment> children = childManager.getFragments();
        Fragment child = children.isEmpty() ? null : children.get(children.size() - 1);
        if (child instanceof OnBackPressListener && ((OnBackPressListener) child).onBackPressed()) {
            return true;
        }
        childManager.popBackStackImmediate();
        return true;
    }
}
