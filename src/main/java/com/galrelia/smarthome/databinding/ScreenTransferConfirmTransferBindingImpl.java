/*
 * Fills the transfer-confirmation binding by mapping five includes that all sit directly under
 * root view 0. It then keeps them in step: invalidation, pending checks, the lifecycle owner and
 * executeBindings are forwarded to every child in the order header, apartment, transferer,
 * receiver, bottom button. A dirty mask records child changes by bit, and the screen binds no
 * variables of its own.
 */
package com.galrelia.smarthome.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galrelia.smarthome.R;

public class ScreenTransferConfirmTransferBindingImpl extends ScreenTransferConfirmTransferBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Six slots: root 0 plus includes 1 to 5.
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(6);
        // All five includes hang off view 0; the three four-text rows take slots 2, 3 and 4.
        sIncludes.setIncludes(0, 
            new String[] {"layout_header_black", "layout_group4_textview", "layout_group4_textview", "layout_group4_textview", "layout_bottom_button"},
            new int[] {1, 2, 3, 4, 5},
            new int[] {R.layout.layout_header_black,
                R.layout.layout_group4_textview,
                R.layout.layout_group4_textview,
                R.layout.layout_group4_textview,
                R.layout.layout_bottom_button});
        // No view is mapped by id alone, so only the root and the include slots fill the array.
        sViewsWithIds = null;
    }
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public ScreenTransferConfirmTransferBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the tree once and yields the six-slot array unpacked below.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private ScreenTransferConfirmTransferBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Five observation slots, one per include. The casts take slot 2 for the apartment, 5 for
        // the bottom button, 1 for the header, 4 for the receiver and 3 for the transferer.
        // Changing an index in the static table therefore changes which row each field points to.
        super(bindingComponent, root, 5
            , (com.galrelia.smarthome.databinding.LayoutGroup4TextviewBinding) bindings[2]
            , (com.galrelia.smarthome.databinding.LayoutBottomButtonBinding) bindings[5]
            , (com.galrelia.smarthome.databinding.LayoutHeaderBlackBinding) bindings[1]
            , (com.galrelia.smarthome.databinding.LayoutGroup4TextviewBinding) bindings[4]
            , (com.galrelia.smarthome.databinding.LayoutGroup4TextviewBinding) bindings[3]
            );
        // Each include is marked as contained, so a rebind it requests is routed through this
        // parent.
        setContainedBinding(this.loApartment);
        setContainedBinding(this.loGreenBottomBtn);
        setContainedBinding(this.loHeader);
        setContainedBinding(this.loReceiver);
        setContainedBinding(this.loTransferer);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        // Stores this binding on the root view, so binding the same view again returns this
        // instance.
        setRootTag(root);
        // Marks everything dirty and schedules the first binding pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x20 is bit 5, tied to no include; it keeps this binding pending until
                // executeBindings clears the mask.
                mDirtyFlags = 0x20L;
        }
        loHeader.invalidateAll();
        loApartment.invalidateAll();
        loTransferer.invalidateAll();
        loReceiver.invalidateAll();
        loGreenBottomBtn.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // The own mask is checked under the lock before any child is asked; the first pending
            // child ends the search.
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
        if (loTransferer.hasPendingBindings()) {
            return true;
        }
        if (loReceiver.hasPendingBindings()) {
            return true;
        }
        if (loGreenBottomBtn.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // This layout has no variables, so every id returns true and the value is not stored.
        return true;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        // Each include receives the same owner as the parent.
        super.setLifecycleOwner(lifecycleOwner);
        loHeader.setLifecycleOwner(lifecycleOwner);
        loApartment.setLifecycleOwner(lifecycleOwner);
        loTransferer.setLifecycleOwner(lifecycleOwner);
        loReceiver.setLifecycleOwner(lifecycleOwner);
        loGreenBottomBtn.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The slot numbers do not follow the constructor's argument order: receiver is 0 (0x1),
        // transferer 1 (0x2), apartment 2 (0x4), header 3 (0x8) and bottom button 4 (0x10).
        // Unknown ids return false.
        switch (localFieldId) {
            case 0 :
                return onChangeLoReceiver((com.galrelia.smarthome.databinding.LayoutGroup4TextviewBinding) object, fieldId);
            case 1 :
                return onChangeLoTransferer((com.galrelia.smarthome.databinding.LayoutGroup4TextviewBinding) object, fieldId);
            case 2 :
                return onChangeLoApartment((com.galrelia.smarthome.databinding.LayoutGroup4TextviewBinding) object, fieldId);
            case 3 :
                return onChangeLoHeader((com.galrelia.smarthome.databinding.LayoutHeaderBlackBinding) object, fieldId);
            case 4 :
                return onChangeLoGreenBottomBtn((com.galrelia.smarthome.databinding.LayoutBottomButtonBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeLoReceiver(com.galrelia.smarthome.databinding.LayoutGroup4TextviewBinding LoReceiver, int fieldId) {
        // Only fieldId 0 sets the bit; other field ids return false and leave the mask unchanged.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeLoTransferer(com.galrelia.smarthome.databinding.LayoutGroup4TextviewBinding LoTransferer, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeLoApartment(com.galrelia.smarthome.databinding.LayoutGroup4TextviewBinding LoApartment, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeLoHeader(com.galrelia.smarthome.databinding.LayoutHeaderBlackBinding LoHeader, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeLoGreenBottomBtn(com.galrelia.smarthome.databinding.LayoutBottomButtonBinding LoGreenBottomBtn, int fieldId) {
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
            // Clearing the mask first lets a change that arrives while the children execute set
            // its bit again.
            mDirtyFlags = 0;
        }
        // The children execute in the same order used by invalidateAll and hasPendingBindings.
        executeBindingsOn(loHeader);
        executeBindingsOn(loApartment);
        executeBindingsOn(loTransferer);
        executeBindingsOn(loReceiver);
        executeBindingsOn(loGreenBottomBtn);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): loReceiver
        flag 1 (0x2L): loTransferer
        flag 2 (0x4L): loApartment
        flag 3 (0x8L): loHeader
        flag 4 (0x10L): loGreenBottomBtn
        flag 5 (0x20L): null
    flag mapping end*/
}
