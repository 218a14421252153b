/*
 * Concrete binding for screen_o2u_perform_transfer that maps the inflated view tree into a slot
 * array and keeps one included header binding in step with itself. The static tables tell
 * mapBindings that slot 0 is the root, slot 1 holds the header include and slots 2 to 7 hold views
 * found by id. Its only state is a dirty-flag word guarded by this object's monitor: bit 0x1 marks
 * a change of the header object and 0x2 marks a full invalidation. The screen has no binding
 * expressions of its own, so executeBindings only clears the flags and forwards to the header
 * binding.
 */
package com.galrelia.smarthome.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class ScreenO2uPerformTransferBindingImpl extends ScreenO2uPerformTransferBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Sized 8 to match the slot count given to mapBindings; setIncludes(0, ...) declares that
        // the root at index 0 contains the layout_header_black include, whose binding lands in
        // slot 1.
        sIncludes = new ViewDataBinding.IncludedLayouts(8);
        sIncludes.setIncludes(0, 
            new String[] {"layout_header_black"},
            new int[] {1},
            new int[] {com.galrelia.smarthome.R.layout.layout_header_black});
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.galrelia.smarthome.R.id.sentOtpInfo, 2);
        sViewsWithIds.put(com.galrelia.smarthome.R.id.ivOtp, 3);
        sViewsWithIds.put(com.galrelia.smarthome.R.id.tvTimeCount, 4);
        sViewsWithIds.put(com.galrelia.smarthome.R.id.tvOtpMainMsg, 5);
        sViewsWithIds.put(com.galrelia.smarthome.R.id.tvOtpSubMsg, 6);
        sViewsWithIds.put(com.galrelia.smarthome.R.id.progressBar, 7);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    /**
     * Starts with every bit set so hasPendingBindings reports true until the constructor's
     * invalidateAll replaces the word with 0x2.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public ScreenO2uPerformTransferBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private ScreenO2uPerformTransferBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 1 is the number of watched local fields, loHeader alone; each slot index must match the
        // static tables, e.g. ivOtp is mapped to 3 and so is read from bindings[3].
        super(bindingComponent, root, 1
            , (android.widget.ImageView) bindings[3]
            , (com.galrelia.smarthome.databinding.LayoutHeaderBlackBinding) bindings[1]
            , (android.widget.ProgressBar) bindings[7]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[2]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[4]
            );
        // Makes this binding the container of the header binding, so a rebind the header requests
        // is scheduled through this binding.
        setContainedBinding(this.loHeader);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // Clears the tag that let mapBindings find the root; setRootTag then stores this binding
        // on the root view so bind can find it later.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        // Invalidates the included header as well, so a full refresh also reaches its views.
        loHeader.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending work in the header counts as pending for this screen even when its own flags are
        // zero.
        if (loHeader.hasPendingBindings()) {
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
        // Forwarded so the header observes LiveData under the same lifecycle as this screen.
        loHeader.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId 0 stands for loHeader; any other id falls through to false, so no rebind is
        // requested.
        switch (localFieldId) {
            case 0 :
                return onChangeLoHeader((com.galrelia.smarthome.databinding.LayoutHeaderBlackBinding) object, fieldId);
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

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Flags are cleared under the lock before the header runs, so a change flagged while
            // the header rebinds stays set for the next pass.
            mDirtyFlags = 0;
        }
        executeBindingsOn(loHeader);
    }
}
