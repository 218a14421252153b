/*
 * Joins a root ConstraintLayout and five included screens into one binding that drives them
 * together. A static table maps each included layout to a slot. The constructor turns those slots
 * into the parent's fields, links each child and schedules a full pass. Invalidation, pending
 * checks, lifecycle owners and execution are passed on to every child. A bit mask records which
 * child last reported a whole-object change, and each execution clears it.
 */
package com.galrelia.smarthome.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.galrelia.smarthome.BR;
import com.galrelia.smarthome.R;

public class FragmentReturnHomeBindingImpl extends FragmentReturnHomeBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Six slots: 0 for the root view and 1 to 5 for the included screens.
        sIncludes = new ViewDataBinding.IncludedLayouts(6);
        // The arrays are read in parallel: "screen_transfer_confirm_transfer" fills slot 1,
        // "screen_transfer_successful" slot 2, "screen_return_reason" slot 3,
        // "screen_cancel_transfer" slot 4 and "layout_notify_error" slot 5. All five hang directly
        // off the root, index 0.
        sIncludes.setIncludes(0,
            new String[] {"screen_transfer_confirm_transfer", "screen_transfer_successful", "screen_return_reason", "screen_cancel_transfer", "layout_notify_error"},
            new int[] {1, 2, 3, 4, 5},
            new int[] {R.layout.screen_transfer_confirm_transfer, R.layout.screen_transfer_successful,
                R.layout.screen_return_reason, R.layout.screen_cancel_transfer,
                R.layout.layout_notify_error});
        sViewsWithIds = null;
    }
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public FragmentReturnHomeBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The 6 must equal the slot count above, or the array handed to the private constructor is
        // too short for its casts.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private FragmentReturnHomeBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Five tracked local fields, one per child, matching the cases of onFieldChange. The casts
        // follow the slots; for example, screenBackCancel takes bindings[4] because the cancel
        // screen was listed fourth.
        super(bindingComponent, root, 5
            , (com.galrelia.smarthome.databinding.ScreenTransferConfirmTransferBinding) bindings[1]
            , (com.galrelia.smarthome.databinding.ScreenCancelTransferBinding) bindings[4]
            , (com.galrelia.smarthome.databinding.LayoutNotifyErrorBinding) bindings[5]
            , (com.galrelia.smarthome.databinding.ScreenReturnReasonBinding) bindings[3]
            , (com.galrelia.smarthome.databinding.ScreenTransferSuccessfulBinding) bindings[2]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // Removes the mapping tag from the root so the view's tag is free.
        this.mboundView0.setTag(null);
        // Each link makes that child forward its rebind requests to this binding.
        setContainedBinding(this.screenAcceptTransfer);
        setContainedBinding(this.screenBackCancel);
        setContainedBinding(this.screenNotify);
        setContainedBinding(this.screenReturnReason);
        setContainedBinding(this.screenTransferSuccessful);
        // Attaches this binding to the root view for later lookup.
        setRootTag(root);
        // Narrows the starting mask to 0x20 and schedules the first pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets only the top bit; the children are invalidated one by one below rather than
                // through their own bits.
                mDirtyFlags = 0x20L;
        }
        screenAcceptTransfer.invalidateAll();
        screenTransferSuccessful.invalidateAll();
        screenReturnReason.invalidateAll();
        screenBackCancel.invalidateAll();
        screenNotify.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Pending if any bit is set. Otherwise the children are asked in slot order, and the
            // first one with work returns true.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (screenAcceptTransfer.hasPendingBindings()) {
            return true;
        }
        if (screenTransferSuccessful.hasPendingBindings()) {
            return true;
        }
        if (screenReturnReason.hasPendingBindings()) {
            return true;
        }
        if (screenBackCancel.hasPendingBindings()) {
            return true;
        }
        if (screenNotify.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // The owner is handed to every child, so all of them follow one lifecycle.
        screenAcceptTransfer.setLifecycleOwner(lifecycleOwner);
        screenTransferSuccessful.setLifecycleOwner(lifecycleOwner);
        screenReturnReason.setLifecycleOwner(lifecycleOwner);
        screenBackCancel.setLifecycleOwner(lifecycleOwner);
        screenNotify.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local ids follow field names, not slots: 0 acceptTransfer, 1 backCancel, 2 notify, 3
        // returnReason, 4 transferSuccessful. An unknown id returns false.
        switch (localFieldId) {
            case 0 :
                return onChangeScreenAcceptTransfer((com.galrelia.smarthome.databinding.ScreenTransferConfirmTransferBinding) object, fieldId);
            case 1 :
                return onChangeScreenBackCancel((com.galrelia.smarthome.databinding.ScreenCancelTransferBinding) object, fieldId);
            case 2 :
                return onChangeScreenNotify((LayoutNotifyErrorBinding) object, fieldId);
            case 3 :
                return onChangeScreenReturnReason((com.galrelia.smarthome.databinding.ScreenReturnReasonBinding) object, fieldId);
            case 4 :
                return onChangeScreenTransferSuccessful((com.galrelia.smarthome.databinding.ScreenTransferSuccessfulBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeScreenAcceptTransfer(com.galrelia.smarthome.databinding.ScreenTransferConfirmTransferBinding ScreenAcceptTransfer, int fieldId) {
        // For example, a BR._all report from screenAcceptTransfer on local id 0 sets bit 0x1 and
        // returns true. A report on a single property returns false and marks nothing.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeScreenBackCancel(com.galrelia.smarthome.databinding.ScreenCancelTransferBinding ScreenBackCancel, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeScreenNotify(com.galrelia.smarthome.databinding.LayoutNotifyErrorBinding ScreenNotify, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeScreenReturnReason(com.galrelia.smarthome.databinding.ScreenReturnReasonBinding ScreenReturnReason, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeScreenTransferSuccessful(com.galrelia.smarthome.databinding.ScreenTransferSuccessfulBinding ScreenTransferSuccessful, int fieldId) {
        if (fieldId == BR._all) {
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
            // Cleared first, so a report that arrives while the children execute survives as a new
            // bit.
            mDirtyFlags = 0;
        }
        // Each child's pending work runs now, in slot order, ending with the error notice.
        executeBindingsOn(screenAcceptTransfer);
        executeBindingsOn(screenTransferSuccessful);
        executeBindingsOn(screenReturnReason);
        executeBindingsOn(screenBackCancel);
        executeBindingsOn(screenNotify);
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Holds no variables; every id and value is answered with true and dropped.
        return true;
    }

    /**
     * Every bit set at first, so the binding counts as pending until invalidateAll sets 0x20 and
     * executeBindings clears it.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): screenAcceptTransfer
        flag 1 (0x2L): screenBackCancel
        flag 2 (0x4L): screenNotify
        flag 3 (0x8L): screenReturnReason
        flag 4 (0x10L): screenTransferSuccessful
        flag 5 (0x20L): null
    flag mapping end*/
}
