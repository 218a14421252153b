/*
 * Binds a root ConstraintLayout that holds six included screen layouts and passes every binding
 * step on to them without computing any values of its own. mapBindings fills a seven-slot array,
 * with slot 0 the root and slots 1 to 6 the includes, and the constructor casts those slots into
 * the base class fields. Bits 0 to 5 of mDirtyFlags record which include reported a change, and
 * bit 6 records a full invalidation. Either kind of bit leads to executeBindings, which clears the
 * flags and executes all six includes. Invalidation, pending-binding checks and the lifecycle
 * owner reach the includes the same way.
 */
package com.galrelia.smarthome.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galrelia.smarthome.R;

public class FragmentDeployerBindingImpl extends FragmentDeployerBinding {

    /**
     * Seven slots: slot 0 for the root and one per include; the arrays below tie include slots 1
     * to 6 to layout names and resources, with layout_notify_error in slot 6.
     */
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(7);
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Index 0 is the root view that contains these includes; the three arrays are matched by
        // position, so name, slot and layout resource must stay aligned or a binding would be cast
        // into the wrong field.
        sIncludes.setIncludes(0, 
            new String[] {"screen_enter_receiver_qr_mail", "screen_transfer_scan_qr_code", "screen_transfer_confirm_transfer", "screen_cancel_transfer", "screen_transfer_successful", "layout_notify_error"},
            new int[] {1, 2, 3, 4, 5, 6},
            new int[] {R.layout.screen_enter_receiver_qr_mail,
                R.layout.screen_transfer_scan_qr_code,
                R.layout.screen_transfer_confirm_transfer,
                R.layout.screen_cancel_transfer,
                R.layout.screen_transfer_successful,
                R.layout.layout_notify_error});
        // Null because no view other than the root and the includes is looked up by id.
        sViewsWithIds = null;
    }
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public FragmentDeployerBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The count 7 must match the size of sIncludes, or the slot indices used in the private
        // constructor would fall outside the mapped array.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private FragmentDeployerBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 6 is the number of observed local fields, one per include, matching the cases in
        // onFieldChange; slots are picked by layout, so screenTransferFailure receives the
        // layout_notify_error binding from slot 6 and screenBackCancel the screen_cancel_transfer
        // binding from slot 4.
        super(bindingComponent, root, 6
            , (com.galrelia.smarthome.databinding.ScreenCancelTransferBinding) bindings[4]
            , (com.galrelia.smarthome.databinding.ScreenTransferConfirmTransferBinding) bindings[3]
            , (com.galrelia.smarthome.databinding.ScreenEnterReceiverQrMailBinding) bindings[1]
            , (com.galrelia.smarthome.databinding.ScreenTransferScanQrCodeBinding) bindings[2]
            , (com.galrelia.smarthome.databinding.LayoutNotifyErrorBinding) bindings[6]
            , (com.galrelia.smarthome.databinding.ScreenTransferSuccessfulBinding) bindings[5]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // Clears the tag that mapping used to find the root view.
        this.mboundView0.setTag(null);
        // Registers each include as contained by this binding, so its updates are handled through
        // this parent.
        setContainedBinding(this.screenBackCancel);
        setContainedBinding(this.screenConfirmTransfer);
        setContainedBinding(this.screenEnterReceiverQrMail);
        setContainedBinding(this.screenScanQrTransfer);
        setContainedBinding(this.screenTransferFailure);
        setContainedBinding(this.screenTransferSuccessful);
        setRootTag(root);
        // Schedules the first bind; mDirtyFlags already starts with every bit set at this point.
        invalidateAll();
    }

    /**
     * Assigning 0x40 instead of OR-ing drops any per-include bits, since a full rebind covers
     * them; each include is then invalidated before requestRebind schedules executeBindings.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x40L;
        }
        screenEnterReceiverQrMail.invalidateAll();
        screenScanQrTransfer.invalidateAll();
        screenConfirmTransfer.invalidateAll();
        screenBackCancel.invalidateAll();
        screenTransferSuccessful.invalidateAll();
        screenTransferFailure.invalidateAll();
        requestRebind();
    }

    /**
     * Returns true as soon as this binding's own flags, read under the lock, are non-zero, or any
     * include reports pending work, checked in declaration order; false only when all seven
     * bindings are idle.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (screenEnterReceiverQrMail.hasPendingBindings()) {
            return true;
        }
        if (screenScanQrTransfer.hasPendingBindings()) {
            return true;
        }
        if (screenConfirmTransfer.hasPendingBindings()) {
            return true;
        }
        if (screenBackCancel.hasPendingBindings()) {
            return true;
        }
        if (screenTransferSuccessful.hasPendingBindings()) {
            return true;
        }
        if (screenTransferFailure.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    /**
     * Keeps no variables: every id and value is reported as accepted and nothing is stored.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        return true;
    }

    /**
     * The same owner, null included, goes to the base and then to each include, so all seven
     * bindings observe one lifecycle.
     */
    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        screenEnterReceiverQrMail.setLifecycleOwner(lifecycleOwner);
        screenScanQrTransfer.setLifecycleOwner(lifecycleOwner);
        screenConfirmTransfer.setLifecycleOwner(lifecycleOwner);
        screenBackCancel.setLifecycleOwner(lifecycleOwner);
        screenTransferSuccessful.setLifecycleOwner(lifecycleOwner);
        screenTransferFailure.setLifecycleOwner(lifecycleOwner);
    }

    /**
     * localFieldId order differs from the slot order: 0 scan QR, 1 failure, 2 confirm, 3 back
     * cancel, 4 enter receiver, 5 successful; each handler ORs in 1 << localFieldId, so id 3 sets
     * 0x8. An id outside 0 to 5 returns false and marks nothing.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeScreenScanQrTransfer((com.galrelia.smarthome.databinding.ScreenTransferScanQrCodeBinding) object, fieldId);
            case 1 :
                return onChangeScreenTransferFailure((com.galrelia.smarthome.databinding.LayoutNotifyErrorBinding) object, fieldId);
            case 2 :
                return onChangeScreenConfirmTransfer((com.galrelia.smarthome.databinding.ScreenTransferConfirmTransferBinding) object, fieldId);
            case 3 :
                return onChangeScreenBackCancel((com.galrelia.smarthome.databinding.ScreenCancelTransferBinding) object, fieldId);
            case 4 :
                return onChangeScreenEnterReceiverQrMail((com.galrelia.smarthome.databinding.ScreenEnterReceiverQrMailBinding) object, fieldId);
            case 5 :
                return onChangeScreenTransferSuccessful((com.galrelia.smarthome.databinding.ScreenTransferSuccessfulBinding) object, fieldId);
        }
        return false;
    }
    // fieldId 0 means the whole included binding changed
    private boolean onChangeScreenScanQrTransfer(com.galrelia.smarthome.databinding.ScreenTransferScanQrCodeBinding ScreenScanQrTransfer, int fieldId) {
        // Any other fieldId returns false and leaves the flags untouched, so only a whole-binding
        // change sets bit 0.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeScreenTransferFailure(com.galrelia.smarthome.databinding.LayoutNotifyErrorBinding ScreenTransferFailure, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeScreenConfirmTransfer(com.galrelia.smarthome.databinding.ScreenTransferConfirmTransferBinding ScreenConfirmTransfer, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeScreenBackCancel(com.galrelia.smarthome.databinding.ScreenCancelTransferBinding ScreenBackCancel, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeScreenEnterReceiverQrMail(com.galrelia.smarthome.databinding.ScreenEnterReceiverQrMailBinding ScreenEnterReceiverQrMail, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeScreenTransferSuccessful(com.galrelia.smarthome.databinding.ScreenTransferSuccessfulBinding ScreenTransferSuccessful, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }

    /**
     * The flags are zeroed without being read, so every pass executes all six includes whichever
     * bit was set; a change reported while they run sets a fresh bit and leaves work pending.
     */
    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
        executeBindingsOn(screenEnterReceiverQrMail);
        executeBindingsOn(screenScanQrTransfer);
        executeBindingsOn(screenConfirmTransfer);
        executeBindingsOn(screenBackCancel);
        executeBindingsOn(screenTransferSuccessful);
        executeBindingsOn(screenTransferFailure);
    }
    /**
     * Starts with every bit set so the binding counts as pending from construction; the mapping
     * below gives the bit each include owns.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): screen_scan_qr_transfer
        flag 1 (0x2L): screen_transfer_failure
        flag 2 (0x4L): screen_confirm_transfer
        flag 3 (0x8L): screen_back_cancel
        flag 4 (0x10L): screen_enter_receiver_qr_mail
        flag 5 (0x20L): screen_transfer_successful
        flag 6 (0x40L): invalidate all
    flag mapping end*/
}
