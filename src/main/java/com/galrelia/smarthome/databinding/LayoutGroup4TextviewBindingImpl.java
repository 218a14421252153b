/*
 * Pushes six bindable values into four TextViews under a LinearLayout root: a title, major info,
 * and two sub-info lines that each have their own text and visibility. Each setter stores its
 * value, ORs its own bit into mDirtyFlags under the lock, notifies property observers and requests
 * a rebind. executeBindings later takes and clears the flags and writes only the values whose bits
 * are set. Bit 0x40 is a full refresh. invalidateAll sets it, and every mask in executeBindings
 * includes it, so the first pass applies all six values.
 */
package com.galrelia.smarthome.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galrelia.smarthome.BR;
import com.galrelia.smarthome.R;

public class LayoutGroup4TextviewBindingImpl extends LayoutGroup4TextviewBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // No id table: all five slots, the root and four TextViews, are filled by mapBindings
        // without id lookups.
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.TextView mboundView1;
    @NonNull
    private final android.widget.TextView mboundView2;
    @NonNull
    private final android.widget.TextView mboundView3;
    @NonNull
    private final android.widget.TextView mboundView4;

    public LayoutGroup4TextviewBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 5 slots: index 0 is the LinearLayout root and 1 to 4 are the TextViews for title, major
        // info, first and second sub-info.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private LayoutGroup4TextviewBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Each mapped view's tag is cleared after lookup. setRootTag then attaches this binding to
        // the root.
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.TextView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (android.widget.TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (android.widget.TextView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (android.widget.TextView) bindings[4];
        this.mboundView4.setTag(null);
        setRootTag(root);
        // Replaces the all-ones initial flags with 0x40, so the first pass writes every value,
        // even those still null.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Discards individual bits in favour of 0x40 alone. Because every mask below
                // includes 0x40, the outcome is the same as setting all six bits.
                mDirtyFlags = 0x40L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Dispatches by BR id to the matching setter. A value of the wrong type makes the cast
        // throw ClassCastException. Any id not listed leaves every field unchanged and returns
        // false.
        boolean variableSet = true;
        if (BR.title == variableId) {
            setTitle((String) variable);
        }
        else if (BR.majorInfo == variableId) {
            setMajorInfo((String) variable);
        }
        else if (BR.firstSubInfo == variableId) {
            setFirstSubInfo((String) variable);
        }
        else if (BR.firstSubInfoVisibility == variableId) {
            setFirstSubInfoVisibility((Integer) variable);
        }
        else if (BR.secondSubInfo == variableId) {
            setSecondSubInfo((String) variable);
        }
        else if (BR.secondSubInfoVisibility == variableId) {
            setSecondSubInfoVisibility((Integer) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setTitle(@Nullable String Title) {
        // Assigns the field before taking the lock, so a pass that later takes the same lock and
        // sees bit 0x1 reads the new title.
        this.mTitle = Title;
        synchronized(this) {
            // Bit per value: title 0x1, majorInfo 0x2, firstSubInfo 0x4, firstSubInfoVisibility
            // 0x8, secondSubInfo 0x10, secondSubInfoVisibility 0x20. 0x40 is left for
            // invalidateAll.
            mDirtyFlags |= 0x1L;
        }
        // Notifies observers registered on this binding. requestRebind then schedules a pass
        // instead of writing the view here, so several setters in a row can share one pass.
        notifyPropertyChanged(BR.title);
        super.requestRebind();
    }
    @Override
    public void setMajorInfo(@Nullable String MajorInfo) {
        this.mMajorInfo = MajorInfo;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.majorInfo);
        super.requestRebind();
    }
    @Override
    public void setFirstSubInfo(@Nullable String FirstSubInfo) {
        this.mFirstSubInfo = FirstSubInfo;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.firstSubInfo);
        super.requestRebind();
    }
    @Override
    public void setFirstSubInfoVisibility(@Nullable Integer FirstSubInfoVisibility) {
        // Stores the Integer as given, null included. It is only turned into a primitive when
        // executeBindings applies it.
        this.mFirstSubInfoVisibility = FirstSubInfoVisibility;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.firstSubInfoVisibility);
        super.requestRebind();
    }
    @Override
    public void setSecondSubInfo(@Nullable String SecondSubInfo) {
        this.mSecondSubInfo = SecondSubInfo;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(BR.secondSubInfo);
        super.requestRebind();
    }
    @Override
    public void setSecondSubInfoVisibility(@Nullable Integer SecondSubInfoVisibility) {
        this.mSecondSubInfoVisibility = SecondSubInfoVisibility;
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(BR.secondSubInfoVisibility);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and clearing under the lock means a setter that runs during the pass sets
            // its bit again and gets another pass, so its change is not lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Example: after setTitle and then setFirstSubInfoVisibility the flags are 0x9. 0x9 & 0x41
        // = 0x1, so the title is written; 0x9 & 0x48 = 0x8, so mboundView3's visibility is set.
        // The other four checks give 0 and leave their views as they are.
        if ((dirtyFlags & 0x41L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView1, mTitle);
        }
        if ((dirtyFlags & 0x42L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView2, mMajorInfo);
        }
        if ((dirtyFlags & 0x44L) != 0) {
            // mboundView3 takes both firstSubInfo's text and firstSubInfoVisibility. The two are
            // checked separately, so changing one does not rewrite the other.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView3, mFirstSubInfo);
        }
        if ((dirtyFlags & 0x48L) != 0) {
            // safeUnbox turns a null Integer into 0, which is View.VISIBLE, so an unset visibility
            // leaves the line shown.
            this.mboundView3.setVisibility(androidx.databinding.ViewDataBinding.safeUnbox(mFirstSubInfoVisibility));
        }
        if ((dirtyFlags & 0x50L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView4, mSecondSubInfo);
        }
        if ((dirtyFlags & 0x60L) != 0) {
            // Same rule for the second sub-info line: a null visibility becomes 0 and mboundView4
            // stays visible.
            this.mboundView4.setVisibility(androidx.databinding.ViewDataBinding.safeUnbox(mSecondSubInfoVisibility));
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
