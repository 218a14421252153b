package com.galrelia.smarthome;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

/**
 * The tests' one way to touch a screen, on the phone-sized window that robolectric.properties sets: taps, long
 * presses, typing and row picks go through here, and each refuses a view that a user could not use: not shown, of 0
 * width or height, outside the window once scrolled to, showing nothing (no text, no image, no child that shows one),
 * on a layer that lets a view beneath it show through (it covers a shown sibling whole and draws no background), or
 * in a window that draws no background (as a dialog window the code makes transparent) with no view around it that
 * draws one.
 */
public final class Touch {
    private Touch() {
    }

    /** Taps the view, a second after the last touch (the screens drop quicker taps). */
    public static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        usable(view).performClick();
        framesDrawn();
    }

    public static void tap(View screen, int id) {
        tap(screen.findViewById(id));
    }

    public static void longPress(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        usable(view).performLongClick();
        framesDrawn();
    }

    /** Types the text into the field, as the keyboard would replace what it held. */
    public static void type(View field, CharSequence text) {
        ((TextView) usable(field)).setText(text);
        framesDrawn();
    }

    public static void type(View screen, int id, CharSequence text) {
        type(screen.findViewById(id), text);
    }

    /** The list's row at the position, as the list lays it out on the screen once scrolled to. */
    public static View row(RecyclerView list, int position) {
        return row(list, position, 3);
    }

    private static View row(RecyclerView list, int position, int retakes) {
        usable(list);
        list.scrollToPosition(position);
        framesDrawn();
        // A row that the list still animates away is no row a user can take: the list settles first.
        for (int frame = 0; frame < 40 && list.isAnimating(); frame++) framesDrawn();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) throw new AssertionError("row " + position + " of " + name(list) + " is not laid out");
        try {
            return usable(holder.itemView);
        } catch (AssertionError refused) {
            // The list took the row away during these frames (its data came again): the row it lays out now is taken.
            if (holder.itemView.getParent() == list || retakes == 0) throw refused;
            return row(list, position, retakes - 1);
        }
    }

    public static View row(AdapterView<?> list, int position) {
        usable(list);
        list.setSelection(position);
        framesDrawn();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null) throw new AssertionError("row " + position + " of " + name(list) + " is not laid out");
        return usable(row);
    }

    /** The view, once it is seen to be one a user can use; else the test fails saying why. */
    public static View usable(View view) {
        if (view == null) throw new AssertionError("no such view on the screen");
        framesDrawn();
        if (!view.isShown()) throw new AssertionError(name(view) + " is not shown");
        if (view.getWidth() == 0 || view.getHeight() == 0)
            throw new AssertionError(name(view) + " is " + view.getWidth() + "x" + view.getHeight() + " px");
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        framesDrawn();
        Rect seen = new Rect();
        View window = view.getRootView();
        if (!view.getGlobalVisibleRect(seen) || seen.isEmpty()
                || !seen.intersect(0, 0, window.getWidth(), window.getHeight()))
            throw new AssertionError(name(view) + " is outside the window (" + window.getWidth() + "x" + window.getHeight() + ")");
        if (!showsSomething(view)) throw new AssertionError(name(view) + " shows nothing: no text, no image");
        View opaque = null;
        for (View layer = view; layer.getParent() instanceof ViewGroup; layer = (View) layer.getParent()) {
            if (drawsBackground(layer)) opaque = layer;
            View beneath = beneath(layer, opaque);
            if (beneath != null)
                throw new AssertionError(name(view) + " is on " + name(layer) + ", which draws no background over " + name(beneath));
        }
        View backed = view;
        do backed = backed.getParent() instanceof View ? (View) backed.getParent() : null;
        while (backed != null && !drawsBackground(backed));
        if (backed == null) throw new AssertionError(name(view) + " is in a window that draws no background, nor does a view around it");
        return view;
    }

    /** A shown sibling drawn beneath the layer that the layer covers whole, and no background on the way up hides. */
    private static View beneath(View layer, View opaque) {
        ViewGroup parent = (ViewGroup) layer.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View sibling = parent.getChildAt(i);
            boolean drawnBefore = sibling.getZ() < layer.getZ()
                    || (sibling.getZ() == layer.getZ() && i < parent.indexOfChild(layer));
            if (drawnBefore && showsSomething(sibling) && covers(layer, sibling) && (opaque == null || !covers(opaque, sibling)))
                return sibling;
        }
        return null;
    }

    private static boolean drawsBackground(View view) {
        Drawable background = view.getBackground();
        return background != null && !(background instanceof ColorDrawable && ((ColorDrawable) background).getAlpha() == 0);
    }

    private static boolean covers(View over, View under) {
        int[] o = new int[2], u = new int[2];
        over.getLocationInWindow(o);
        under.getLocationInWindow(u);
        return o[0] <= u[0] && o[1] <= u[1] && o[0] + over.getWidth() >= u[0] + under.getWidth()
                && o[1] + over.getHeight() >= u[1] + under.getHeight();
    }

    private static boolean showsSomething(View view) {
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) return false;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0 || (text.getHint() != null && text.getHint().length() > 0)) return true;
            for (Object drawable : text.getCompoundDrawables()) if (drawable != null) return true;
            if (view instanceof EditText && view.getBackground() != null) return true;
            if (view instanceof CompoundButton)
                return ((CompoundButton) view).getButtonDrawable() != null || view.getClass().getSimpleName().contains("Switch");
            return false;
        }
        if (view instanceof ImageView) return ((ImageView) view).getDrawable() != null || view.getBackground() != null;
        if (view instanceof ProgressBar) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (showsSomething(group.getChildAt(i))) return true;
            return false;
        }
        // A view of its own kind draws itself; a plain View shows only its background.
        return view.getClass() != View.class || view.getBackground() != null;
    }

    /** Lets the window lay out and draw what changed, as a phone does before the next touch. */
    private static void framesDrawn() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static String name(View view) {
        String id;
        try {
            id = view.getId() == View.NO_ID ? "(no id)" : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            id = Integer.toHexString(view.getId());
        }
        return view.getClass().getSimpleName() + " " + id;
    }
}
