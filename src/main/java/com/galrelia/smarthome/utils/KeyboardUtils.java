/*
 * Detects the soft keyboard from layouts of an activity's content view. On each global layout the
 * visible window frame is compared with the root view's height, and the listener is called only
 * when the shown state changes. LISTENERS maps each listener to its own instance, so adding a
 * listener again first detaches the old one. removeKeyboardToggleListener stops the callbacks and
 * drops the static reference to the view.
 */
package com.galrelia.smarthome.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells a listener when the soft keyboard of an activity shows or hides, and how tall it is.
 */
public class KeyboardUtils implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardToggleListener {
        void onToggleSoftKeyboard(boolean isVisible, int keyboardHeight);
    }

    private static final Map<SoftKeyboardToggleListener, KeyboardUtils> LISTENERS = new HashMap<>();

    private final View rootView;
    private final SoftKeyboardToggleListener callback;
    /**
     * Boxed so that null means nothing has been reported yet, and the first layout always calls
     * the listener.
     */
    private Boolean wasVisible;

    private KeyboardUtils(Activity activity, SoftKeyboardToggleListener listener) {
        callback = listener;
        rootView = activity.findViewById(android.R.id.content);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public static void addKeyboardToggleListener(Activity activity, SoftKeyboardToggleListener listener) {
        removeKeyboardToggleListener(listener);
        LISTENERS.put(listener, new KeyboardUtils(activity, listener));
    }

    public static void removeKeyboardToggleListener(SoftKeyboardToggleListener listener) {
        KeyboardUtils utils = LISTENERS.remove(listener);
        if (utils != null) utils.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(utils);
    }

    /**
     * The keyboard counts as shown when it covers more than 15% of the screen.
     */
    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        int screenHeight = rootView.getRootView().getHeight();
        // Example: with a root 2000 px tall and a visible frame bottom of 1200, this gives 800 px,
        // above the 300 px threshold, so the keyboard counts as shown.
        int keyboardHeight = screenHeight - visible.bottom;
        boolean isVisible = keyboardHeight > screenHeight * 0.15;
        if (wasVisible == null || wasVisible != isVisible) {
            wasVisible = isVisible;
            callback.onToggleSoftKeyboard(isVisible, isVisible ? keyboardHeight : 0);
        }
    }
}
