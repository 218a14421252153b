/*
 * Connects the views of the building filter screen to its parent binding's fields. A four-slot
 * array holds the root (0), contentSwipe (1), the included search binding (2) and the RecyclerView
 * (3). The remaining methods keep a dirty-flag word, guarded by synchronizing on this, where bit 0
 * tracks the search child and bit 1 marks a full invalidation, and forward invalidation, pending
 * checks, the lifecycle owner and execution to that one child.
 */
package com.galrelia.smarthome.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.galrelia.smarthome.R;

public class ScreenFilterBuildingBindingImpl extends ScreenFilterBuildingBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Four slots: root, contentSwipe, the search include and rvItems; this must equal the
        // count passed to mapBindings.
        sIncludes = new ViewDataBinding.IncludedLayouts(4);
        // Index 1, not 0, places the search include inside the view at slot 1 (contentSwipe)
        // rather than directly under the root.
        sIncludes.setIncludes(1, 
            new String[] {"layout_filter_search"},
            new int[] {2},
            new int[] {R.layout.layout_filter_search});
        // Only rvItems needs an id entry; the other slots come from tags or the include table.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.rvItems, 3);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public ScreenFilterBuildingBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ScreenFilterBuildingBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One observed local field, for loSearch. Unlike the apartment screen, contentSwipe is
        // slot 1 and the root in slot 0 is kept separately as mboundView0.
        super(bindingComponent, root, 1
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (com.galrelia.smarthome.databinding.LayoutFilterSearchBinding) bindings[2]
            , (androidx.recyclerview.widget.RecyclerView) bindings[3]
            );
        // Clears the lookup tags of both containers once they have been captured.
        this.contentSwipe.setTag(null);
        setContainedBinding(this.loSearch);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        loSearch.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (loSearch.hasPendingBindings()) {
            return true;
        }
        return false;
    }
    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        loSearch.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        case 0 :
            return onChangeLoSearch((com.galrelia.smarthome.databinding.LayoutFilterSearchBinding) object, fieldId);
        }
        return false;
    }
    /**
     * fieldId 0 means the whole child changed; it sets bit 0x1, and other ids return false.
     */
    private boolean onChangeLoSearch(com.galrelia.smarthome.databinding.LayoutFilterSearchBinding LoSearch, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
        executeBindingsOn(loSearch);
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        return true;
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): loSearch
        flag 1 (0x2L): null
    flag mapping end*/
}
