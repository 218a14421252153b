// Stand-in for QuickAction (me.piruin.quickaction), which no registry serves: only what the app calls.
// The menu's look (gradient, colours, divider) is kept as set; the app never shows one (no show call),
// so only the items, the click listener and dismissal are live.
package me.piruin.quickaction;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import java.util.ArrayList;
import java.util.List;

public class QuickAction {
    public interface OnActionItemClickListener {
        void onItemClick(ActionItem item);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    private static int defaultColor;
    private static int defaultTextColor;

    private final Context context;
    private final int orientation;
    private final List<ActionItem> items = new ArrayList<>();
    private OnActionItemClickListener clickListener;
    private OnDismissListener dismissListener;
    private GradientDrawable background;
    private int arrowColor = defaultColor;
    private int textColorRes;
    private int dividerColorRes;
    private boolean dividerEnabled;

    public QuickAction(Context context, int orientation) {
        this.context = context;
        this.orientation = orientation;
    }

    public static void setDefaultColor(int color) { defaultColor = color; }

    public static void setDefaultTextColor(int color) { defaultTextColor = color; }

    public void setGradientColor(GradientDrawable.Orientation mode, int[] colors, int arrowColor) {
        background = new GradientDrawable(mode, colors);
        this.arrowColor = arrowColor;
    }

    public void setTextColorRes(int colorRes) { textColorRes = colorRes; }

    public void setDividerColorRes(int colorRes) { dividerColorRes = colorRes; }

    public void setEnabledDivider(boolean enabled) { dividerEnabled = enabled; }

    public void addActionItem(ActionItem item) { items.add(item); }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) { clickListener = listener; }

    public void setOnDismissListener(OnDismissListener listener) { dismissListener = listener; }

    public void dismiss() {
        if (dismissListener != null) dismissListener.onDismiss();
    }
}
