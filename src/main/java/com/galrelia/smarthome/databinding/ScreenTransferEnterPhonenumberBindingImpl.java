/*
 * Fills the phone-number entry binding: four includes under root view 0 come from the include
 * table, and the EditText is found by its id. Invalidation, pending checks, the lifecycle owner
 * and executeBindings are forwarded to the four includes in the order header, apartment, bottom
 * button, error notice. A dirty mask holds one bit per include plus one for a full invalidation,
 * and no layout variables are bound.
 */
package com.galrelia.smarthome.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galrelia.smarthome.R;

public class ScreenTransferEnterPhonenumberBindingImpl extends ScreenTransferEnterPhonenumberBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Six slots: root 0, includes 1 to 4, and the EditText in 5.
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(6);
        // The header, row, button and error notice take slots 1 to 4, all under view 0.
        sIncludes.setIncludes(0, 
            new String[] {"layout_header_black", "layout_group4_textview", "layout_bottom_button", "layout_notify_error"},
            new int[] {1, 2, 3, 4},
            new int[] {R.layout.layout_header_black,
                R.layout.layout_group4_textview,
                R.layout.layout_bottom_button,
                R.layout.layout_notify_error});
        // The EditText is not an include, so it is found by its view id and placed in slot 5.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.etPhoneNo, 5);
    }
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public ScreenTransferEnterPhonenumberBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the tree once and returns the six-slot array unpacked below.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private ScreenTransferEnterPhonenumberBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Four observation slots, one per include, since the EditText is never observed. The casts
        // take slot 5 for the EditText, 2 for the apartment, 3 for the button, 1 for the header
        // and 4 for the error notice.
        super(bindingComponent, root, 4
            , (android.widget.EditText) bindings[5]
            , (com.galrelia.smarthome.databinding.LayoutGroup4TextviewBinding) bindings[2]
            , (com.galrelia.smarthome.databinding.LayoutBottomButtonBinding) bindings[3]
            , (com.galrelia.smarthome.databinding.LayoutHeaderBlackBinding) bindings[1]
            , (com.galrelia.smarthome.databinding.LayoutNotifyErrorBinding) bindings[4]
            );
        // Only the four includes are registered as contained; the EditText is a plain view.
        setContainedBinding(this.loApartment);
        setContainedBinding(this.loGreenBottomBtn);
        setContainedBinding(this.loHeader);
        setContainedBinding(this.loPhoneNumberInvalid);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        // Stores this binding on the root view, so binding the same view again returns this
        // instance.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x10 is bit 4, tied to no include; it keeps hasPendingBindings true until
                // executeBindings clears it.
                mDirtyFlags = 0x10L;
        }
        loHeader.invalidateAll();
        loApartment.invalidateAll();
        loGreenBottomBtn.invalidateAll();
        loPhoneNumberInvalid.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // The own mask is checked under the lock first, then each include in the order it is
            // invalidated.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (loHeader.hasPendingBindings()) {
            return true;
        }
        if (loApartment.hasPendingBindings()) {
            return true;
        }
        if (loGreenBottomBtn.hasPendingBindings()) {
            return true;
        }
        if (loPhoneNumberInvalid.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // No variables exist in this layout, so every id returns true and the value is not stored.
        return true;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        // The four includes receive the same owner; the EditText needs none.
        super.setLifecycleOwner(lifecycleOwner);
        loHeader.setLifecycleOwner(lifecycleOwner);
        loApartment.setLifecycleOwner(lifecycleOwner);
        loGreenBottomBtn.setLifecycleOwner(lifecycleOwner);
        loPhoneNumberInvalid.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slots map to bits as follows: apartment 0 (0x1), error notice 1 (0x2), header 2 (0x4),
        // bottom button 3 (0x8). Unknown ids return false.
        switch (localFieldId) {
            case 0 :
                return onChangeLoApartment((com.galrelia.smarthome.databinding.LayoutGroup4TextviewBinding) object, fieldId);
            case 1 :
                return onChangeLoPhoneNumberInvalid((com.galrelia.smarthome.databinding.LayoutNotifyErrorBinding) object, fieldId);
            case 2 :
                return onChangeLoHeader((com.galrelia.smarthome.databinding.LayoutHeaderBlackBinding) object, fieldId);
            case 3 :
                return onChangeLoGreenBottomBtn((com.galrelia.smarthome.databinding.LayoutBottomButtonBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeLoApartment(com.galrelia.smarthome.databinding.LayoutGroup4TextviewBinding LoApartment, int fieldId) {
        // Only fieldId 0 sets the bit; other field ids return false and leave the mask unchanged.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeLoPhoneNumberInvalid(com.galrelia.smarthome.databinding.LayoutNotifyErrorBinding LoPhoneNumberInvalid, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeLoHeader(com.galrelia.smarthome.databinding.LayoutHeaderBlackBinding LoHeader, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeLoGreenBottomBtn(com.galrelia.smarthome.databinding.LayoutBottomButtonBinding LoGreenBottomBtn, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing before the children run lets a change reported during execution set its bit
            // again.
            mDirtyFlags = 0;
        }
        // The includes execute in the same order used by invalidateAll and hasPendingBindings.
        executeBindingsOn(loHeader);
        executeBindingsOn(loApartment);
        executeBindingsOn(loGreenBottomBtn);
        executeBindingsOn(loPhoneNumberInvalid);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): loApartment
        flag 1 (0x2L): loPhoneNumberInvalid
        flag 2 (0x4L): loHeader
        flag 3 (0x8L): loGreenBottomBtn
        flag 4 (0x10L): null
    flag mapping end*/
}
