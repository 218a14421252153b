/*
 * Concrete binding for screen_operator_enter_receiver_phoneno that maps the view tree into seven
 * slots and keeps three included bindings in step with itself. Slot 0 is the root, slots 1 to 3
 * hold the header, the four-textview group and the bottom button, and slots 4 to 6 hold views
 * found by id. One dirty-flag word, guarded by this object's monitor, gives each included binding
 * its own bit (apartment 0x1, header 0x2, bottom button 0x4) and uses 0x8 for a full invalidation.
 * The screen has no binding expressions of its own, so invalidation, pending checks, lifecycle
 * owner and execution are all passed on to the three included bindings.
 */
package com.galrelia.smarthome.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class ScreenOperatorEnterReceiverPhonenoBindingImpl extends ScreenOperatorEnterReceiverPhonenoBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Seven slots in all; setIncludes(0, ...) lists the root's three include tags in slot
        // order 1, 2, 3, and the index and layout-id arrays must line up with the tag names
        // element by element.
        sIncludes = new ViewDataBinding.IncludedLayouts(7);
        sIncludes.setIncludes(0, 
            new String[] {"layout_header_black", "layout_group4_textview", "layout_bottom_button"},
            new int[] {1, 2, 3},
            new int[] {com.galrelia.smarthome.R.layout.layout_header_black,
                com.galrelia.smarthome.R.layout.layout_group4_textview,
                com.galrelia.smarthome.R.layout.layout_bottom_button});
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.galrelia.smarthome.R.id.loReceiverPhoneNo, 4);
        sViewsWithIds.put(com.galrelia.smarthome.R.id.tvUserPhoneNo, 5);
        sViewsWithIds.put(com.galrelia.smarthome.R.id.etEmail, 6);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    /**
     * Every bit is set until the constructor's invalidateAll replaces the word with 0x8, so the
     * binding counts as pending from the start.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public ScreenOperatorEnterReceiverPhonenoBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private ScreenOperatorEnterReceiverPhonenoBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 3 is one watched local field per included binding; each cast depends on the static
        // tables, e.g. loApartment comes from bindings[2] because layout_group4_textview was
        // mapped to 2, and etEmail from bindings[6].
        super(bindingComponent, root, 3
            , (android.widget.EditText) bindings[6]
            , (com.galrelia.smarthome.databinding.LayoutGroup4TextviewBinding) bindings[2]
            , (com.galrelia.smarthome.databinding.LayoutBottomButtonBinding) bindings[3]
            , (com.galrelia.smarthome.databinding.LayoutHeaderBlackBinding) bindings[1]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[4]
            , (android.widget.TextView) bindings[5]
            );
        // Each include becomes a contained binding, so its rebind requests are scheduled through
        // this screen rather than on its own.
        setContainedBinding(this.loApartment);
        setContainedBinding(this.loGreenBottomBtn);
        setContainedBinding(this.loHeader);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // Clears the tag used to find the root during mapping; setRootTag then records this
        // binding on the root view for later bind calls.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 sits above the three per-include bits; assigning instead of OR-ing drops
                // those bits, as the full pass in executeBindings runs every include anyway.
                mDirtyFlags = 0x8L;
        }
        loHeader.invalidateAll();
        loApartment.invalidateAll();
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
        // Checks stop at the first include with pending work, in the order header, apartment,
        // bottom button.
        if (loHeader.hasPendingBindings()) {
            return true;
        }
        if (loApartment.hasPendingBindings()) {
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
        // Each include gets the same owner so any LiveData it observes follows this screen's
        // lifecycle.
        loHeader.setLifecycleOwner(lifecycleOwner);
        loApartment.setLifecycleOwner(lifecycleOwner);
        loGreenBottomBtn.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field ids here do not follow the constructor's argument order: 0 is loApartment, 1
        // is loHeader, 2 is loGreenBottomBtn, and each sets flag bit 1 << id.
        switch (localFieldId) {
            case 0 :
                return onChangeLoApartment((com.galrelia.smarthome.databinding.LayoutGroup4TextviewBinding) object, fieldId);
            case 1 :
                return onChangeLoHeader((com.galrelia.smarthome.databinding.LayoutHeaderBlackBinding) object, fieldId);
            case 2 :
                return onChangeLoGreenBottomBtn((com.galrelia.smarthome.databinding.LayoutBottomButtonBinding) object, fieldId);
        }
        return false;
    }
    /**
     * Sets bit 0x1 only when the whole object changed (fieldId 0); returning true makes
     * ViewDataBinding request a rebind, while any other field id returns false and schedules
     * nothing.
     */
    private boolean onChangeLoApartment(com.galrelia.smarthome.databinding.LayoutGroup4TextviewBinding LoApartment, int fieldId) {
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
     * Same rule for the header with bit 0x2; e.g. flags 0x1 become 0x3 after a full header change.
     */
    private boolean onChangeLoHeader(com.galrelia.smarthome.databinding.LayoutHeaderBlackBinding LoHeader, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    /**
     * Bottom button uses bit 0x4; after full changes of header and button from zero the word is
     * 0x6.
     */
    private boolean onChangeLoGreenBottomBtn(com.galrelia.smarthome.databinding.LayoutBottomButtonBinding LoGreenBottomBtn, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Cleared before the includes run, so a change flagged during their rebinding remains
            // for the next pass.
            mDirtyFlags = 0;
        }
        // Runs each include's pending bindings in turn: header, then apartment group, then bottom
        // button.
        executeBindingsOn(loHeader);
        executeBindingsOn(loApartment);
        executeBindingsOn(loGreenBottomBtn);
    }
}
