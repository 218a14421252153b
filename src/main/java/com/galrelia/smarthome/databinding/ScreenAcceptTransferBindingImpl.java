/*
 * Concrete binding for screen_accept_transfer, which defines no variables and observes only its
 * five included bindings. The constructor maps seven view slots, links each include as a contained
 * binding and invalidates. invalidateAll, hasPendingBindings, setLifecycleOwner and
 * executeBindings each forward to all five includes, so the screen rebinds, reports pending work
 * and follows a lifecycle as one unit. onFieldChange routes a change in an include to a handler
 * that sets that include's bit in mDirtyFlags, and executeBindings clears all bits before running
 * the includes' bindings.
 */
package com.galrelia.smarthome.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.galrelia.smarthome.R;

public class ScreenAcceptTransferBindingImpl extends ScreenAcceptTransferBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Seven slots: 0 is the root, 1 is contentSwipe, and 2 to 6 hold the include bindings.
        sIncludes = new ViewDataBinding.IncludedLayouts(7);
        // All five includes sit inside the view at index 1 and fill indexes 2 to 6 in the order
        // header, transferer, apartment, bottom button, error notice; the two
        // layout_group4_textview entries get separate slots, 3 and 4.
        sIncludes.setIncludes(1, 
            new String[] {"layout_header_black_x", "layout_group4_textview", "layout_group4_textview", "layout_bottom_button", "layout_notify_error"},
            new int[] {2, 3, 4, 5, 6},
            new int[] {R.layout.layout_header_black_x, R.layout.layout_group4_textview, R.layout.layout_group4_textview, R.layout.layout_bottom_button, R.layout.layout_notify_error});
        // No view is looked up by id alone; the mapped views are the root, index 1 and the
        // includes listed above.
        sViewsWithIds = null;
    }
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public ScreenAcceptTransferBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private ScreenAcceptTransferBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 5 is the count of observed local fields, matching the five cases in onFieldChange.
        super(bindingComponent, root, 5
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (com.galrelia.smarthome.databinding.LayoutGroup4TextviewBinding) bindings[4]
            , (com.galrelia.smarthome.databinding.LayoutNotifyErrorBinding) bindings[6]
            , (com.galrelia.smarthome.databinding.LayoutBottomButtonBinding) bindings[5]
            , (com.galrelia.smarthome.databinding.LayoutHeaderBlackXBinding) bindings[2]
            , (com.galrelia.smarthome.databinding.LayoutGroup4TextviewBinding) bindings[3]
            );
        this.contentSwipe.setTag(null);
        // Links each include to this binding as its container.
        setContainedBinding(this.loApartment);
        setContainedBinding(this.loCancelReceive);
        setContainedBinding(this.loGreenBottomBtn);
        setContainedBinding(this.loHeader);
        setContainedBinding(this.loTransferer);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x20 is flag 5, the null entry in the mapping below; the include bits 0x1 to
                // 0x10 are not set here.
                mDirtyFlags = 0x20L;
        }
        // Each include is invalidated as well, because this binding keeps no copy of their dirty
        // state.
        loHeader.invalidateAll();
        loTransferer.invalidateAll();
        loApartment.invalidateAll();
        loGreenBottomBtn.invalidateAll();
        loCancelReceive.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Checked only after this binding's own flags are clear, in the order header, transferer,
        // apartment, bottom button, error notice; the first include with pending work ends the
        // search.
        if (loHeader.hasPendingBindings()) {
            return true;
        }
        if (loTransferer.hasPendingBindings()) {
            return true;
        }
        if (loApartment.hasPendingBindings()) {
            return true;
        }
        if (loGreenBottomBtn.hasPendingBindings()) {
            return true;
        }
        if (loCancelReceive.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        // The base call comes first, then each include gets the same owner, so the whole screen
        // follows one lifecycle.
        super.setLifecycleOwner(lifecycleOwner);
        loHeader.setLifecycleOwner(lifecycleOwner);
        loTransferer.setLifecycleOwner(lifecycleOwner);
        loApartment.setLifecycleOwner(lifecycleOwner);
        loGreenBottomBtn.setLifecycleOwner(lifecycleOwner);
        loCancelReceive.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Returns true for any id and ignores the value.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local ids 0 to 4 map to transferer, cancel notice, apartment, header and bottom button.
        // This is not the order used by invalidateAll and executeBindings.
        switch (localFieldId) {
            case 0 :
                return onChangeLoTransferer((com.galrelia.smarthome.databinding.LayoutGroup4TextviewBinding) object, fieldId);
            case 1 :
                return onChangeLoCancelReceive((com.galrelia.smarthome.databinding.LayoutNotifyErrorBinding) object, fieldId);
            case 2 :
                return onChangeLoApartment((com.galrelia.smarthome.databinding.LayoutGroup4TextviewBinding) object, fieldId);
            case 3 :
                return onChangeLoHeader((com.galrelia.smarthome.databinding.LayoutHeaderBlackXBinding) object, fieldId);
            case 4 :
                return onChangeLoGreenBottomBtn((com.galrelia.smarthome.databinding.LayoutBottomButtonBinding) object, fieldId);
        }
        // Any id outside 0 to 4 reports no change.
        return false;
    }
    // fieldId 0 means the whole included binding changed
    private boolean onChangeLoTransferer(com.galrelia.smarthome.databinding.LayoutGroup4TextviewBinding LoTransferer, int fieldId) {
        // For example, a transferer change with fieldId 0 ORs 0x1 into mDirtyFlags, keeps any bits
        // already set, and returns true; any other field id leaves the flags alone and returns
        // false.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeLoCancelReceive(com.galrelia.smarthome.databinding.LayoutNotifyErrorBinding LoCancelReceive, int fieldId) {
        // Same rule as onChangeLoTransferer, with bit 0x2.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeLoApartment(com.galrelia.smarthome.databinding.LayoutGroup4TextviewBinding LoApartment, int fieldId) {
        // Same rule, with bit 0x4.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeLoHeader(com.galrelia.smarthome.databinding.LayoutHeaderBlackXBinding LoHeader, int fieldId) {
        // Same rule, with bit 0x8.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeLoGreenBottomBtn(com.galrelia.smarthome.databinding.LayoutBottomButtonBinding LoGreenBottomBtn, int fieldId) {
        // Same rule, with bit 0x10.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Flags are cleared before the includes run, so a change raised while they execute
            // sets a fresh bit instead of being wiped.
            mDirtyFlags = 0;
        }
        // executeBindingsOn runs each include's pending bindings at once, in the same order as
        // invalidateAll.
        executeBindingsOn(loHeader);
        executeBindingsOn(loTransferer);
        executeBindingsOn(loApartment);
        executeBindingsOn(loGreenBottomBtn);
        executeBindingsOn(loCancelReceive);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): loTransferer
        flag 1 (0x2L): loCancelReceive
        flag 2 (0x4L): loApartment
        flag 3 (0x8L): loHeader
        flag 4 (0x10L): loGreenBottomBtn
        flag 5 (0x20L): null
    flag mapping end*/
}
