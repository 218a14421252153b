/*
 * Binds the successful-transfer screen, which includes two layouts, the black header and the
 * bottom button. The header is observed local field 0 and sets dirty bit 0x1 when it changes, the
 * button is field 1 and sets 0x2, and invalidateAll uses 0x4. invalidateAll, hasPendingBindings,
 * setLifecycleOwner and executeBindings each forward to both includes, header first and then
 * button.
 */
package com.galrelia.smarthome.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galrelia.smarthome.BR;
import com.galrelia.smarthome.R;

public class ScreenTransferSuccessfulBindingImpl extends ScreenTransferSuccessfulBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Four slots: 0 is the root, 1 the header, 2 the bottom button and 3 the detail text. The
        // root, at index 0, holds both includes, and their bindings land in slots 1 and 2 in the
        // order the arrays list them.
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(4);
        sIncludes.setIncludes(0, 
            new String[] {"layout_header_black", "layout_bottom_button"},
            new int[] {1, 2},
            new int[] {R.layout.layout_header_black, R.layout.layout_bottom_button});
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.tvTransferSuccessDetail, 3);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public ScreenTransferSuccessfulBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ScreenTransferSuccessfulBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Two observed local fields, one per include; the button is taken from slot 2 and the
        // header from slot 1, matching the includes declared above.
        super(bindingComponent, root, 2
            , (com.galrelia.smarthome.databinding.LayoutBottomButtonBinding) bindings[2]
            , (com.galrelia.smarthome.databinding.LayoutHeaderBlackBinding) bindings[1]
            , (android.widget.TextView) bindings[3]
            );
        // Both includes are registered as contained before invalidateAll, which calls into them.
        setContainedBinding(this.loHeader);
        setContainedBinding(this.loGreenBottomBtn);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 sits above the two include bits, so a full invalidation is kept apart from a
                // single include's change.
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
        if (loHeader.hasPendingBindings()) {
            return true;
        }
        // Reached only when neither this binding nor the header has pending work, because each
        // earlier hit returns at once.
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
        loGreenBottomBtn.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Field 0 is the header and field 1 the button; any other id falls through to false.
        switch (localFieldId) {
            case 0 :
                return onChangeLoHeader((com.galrelia.smarthome.databinding.LayoutHeaderBlackBinding) object, fieldId);
            case 1 :
                return onChangeLoGreenBottomBtn((com.galrelia.smarthome.databinding.LayoutBottomButtonBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeLoHeader(com.galrelia.smarthome.databinding.LayoutHeaderBlackBinding LoHeader, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeLoGreenBottomBtn(com.galrelia.smarthome.databinding.LayoutBottomButtonBinding LoGreenBottomBtn, int fieldId) {
        // For example, a full change in the button ORs in 0x2, so if the header also changed the
        // flags read 0x3 until executeBindings clears them.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Header then button, the same order that invalidateAll and hasPendingBindings use.
        executeBindingsOn(loHeader);
        executeBindingsOn(loGreenBottomBtn);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
