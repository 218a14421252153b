/*
 * Implements the fragment_operator binding as a pass-through to eight included screens.
 * mapBindings fills a nine-slot array, with slot 0 the root ConstraintLayout and slots 1 to 8 the
 * includes, and the constructor casts each slot into its base class field. Bits 0 to 7 of
 * mDirtyFlags record which include reported a change, and bit 13 records a full invalidation;
 * executeBindings clears them and executes all eight includes. setVariable dispatches to the five
 * visibility setters by variable id, and each of those setters only stores its value.
 */
package com.galrelia.smarthome.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galrelia.smarthome.R;

public class FragmentOperatorBindingImpl extends FragmentOperatorBinding {

    /**
     * Nine slots: slot 0 for the root and slots 1 to 8 for the includes, in the order named below.
     */
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(9);
    /**
     * Null since no views besides the root and the includes are looked up by id.
     */
    private static final android.util.SparseIntArray sViewsWithIds = null;
    static {
        // The arrays are matched by position, so slot 5 pairs screen_o2u_perform_transfer with its
        // resource; reordering one array without the others would cast a binding into the wrong
        // field.
        sIncludes.setIncludes(0, 
            new String[] {"screen_enter_receiver_qr_mail", "screen_transfer_scan_qr_code", "screen_transfer_confirm_transfer", "screen_transfer_enter_phonenumber", "screen_o2u_perform_transfer", "screen_transfer_successful", "screen_transfer_failure", "screen_cancel_transfer"},
            new int[] {1, 2, 3, 4, 5, 6, 7, 8},
            new int[] {R.layout.screen_enter_receiver_qr_mail,
                R.layout.screen_transfer_scan_qr_code,
                R.layout.screen_transfer_confirm_transfer,
                R.layout.screen_transfer_enter_phonenumber,
                R.layout.screen_o2u_perform_transfer,
                R.layout.screen_transfer_successful,
                R.layout.screen_transfer_failure,
                R.layout.screen_cancel_transfer});
    }
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public FragmentOperatorBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The count 9 must equal the size of sIncludes for the slot lookups in the private
        // constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private FragmentOperatorBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 8 observed local fields, one per include; slots are picked by layout, e.g.
        // screenBackCancel from slot 8 and screenScanQr from slot 2, then passed in the base
        // constructor's parameter order.
        super(bindingComponent, root, 8
            , (com.galrelia.smarthome.databinding.ScreenCancelTransferBinding) bindings[8]
            , (com.galrelia.smarthome.databinding.ScreenTransferConfirmTransferBinding) bindings[3]
            , (com.galrelia.smarthome.databinding.ScreenTransferEnterPhonenumberBinding) bindings[4]
            , (com.galrelia.smarthome.databinding.ScreenEnterReceiverQrMailBinding) bindings[1]
            , (com.galrelia.smarthome.databinding.ScreenO2uPerformTransferBinding) bindings[5]
            , (com.galrelia.smarthome.databinding.ScreenTransferScanQrCodeBinding) bindings[2]
            , (com.galrelia.smarthome.databinding.ScreenTransferFailureBinding) bindings[7]
            , (com.galrelia.smarthome.databinding.ScreenTransferSuccessfulBinding) bindings[6]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // Clears the tag that mapping used to locate the root.
        this.mboundView0.setTag(null);
        // Registers each include as contained by this binding.
        setContainedBinding(this.screenBackCancel);
        setContainedBinding(this.screenConfirmTransfer);
        setContainedBinding(this.screenEnterPhoneNumber);
        setContainedBinding(this.screenEnterReceiverQrMail);
        setContainedBinding(this.screenPerformTransfer);
        setContainedBinding(this.screenScanQr);
        setContainedBinding(this.screenTransferFailure);
        setContainedBinding(this.screenTransferSuccessful);
        setRootTag(root);
        // Requests the first bind right after construction.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assignment rather than OR: any per-include bits are dropped because the full
                // invalidation covers them; bits 8 to 12 are never set by this class.
                mDirtyFlags = 0x2000L;
        }
        screenEnterReceiverQrMail.invalidateAll();
        screenScanQr.invalidateAll();
        screenConfirmTransfer.invalidateAll();
        screenEnterPhoneNumber.invalidateAll();
        screenPerformTransfer.invalidateAll();
        screenTransferSuccessful.invalidateAll();
        screenTransferFailure.invalidateAll();
        screenBackCancel.invalidateAll();
        // Schedules executeBindings only after all eight includes are invalidated.
        requestRebind();
    }

    /**
     * True as soon as the own flags, read under the lock, are non-zero, or any include reports
     * pending work, checked in declaration order; false only when all nine bindings are idle.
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
        if (screenScanQr.hasPendingBindings()) {
            return true;
        }
        if (screenConfirmTransfer.hasPendingBindings()) {
            return true;
        }
        if (screenEnterPhoneNumber.hasPendingBindings()) {
            return true;
        }
        if (screenPerformTransfer.hasPendingBindings()) {
            return true;
        }
        if (screenTransferSuccessful.hasPendingBindings()) {
            return true;
        }
        if (screenTransferFailure.hasPendingBindings()) {
            return true;
        }
        if (screenBackCancel.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    // variable ids as assigned in the generated BR class
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // For example, setVariable(9, 4) calls setScanQrVisibility(4) and returns true, while
        // setVariable(3, 4) changes nothing and returns false; null passes through the cast, but a
        // value that is not an Integer throws ClassCastException.
        boolean variableSet = true;
        if (2 == variableId) {
            setEnterReceiverVisibility((Integer) variable);
        }
        else if (9 == variableId) {
            setScanQrVisibility((Integer) variable);
        }
        else if (8 == variableId) {
            setPerformTransferVisibility((Integer) variable);
        }
        else if (13 == variableId) {
            setTransferSuccessfulVisibility((Integer) variable);
        }
        else if (1 == variableId) {
            setConfirmTransferVisibility((Integer) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Only stores the value: no dirty bit is set, no rebind is requested and executeBindings does
     * not read it; the other four setters below behave the same way.
     */
    @Override
    public void setEnterReceiverVisibility(@Nullable Integer EnterReceiverVisibility) {
        this.mEnterReceiverVisibility = EnterReceiverVisibility;
    }
    @Override
    public void setScanQrVisibility(@Nullable Integer ScanQrVisibility) {
        this.mScanQrVisibility = ScanQrVisibility;
    }
    @Override
    public void setPerformTransferVisibility(@Nullable Integer PerformTransferVisibility) {
        this.mPerformTransferVisibility = PerformTransferVisibility;
    }
    @Override
    public void setTransferSuccessfulVisibility(@Nullable Integer TransferSuccessfulVisibility) {
        this.mTransferSuccessfulVisibility = TransferSuccessfulVisibility;
    }
    @Override
    public void setConfirmTransferVisibility(@Nullable Integer ConfirmTransferVisibility) {
        this.mConfirmTransferVisibility = ConfirmTransferVisibility;
    }

    /**
     * The same owner, null included, goes to the base and to all eight includes.
     */
    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        screenEnterReceiverQrMail.setLifecycleOwner(lifecycleOwner);
        screenScanQr.setLifecycleOwner(lifecycleOwner);
        screenConfirmTransfer.setLifecycleOwner(lifecycleOwner);
        screenEnterPhoneNumber.setLifecycleOwner(lifecycleOwner);
        screenPerformTransfer.setLifecycleOwner(lifecycleOwner);
        screenTransferSuccessful.setLifecycleOwner(lifecycleOwner);
        screenTransferFailure.setLifecycleOwner(lifecycleOwner);
        screenBackCancel.setLifecycleOwner(lifecycleOwner);
    }

    /**
     * localFieldId order: 0 phone number, 1 scan QR, 2 perform transfer, 3 enter receiver, 4
     * successful, 5 failure, 6 confirm, 7 back cancel; each handler ORs in 1 << localFieldId, so
     * id 6 sets 0x40. Any other id returns false.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeScreenEnterPhoneNumber((com.galrelia.smarthome.databinding.ScreenTransferEnterPhonenumberBinding) object, fieldId);
            case 1 :
                return onChangeScreenScanQr((com.galrelia.smarthome.databinding.ScreenTransferScanQrCodeBinding) object, fieldId);
            case 2 :
                return onChangeScreenPerformTransfer((com.galrelia.smarthome.databinding.ScreenO2uPerformTransferBinding) object, fieldId);
            case 3 :
                return onChangeScreenEnterReceiverQrMail((com.galrelia.smarthome.databinding.ScreenEnterReceiverQrMailBinding) object, fieldId);
            case 4 :
                return onChangeScreenTransferSuccessful((com.galrelia.smarthome.databinding.ScreenTransferSuccessfulBinding) object, fieldId);
            case 5 :
                return onChangeScreenTransferFailure((com.galrelia.smarthome.databinding.ScreenTransferFailureBinding) object, fieldId);
            case 6 :
                return onChangeScreenConfirmTransfer((com.galrelia.smarthome.databinding.ScreenTransferConfirmTransferBinding) object, fieldId);
            case 7 :
                return onChangeScreenBackCancel((com.galrelia.smarthome.databinding.ScreenCancelTransferBinding) object, fieldId);
        }
        return false;
    }
    // fieldId 0 means the whole included binding changed
    private boolean onChangeScreenEnterPhoneNumber(com.galrelia.smarthome.databinding.ScreenTransferEnterPhonenumberBinding ScreenEnterPhoneNumber, int fieldId) {
        // Other field ids return false and leave the flags untouched; only a whole-binding change
        // sets bit 0.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeScreenScanQr(com.galrelia.smarthome.databinding.ScreenTransferScanQrCodeBinding ScreenScanQr, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeScreenPerformTransfer(com.galrelia.smarthome.databinding.ScreenO2uPerformTransferBinding ScreenPerformTransfer, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeScreenEnterReceiverQrMail(com.galrelia.smarthome.databinding.ScreenEnterReceiverQrMailBinding ScreenEnterReceiverQrMail, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeScreenTransferSuccessful(com.galrelia.smarthome.databinding.ScreenTransferSuccessfulBinding ScreenTransferSuccessful, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeScreenTransferFailure(com.galrelia.smarthome.databinding.ScreenTransferFailureBinding ScreenTransferFailure, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeScreenConfirmTransfer(com.galrelia.smarthome.databinding.ScreenTransferConfirmTransferBinding ScreenConfirmTransfer, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeScreenBackCancel(com.galrelia.smarthome.databinding.ScreenCancelTransferBinding ScreenBackCancel, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }

    /**
     * The flags are zeroed without being read, so every pass runs all eight includes whatever bit
     * was set; a change reported during the pass sets a new bit and leaves work pending.
     */
    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
        executeBindingsOn(screenEnterReceiverQrMail);
        executeBindingsOn(screenScanQr);
        executeBindingsOn(screenConfirmTransfer);
        executeBindingsOn(screenEnterPhoneNumber);
        executeBindingsOn(screenPerformTransfer);
        executeBindingsOn(screenTransferSuccessful);
        executeBindingsOn(screenTransferFailure);
        executeBindingsOn(screenBackCancel);
    }
    /**
     * All bits are set at the start so the binding counts as pending from construction; bits 0 to
     * 7 belong to the includes as mapped below, and bit 13 belongs to invalidateAll.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): screen_enter_phone_number
        flag 1 (0x2L): screen_scan_qr
        flag 2 (0x4L): screen_perform_transfer
        flag 3 (0x8L): screen_enter_receiver_qr_mail
        flag 4 (0x10L): screen_transfer_successful
        flag 5 (0x20L): screen_transfer_failure
        flag 6 (0x40L): screen_confirm_transfer
        flag 7 (0x80L): screen_back_cancel
        flag 13 (0x2000L): invalidate all
    flag mapping end*/
}
