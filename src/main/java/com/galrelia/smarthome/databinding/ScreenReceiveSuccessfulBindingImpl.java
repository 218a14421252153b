/*
 * Concrete binding for screen_receive_successful with four slots: the root at 0, the header
 * include at 1, the bottom-button include at 2 and the detail text view at 3. A dirty-flag word
 * guarded by this object's monitor holds a bit for each include (header 0x1, bottom button 0x2)
 * and 0x4 for a full invalidation. With no binding expressions of its own, it forwards
 * invalidation, pending checks, lifecycle owner and execution to both included bindings, header
 * first.
 */
package com.galrelia.smarthome.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class ScreenReceiveSuccessfulBindingImpl extends ScreenReceiveSuccessfulBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Four slots; setIncludes(0, ...) puts the header binding in slot 1 and the bottom-button
        // binding in slot 2, both inside the root at index 0.
        sIncludes = new ViewDataBinding.IncludedLayouts(4);
        sIncludes.setIncludes(0, 
            new String[] {"layout_header_black", "layout_bottom_button"},
            new int[] {1, 2},
            new int[] {com.galrelia.smarthome.R.layout.layout_header_black,
                com.galrelia.smarthome.R.layout.layout_bottom_button});
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.galrelia.smarthome.R.id.tvReceiveHouseDetail, 3);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    /**
     * All bits set until the constructor's invalidateAll replaces the word with 0x4, so the
     * binding counts as pending from the start.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public ScreenReceiveSuccessfulBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ScreenReceiveSuccessfulBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 2 watched local fields, one per include; the argument order lists loGreenBottomBtn
        // first, but slots are read by index, so it comes from bindings[2] and loHeader from
        // bindings[1].
        super(bindingComponent, root, 2
            , (com.galrelia.smarthome.databinding.LayoutBottomButtonBinding) bindings[2]
            , (com.galrelia.smarthome.databinding.LayoutHeaderBlackBinding) bindings[1]
            , (android.widget.TextView) bindings[3]
            );
        // Both includes become contained bindings, so their rebind requests go through this
        // screen.
        setContainedBinding(this.loGreenBottomBtn);
        setContainedBinding(this.loHeader);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // Clears the root's mapping tag; setRootTag then records this binding on the root for
        // later bind calls.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is the full-invalidation bit; assigning it drops the per-include bits
                // because executeBindings runs both includes regardless.
                mDirtyFlags = 0x4L;
        }
        loHeader.invalidateAll();
        loGreenBottomBtn.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Either include with pending work makes this screen pending, even when its own flags are
        // zero.
        if (loHeader.hasPendingBindings()) {
            return true;
        }
        if (loGreenBottomBtn.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        loHeader.setLifecycleOwner(lifecycleOwner);
        // Both includes get the same owner so their LiveData observation follows this screen's
        // lifecycle.
        loGreenBottomBtn.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Here 0 is loHeader and 1 is loGreenBottomBtn, the reverse of the constructor's argument
        // order; the flag bit is 1 << id, giving 0x1 and 0x2.
        switch (localFieldId) {
            case 0 :
                return onChangeLoHeader((com.galrelia.smarthome.databinding.LayoutHeaderBlackBinding) object, fieldId);
            case 1 :
                return onChangeLoGreenBottomBtn((com.galrelia.smarthome.databinding.LayoutBottomButtonBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeLoHeader(com.galrelia.smarthome.databinding.LayoutHeaderBlackBinding LoHeader, int fieldId) {
        // 0 is the "all fields" id
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    /**
     * A full bottom-button change sets 0x2; with a prior header change the word becomes 0x3.
     */
    private boolean onChangeLoGreenBottomBtn(com.galrelia.smarthome.databinding.LayoutBottomButtonBinding LoGreenBottomBtn, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Cleared before the includes run, so a change flagged during their rebinding stays
            // set for the next pass.
            mDirtyFlags = 0;
        }
        executeBindingsOn(loHeader);
        executeBindingsOn(loGreenBottomBtn);
    }
}
