/*
 * Combines a root ConstraintLayout and six included screens into a single binding. A static table
 * assigns each included layout a slot, and the constructor casts those slots into the parent's
 * fields. It then links each child to this binding and invalidates everything. Later
 * invalidations, pending checks, lifecycle owners and executions reach all six children. A
 * seven-bit mask uses one bit per child plus one extra bit that invalidateAll sets.
 */
package com.galrelia.smarthome.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.galrelia.smarthome.BR;
import com.galrelia.smarthome.R;

public class FragmentUserReceiveTransferBindingImpl extends FragmentUserReceiveTransferBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Seven slots: slot 0 is the root view and slots 1 to 6 hold the six included screens.
        sIncludes = new ViewDataBinding.IncludedLayouts(7);
        // Parallel arrays under root index 0: accept transfer fills slot 1, input OTP slot 2,
        // receive successful slot 3, transfer failure slot 4, notify error slot 5 and cancel
        // transfer slot 6. Editing one array alone would mismatch type and slot.
        sIncludes.setIncludes(0,
            new String[] {"screen_accept_transfer", "screen_input_otp", "screen_receive_successful", "screen_transfer_failure", "layout_notify_error", "screen_cancel_transfer"},
            new int[] {1, 2, 3, 4, 5, 6},
            new int[] {R.layout.screen_accept_transfer, R.layout.screen_input_otp,
                R.layout.screen_receive_successful, R.layout.screen_transfer_failure,
                R.layout.layout_notify_error, R.layout.screen_cancel_transfer});
        sViewsWithIds = null;
    }
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public FragmentUserReceiveTransferBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 7 has to match the table, since the private constructor reads bindings[0] through
        // bindings[6].
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private FragmentUserReceiveTransferBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Six tracked local fields, one per child. The casts follow the slots; for example,
        // screenBackCancel is bindings[6] and screenTransferFailure is bindings[4].
        super(bindingComponent, root, 6
            , (com.galrelia.smarthome.databinding.ScreenAcceptTransferBinding) bindings[1]
            , (com.galrelia.smarthome.databinding.ScreenCancelTransferBinding) bindings[6]
            , (com.galrelia.smarthome.databinding.ScreenInputOtpBinding) bindings[2]
            , (com.galrelia.smarthome.databinding.LayoutNotifyErrorBinding) bindings[5]
            , (com.galrelia.smarthome.databinding.ScreenReceiveSuccessfulBinding) bindings[3]
            , (com.galrelia.smarthome.databinding.ScreenTransferFailureBinding) bindings[4]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // Frees the root's tag once mapping has used it.
        this.mboundView0.setTag(null);
        // After linking, a rebind request from any child is handled through this binding.
        setContainedBinding(this.screenAcceptTransfer);
        setContainedBinding(this.screenBackCancel);
        setContainedBinding(this.screenInputOtp);
        setContainedBinding(this.screenNotify);
        setContainedBinding(this.screenReceiveSuccessful);
        setContainedBinding(this.screenTransferFailure);
        // Records this binding on the root view so it can be found from there.
        setRootTag(root);
        // Sets the mask to 0x40 and schedules the first pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // With six children on bits 0x1 to 0x20, the extra bit moves up to 0x40; the
                // children are invalidated directly on the next lines.
                mDirtyFlags = 0x40L;
        }
        screenAcceptTransfer.invalidateAll();
        screenInputOtp.invalidateAll();
        screenReceiveSuccessful.invalidateAll();
        screenTransferFailure.invalidateAll();
        screenNotify.invalidateAll();
        screenBackCancel.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // A nonzero mask answers at once. Otherwise each of the six children is asked in slot
            // order until one reports work.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (screenAcceptTransfer.hasPendingBindings()) {
            return true;
        }
        if (screenInputOtp.hasPendingBindings()) {
            return true;
        }
        if (screenReceiveSuccessful.hasPendingBindings()) {
            return true;
        }
        if (screenTransferFailure.hasPendingBindings()) {
            return true;
        }
        if (screenNotify.hasPendingBindings()) {
            return true;
        }
        if (screenBackCancel.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        // The base class takes the owner first, then each child gets the same owner so they share
        // one lifecycle.
        super.setLifecycleOwner(lifecycleOwner);
        screenAcceptTransfer.setLifecycleOwner(lifecycleOwner);
        screenInputOtp.setLifecycleOwner(lifecycleOwner);
        screenReceiveSuccessful.setLifecycleOwner(lifecycleOwner);
        screenTransferFailure.setLifecycleOwner(lifecycleOwner);
        screenNotify.setLifecycleOwner(lifecycleOwner);
        screenBackCancel.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local ids run by field name, not by slot: 0 transferFailure, 1 inputOtp, 2
        // acceptTransfer, 3 notify, 4 backCancel, 5 receiveSuccessful. Ids outside 0 to 5 return
        // false.
        switch (localFieldId) {
            case 0 :
                return onChangeScreenTransferFailure((com.galrelia.smarthome.databinding.ScreenTransferFailureBinding) object, fieldId);
            case 1 :
                return onChangeScreenInputOtp((com.galrelia.smarthome.databinding.ScreenInputOtpBinding) object, fieldId);
            case 2 :
                return onChangeScreenAcceptTransfer((com.galrelia.smarthome.databinding.ScreenAcceptTransferBinding) object, fieldId);
            case 3 :
                return onChangeScreenNotify((LayoutNotifyErrorBinding) object, fieldId);
            case 4 :
                return onChangeScreenBackCancel((com.galrelia.smarthome.databinding.ScreenCancelTransferBinding) object, fieldId);
            case 5 :
                return onChangeScreenReceiveSuccessful((com.galrelia.smarthome.databinding.ScreenReceiveSuccessfulBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeScreenTransferFailure(com.galrelia.smarthome.databinding.ScreenTransferFailureBinding ScreenTransferFailure, int fieldId) {
        // For example, a BR._all report from the failure screen on local id 0 sets 0x1 and asks
        // for a rebind by returning true. Any narrower fieldId is ignored.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeScreenInputOtp(com.galrelia.smarthome.databinding.ScreenInputOtpBinding ScreenInputOtp, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeScreenAcceptTransfer(com.galrelia.smarthome.databinding.ScreenAcceptTransferBinding ScreenAcceptTransfer, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeScreenNotify(com.galrelia.smarthome.databinding.LayoutNotifyErrorBinding ScreenNotify, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeScreenBackCancel(com.galrelia.smarthome.databinding.ScreenCancelTransferBinding ScreenBackCancel, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeScreenReceiveSuccessful(com.galrelia.smarthome.databinding.ScreenReceiveSuccessfulBinding ScreenReceiveSuccessful, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    // Local id 5 takes the highest child bit, 0x20, just below the extra bit 0x40.
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Reset before the children execute, so reports made during execution leave a fresh
            // bit behind.
            mDirtyFlags = 0;
        }
        // Children run their pending bindings immediately, in slot order from accept transfer to
        // cancel transfer.
        executeBindingsOn(screenAcceptTransfer);
        executeBindingsOn(screenInputOtp);
        executeBindingsOn(screenReceiveSuccessful);
        executeBindingsOn(screenTransferFailure);
        executeBindingsOn(screenNotify);
        executeBindingsOn(screenBackCancel);
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // No variable is stored; any id gets true.
        return true;
    }

    /**
     * All bits set until the constructor's invalidateAll narrows the mask to 0x40; executeBindings
     * later resets it to 0.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): screenTransferFailure
        flag 1 (0x2L): screenInputOtp
        flag 2 (0x4L): screenAcceptTransfer
        flag 3 (0x8L): screenNotify
        flag 4 (0x10L): screenBackCancel
        flag 5 (0x20L): screenReceiveSuccessful
        flag 6 (0x40L): null
    flag mapping end*/
}
