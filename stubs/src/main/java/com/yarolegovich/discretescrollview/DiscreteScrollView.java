// Stand-in for DiscreteScrollView (com.yarolegovich.discretescrollview), which no registry serves: only what the app calls.
package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer;
import java.util.ArrayList;
import java.util.List;

/** A list that always settles with one item in the centre and tells its listeners which one. */
public class DiscreteScrollView extends RecyclerView {
    public interface OnItemChangedListener<T extends RecyclerView.ViewHolder> {
        void onCurrentItemChanged(@Nullable T viewHolder, int adapterPosition);
    }

    private final LinearLayoutManager layout;
    private SnapHelper snap;
    private DSVOrientation orientation = DSVOrientation.HORIZONTAL;
    private DiscreteScrollItemTransformer transformer;
    private final List<OnItemChangedListener> listeners = new ArrayList<>();
    private int current = NO_POSITION;
    /**
     * This stub stores the transition time but never reads it, so moving to an item keeps
     * RecyclerView's own scroll speed, unlike the library, where this value sets how long that
     * move takes.
     */
    private int transitionTimeMillis = 150;

    public DiscreteScrollView(Context context) {
        this(context, null);
    }

    public DiscreteScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This stub uses a plain LinearLayoutManager, so the first and last items start at the
        // edge and cannot settle in the centre, unlike the library, whose own layout manager
        // centres every item, the ends included.
        layout = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(layout);
        setSlideOnFling(false);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                transformItems();
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int state) {
                if (state == SCROLL_STATE_IDLE) notifyCurrentItem();
            }
        });
    }

    public DSVOrientation getOrientation() {
        return orientation;
    }

    public void setOrientation(DSVOrientation orientation) {
        this.orientation = orientation;
        layout.setOrientation(orientation == DSVOrientation.HORIZONTAL ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL);
    }

    public void setItemTransformer(DiscreteScrollItemTransformer transformer) {
        this.transformer = transformer;
        transformItems();
    }

    public void setItemTransitionTimeMillis(int millis) {
        transitionTimeMillis = millis;
    }

    public void addOnItemChangedListener(@NonNull OnItemChangedListener<?> listener) {
        listeners.add(listener);
    }

    public void removeItemChangedListener(@NonNull OnItemChangedListener<?> listener) {
        listeners.remove(listener);
    }

    public void setOverScrollEnabled(boolean enabled) {
        setOverScrollMode(enabled ? OVER_SCROLL_ALWAYS : OVER_SCROLL_NEVER);
    }

    /** A fling may pass several items (true) or moves one item at a time (false). */
    public void setSlideOnFling(boolean slide) {
        if (snap != null) snap.attachToRecyclerView(null);
        snap = slide ? new LinearSnapHelper() : new PagerSnapHelper();
        snap.attachToRecyclerView(this);
    }

    public int getCurrentItem() {
        return current;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        transformItems();
        if (getScrollState() == SCROLL_STATE_IDLE) notifyCurrentItem();
    }

    private void transformItems() {
        if (transformer == null) return;
        boolean horizontal = orientation == DSVOrientation.HORIZONTAL;
        float center = (horizontal ? getWidth() : getHeight()) / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float size = Math.max(1, horizontal ? child.getWidth() : child.getHeight());
            float childCenter = horizontal ? (child.getLeft() + child.getRight()) / 2f : (child.getTop() + child.getBottom()) / 2f;
            transformer.transformItem(child, Math.max(-1f, Math.min(1f, (childCenter - center) / size)));
        }
    }

    @SuppressWarnings("unchecked")
    private void notifyCurrentItem() {
        View centred = snap.findSnapView(layout);
        if (centred == null) return;
        int position = getChildAdapterPosition(centred);
        if (position == NO_POSITION || position == current) return;
        current = position;
        ViewHolder holder = getChildViewHolder(centred);
        for (OnItemChangedListener l : new ArrayList<>(listeners)) l.onCurrentItemChanged(holder, position);
    }
}
